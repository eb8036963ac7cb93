/*
 * Robolectric tests that build the app's custom views on a live Activity, drive them by direct
 * measure, touch and draw calls, and check the numbers that come out. The touch tests call
 * onTouchEvent with hand-made MotionEvents. They then watch either an anonymous FrameLayout
 * parent's nested-scroll callbacks or the TouchedWebView shadow. That shadow's static list
 * collects the y of every touch reaching the framework WebView, so it must be cleared before use.
 * The Glide test reads the modules declared in the manifest and records the decode format the
 * single module asks a GlideBuilder for.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
    /**
     * JUnit makes a new instance per test method, so each test gets a fresh Activity driven
     * through setup().
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioImageFitsItsDrawableInTheSpaceAndTheAncestorsShare()
    {
        // No ancestor: the 200x100 drawable widens to the 400 limit, and the 2:1 ratio gives 400 /
        // 2 = 200 high.
        AspectRatioImageView image = measuredImage(null);
        assertEquals(400, image.getMeasuredWidth());
        assertEquals(200, image.getMeasuredHeight());

        // The ancestor is never measured, only given 300x1000 layout params; the expected width is
        // half of 300, 150, and the height is 150 / 2 = 75.
        FrameLayout ancestor = new FrameLayout(activity);
        // Matches the parentViewId attribute set in measuredImage.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(300, 1000));
        image = measuredImage(ancestor);
        assertEquals(150, image.getMeasuredWidth());
        assertEquals(75, image.getMeasuredHeight());
    }

    @Test
    public void webViewDragReachesTheNestedScrollingParent()
    {
        List<Integer> calls = new ArrayList<>();
        // Accepts only vertical nested scrolls and consumes nothing, recording each pre-scroll dy
        // and then each dispatched consumed and unconsumed dy, in call order.
        FrameLayout parent = new FrameLayout(activity)
        {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes)
            {
                return axes == SCROLL_AXIS_VERTICAL;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed)
            {
                calls.add(dy);
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed)
            {
                calls.add(dyConsumed);
                calls.add(dyUnconsumed);
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(activity, null);
        parent.addView(web);
        activity.setContentView(parent);
        // Straight to onTouchEvent: Robolectric's web view takes no touch, so dispatch would end the gesture.
        for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 500}, {MotionEvent.ACTION_MOVE, 460}, {MotionEvent.ACTION_MOVE, 490}})
        {
            // Same x for every event; the y values make a 40 px drag up, then a 30 px drag back
            // down.
            web.onTouchEvent(MotionEvent.obtain(0, 0, touch[0], 100, touch[1], 0));
        }
        // Up 40 px, then down 30 px at the top, where the web view consumes nothing.
        assertEquals(List.of(40, 40, 0, -30, 0, -30), calls);
        // The parent found on ACTION_DOWN stays attached across the moves, and ACTION_UP releases
        // it.
        assertTrue(web.hasNestedScrollingParent());
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 490, 0));
        assertFalse(web.hasNestedScrollingParent());
    }

    @Test
    @Config(shadows = TouchedWebView.class)
    public void webViewSeesTheGestureInOneFrameAfterTheParentMovesIt()
    {
        FrameLayout parent = new FrameLayout(activity)
        {
            private int moved;

            @Override
            public boolean onStartNestedScroll(View child, View target, int axes)
            {
                return true;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed)
            {
                // Like a collapsing bar: takes the first 40 px by moving the web view up.
                if (moved < 40)
                {
                    // moved is 0 on the first move, whose dy is 500 - 460 = 40, so that move is
                    // consumed whole and moved reaches 40; the later 10 px move passes through.
                    consumed[1] = dy;
                    target.offsetTopAndBottom(-dy);
                    moved += dy;
                }
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(activity, null);
        parent.addView(web);
        activity.setContentView(parent);
        // The list is static and outlives each test, so touches from earlier runs are dropped
        // first.
        TouchedWebView.touches.clear();
        // Expected: the down at 500 arrives as is, 460 and 450 arrive as 460 - 40 = 420 and 450 -
        // 40 = 410, and the up at 450 arrives as 410.
        for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 500}, {MotionEvent.ACTION_MOVE, 460}, {MotionEvent.ACTION_MOVE, 450}, {MotionEvent.ACTION_UP, 450}})
        {
            web.onTouchEvent(MotionEvent.obtain(0, 0, touch[0], 100, touch[1], 0));
        }
        // After the 40 px shift every later event, moves included, is 40 px up.
        assertEquals(List.of(500, 420, 410, 410), TouchedWebView.touches);
    }

    /** Robolectric's web view, noting where each touch that reaches it lies. */
    @Implements(WebView.class)
    public static class TouchedWebView extends ShadowWebView
    {
        /**
         * Static because Robolectric makes a shadow per WebView, and the test reads the list
         * without holding one.
         */
        static final List<Integer> touches = new ArrayList<>();

        @Implementation(methodName = "onTouchEvent")
        protected boolean touched(MotionEvent event)
        {
            touches.add((int) event.getY());
            // Answers true without running the framework handling, so only the position is taken.
            return true;
        }
    }

    @Test
    public void maxTextureSizeStaysOnASoftwareCanvas()
    {
        // Reset first so that any write during draw would show as a nonzero width.
        MaxTextureSize.width = 0;
        // A Canvas on a Bitmap is not hardware accelerated, so this exercises the software path.
        new MaxTextureSizeLinearLayout(activity, null).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0, MaxTextureSize.width);
    }

    @Test
    public void manifestsGlideModulePrefersArgb8888()
    {
        // ManifestParser collects the GlideModule classes named in the manifest's meta-data;
        // exactly one is expected.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        final List<DecodeFormat> formats = new ArrayList<>();
        // The builder subclass records every setDecodeFormat call and still hands it on, so the
        // assert sees both which format was set and how many times.
        modules.get(0).applyOptions(activity, new GlideBuilder(activity)
        {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format)
            {
                formats.add(format);
                return super.setDecodeFormat(format);
            }
        });
        assertEquals(Arrays.asList(DecodeFormat.PREFER_ARGB_8888), formats);
    }

    /** A 200x100 drawable, both sides adjusted, in 400x400; in the ancestor (if any) at half its width. */
    private AspectRatioImageView measuredImage(FrameLayout ancestor)
    {
        // Adjust both sides, find the ancestor by android.R.id.content, and use half that
        // ancestor's width.
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.parentViewId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        image.setImageDrawable(drawable);
        // The intermediate FrameLayout puts the ancestor two levels up rather than as the direct
        // parent.
        if (ancestor != null)
        {
            FrameLayout parent = new FrameLayout(activity);
            ancestor.addView(parent);
            parent.addView(image);
        }
        // AT_MOST 400 each way caps the image without forcing its size; with no ancestor the image
        // has no parent at all.
        int spec = MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST);
        image.measure(spec, spec);
        return image;
    }
}
