/*
 * Drives one screen from system properties. start() starts the server, builds the activity named
 * by screen, lets it settle for 3 s, then runs each whitespace-separated step through step().
 * step() returns the controller because recreate replaces it. After the steps, show() prints the
 * visible view tree, any dialog, toast, started activity and default sounds, then draws the decor
 * view into a PNG. The server is stopped in finally even when a step throws.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The start command (see README): opens a screen under Robolectric with the stand-in server up,
 * runs the steps a user would take, prints the texts on screen and writes a PNG screenshot.
 * -Dscreen=Audio291503|Audio291522|PodcastPreferences, -Dsteps="row:0 wait:3000 click:ID menu:ID context:ROW:GROUP seek:ID:MS recreate restart server:down episode:TITLE grant:storage,settings|none".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManagedDialogs.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        // The name must be a simple class name in this package, or Class.forName fails.
        String screen = System.getProperty("screen", "Audio291503");
        AndroidHost.startServer();
        try
        {
            AndroidHost host = new AndroidHost();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
            // setup() takes the activity through create, start, resume and visible, so it is on
            // screen before the first step.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            // Gives services, metadata lookups and network loads time to finish before any step
            // runs.
            host.run(3000);
            // An unset or blank steps property splits into one empty string, which the isEmpty
            // check skips.
            for (String step : System.getProperty("steps", "").trim().split("\\s+"))
            {
                if (!step.isEmpty())
                {
                    System.out.println("> " + step);
                    // Reassigned because recreate returns a new controller, and later steps and
                    // show must use it.
                    controller = step(host, controller, step);
                }
            }
            show(host, controller.get(), screen);
        }
        finally
        {
            AndroidHost.stopServer();
        }
    }

    private ActivityController<? extends Activity> step(AndroidHost host, ActivityController<? extends Activity> controller, String step)
    {
        Activity activity = controller.get();
        // Parts are split on ':', so a value cannot contain a colon. A step missing a part fails
        // with an index exception.
        String[] part = step.split(":");
        switch (part[0])
        {
            case "wait":
                // wait returns at once and skips the extra 500 ms that every other step gets.
                host.run(Long.parseLong(part[1]));
                return controller;
            case "click":
                activity.findViewById(id(activity, part[1])).performClick();
                break;
            case "row":
                // The position indexes the list's current children, so only rows already laid out
                // can be reached; 0 is the first visible row.
                row(activity, Integer.parseInt(part[1])).performClick();
                break;
            case "menu":
                // "home" maps to android.R.id.home, because that id is not one of the app's
                // resources.
                shadowOf(activity).clickMenuItem(part[1].equals("home") ? android.R.id.home : id(activity, part[1]));
                break;
            case "context":
                // Builds the context menu the row would show, then selects every item whose group
                // id equals the third part, in menu order.
                ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                row(activity, Integer.parseInt(part[1])).createContextMenu(menu);
                for (int i = 0; i < menu.size(); i++)
                {
                    if (menu.getItem(i).getGroupId() == Integer.parseInt(part[2]))
                    {
                        activity.onContextItemSelected(menu.getItem(i));
                    }
                }
                break;
            case "seek":
                SeekBar bar = activity.findViewById(id(activity, part[1]));
                SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
                // Calls the listener the way a drag would: start, then a change with fromUser
                // true, then stop. This runs code that reacts only to user changes or to release.
                drag.onStartTrackingTouch(bar);
                bar.setProgress(Integer.parseInt(part[2]));
                drag.onProgressChanged(bar, bar.getProgress(), true);
                drag.onStopTrackingTouch(bar);
                break;
            case "recreate":
                // recreate destroys and rebuilds the activity, as a configuration change does.
                controller = controller.recreate();
                break;
            case "restart":
                // Sends the activity to the background and brings it back without destroying it.
                controller.pause().stop().restart().start().resume();
                break;
            case "episode":
                // Adds an item to the server's feed, so a later reload of the feed can show it.
                StandInServer.addEpisode(part[1], "An episode added to the feed.");
                break;
            case "server":
                // Only "down" is handled; any other value does nothing. The finally block in start
                // still calls stopServer.
                if (part[1].equals("down"))
                {
                    AndroidHost.stopServer();
                }
                break;
            case "grant":
                // The app's grants become exactly these: storage (WRITE_EXTERNAL_STORAGE), settings (write-settings app op), none.
                String grants = part.length > 1 ? part[1] : "";
                String storage = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                if (grants.contains("storage"))
                {
                    shadowOf(activity.getApplication()).grantPermissions(storage);
                }
                else
                {
                    shadowOf(activity.getApplication()).denyPermissions(storage);
                }
                shadowOf((android.app.AppOpsManager) activity.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
                        android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(),
                        grants.contains("settings") ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_DEFAULT);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        // Half a second after each action lets its effects run before the next step starts.
        host.run(500);
        return controller;
    }

    private static int id(Activity activity, String name)
    {
        // Looks the id up by entry name in the app's package. An unknown name gives 0.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static View row(Activity activity, int position)
    {
        ViewGroup list = activity.findViewById(id(activity, "recycler"));
        // getChildAt gives null for a position past the last child.
        return list.getChildAt(position);
    }

    private static void show(AndroidHost host, Activity activity, String screen) throws Exception
    {
        System.out.println("== " + screen + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // Only the most recent dialog is checked, and it is printed only if it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        if (ShadowToast.getLatestToast() != null)
        {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null)
        {
            System.out.println("== started activity: " + started + " " + started.getExtras());
        }
        // Prints each default sound the app has set, together with the row MediaStoreHost holds
        // for that URI.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
        {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
            if (sound != null)
            {
                System.out.println("== default sound " + type + ": " + sound + " " + host.media.rows.get(sound));
            }
        }
        // The bitmap is at least 1×1, so createBitmap still works if the decor view was never laid
        // out. The NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written to the directory in the screenshot.dir property, target by default, which must
        // already exist.
        File file = new File(System.getProperty("screenshot.dir", "target"), screen + ".png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent)
    {
        // Views that are hidden or gone are skipped, together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Only views with a positive id get a " #name". An id with no entry name gives "".
        String name = view.getId() > 0 && view.getResources() != null ? idName(view) : "";
        if (view instanceof TextView)
        {
            System.out.println(indent + view.getClass().getSimpleName() + name + ": " + ((TextView) view).getText());
        }
        else if (view instanceof SeekBar)
        {
            SeekBar bar = (SeekBar) view;
            System.out.println(indent + "SeekBar" + name + ": " + bar.getProgress() + "/" + bar.getMax());
        }
        else if (!name.isEmpty() && !(view instanceof ViewGroup))
        {
            System.out.println(indent + view.getClass().getSimpleName() + name);
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                // Children are indented only under a named group, so unnamed wrapper layouts add
                // no depth.
                print(group.getChildAt(i), indent + (name.isEmpty() ? "" : "  "));
            }
        }
    }

    private static String idName(View view)
    {
        try
        {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        }
        catch (RuntimeException e)
        {
            return "";
        }
    }
}
