package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class PlaylistTest
{
    private final AndroidHost host = new AndroidHost();

    private static List<String> titles(Activity activity)
    {
        RecyclerViewAccess list = new RecyclerViewAccess(activity);
        return list.titles();
    }

    private static final class RecyclerViewAccess
    {
        private final android.support.v7.widget.RecyclerView view;

        RecyclerViewAccess(Activity activity)
        {
            view = activity.findViewById(R.id.recycler);
        }

        List<String> titles()
        {
            List<String> result = new ArrayList<>();
            for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getItemCount(); i++)
            {
                result.add(((AudioItem) view.getAdapter().getItem(i)).title);
            }
            return result;
        }
    }

    private static MenuItem refresh(Activity activity)
    {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void explore() throws Exception
    {
        AndroidHost.startServer();
        try
        {
            ActivityController<Audio291522> controller = Robolectric.buildActivity(Audio291522.class).setup();
            Audio291522 activity = controller.get();
            System.out.println("P7 after setup " + titles(activity) + " spin " + refresh(activity).isActionViewExpanded() + " " + Audio291522_PlaylistManager.getStatus(activity));
            for (int i = 0; i < 20; i++)
            {
                host.run(20);
                System.out.println("P7 " + i + " " + titles(activity) + " spin " + refresh(activity).isActionViewExpanded() + " " + Audio291522_PlaylistManager.getStatus(activity) + " feed " + StandInServer.feedRequests());
            }
            shadowOf(activity).clickMenuItem(R.id.refresh);
            System.out.println("P7 clicked spin " + refresh(activity).isActionViewExpanded());
            shadowOf(android.os.Looper.getMainLooper()).idle();
            android.view.View root = activity.getWindow().getDecorView();
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            try (java.io.FileOutputStream out = new java.io.FileOutputStream("/tmp/build-P7/spin.png")) { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
            host.run(1000);
            System.out.println("P7 after " + titles(activity) + " spin " + refresh(activity).isActionViewExpanded() + " " + Audio291522_PlaylistManager.getStatus(activity) + " feed " + StandInServer.feedRequests());
        }
        finally
        {
            AndroidHost.stopServer();
        }
    }
}
