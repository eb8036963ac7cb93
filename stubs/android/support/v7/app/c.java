// Stand-in for the support library's AlertDialog (shrunk name c), with its builder c.a handing on to android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c
{
    public static class a
    {
        private final AlertDialog.Builder builder;

        public a(Context context)
        {
            builder = new AlertDialog.Builder(context);
        }

        /** The dialog may be cancelled with Back or a touch outside, which its cancel listener sees. */
        public a a()
        {
            builder.setCancelable(true);
            return this;
        }

        public a a(View view)
        {
            builder.setView(view);
            return this;
        }

        /** The positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener)
        {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener)
        {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener)
        {
            builder.setOnCancelListener(listener);
            return this;
        }

        public a b(CharSequence message)
        {
            builder.setMessage(message);
            return this;
        }

        public AlertDialog b()
        {
            return builder.create();
        }
    }
}
