package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P3ScratchTest
{
    @Test
    public void stream() throws Exception
    {
        AndroidHost.startServer();
        try
        {
            AndroidHost host = new AndroidHost();
            Activity activity = Robolectric.buildActivity(Audio291503.class).setup().get();
            for (int i = 0; i < 50 && ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() < 4; i++) host.run(100);
            ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(3).performClick();
            for (int i = 0; i < 10; i++)
            {
                host.run(100);
                System.out.println("P3DBG " + host.service(AudioService.class).getState() + " " + host.service(AudioService.class).getPosition() + " " + host.service(AudioService.class).getDuration());
            }
            for (Intent intent : shadowOf(host.app).getBroadcastIntents())
            {
                System.out.println("P3DBG " + intent.getAction() + " " + intent.getExtras());
            }
        }
        finally
        {
            AndroidHost.stopServer();
        }
    }
}
