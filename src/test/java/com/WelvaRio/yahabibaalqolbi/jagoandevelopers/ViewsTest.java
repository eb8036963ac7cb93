package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioImageFitsItsDrawableInTheSpaceAndTheAncestorsShare()
    {
        AspectRatioImageView image = image(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build());
        measure(image, 400, 400);
        assertEquals(400, image.getMeasuredWidth());
        assertEquals(200, image.getMeasuredHeight());

        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(300, 1000));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        image = image(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentViewId, "@android:id/content").addAttribute(R.attr.widthRatio, "0.5").build());
        parent.addView(image);
        measure(image, 400, 400);
        assertEquals(150, image.getMeasuredWidth());
        assertEquals(75, image.getMeasuredHeight());
    }

    @Test
    public void webViewDragReachesTheNestedScrollingParent()
    {
        NestedScrollWebView web = new NestedScrollWebView(activity, null);
        ScrollingParent parent = new ScrollingParent(activity);
        parent.addView(web, new FrameLayout.LayoutParams(400, 800));
        activity.setContentView(parent);

        touch(web, MotionEvent.ACTION_DOWN, 500);
        assertTrue(web.hasNestedScrollingParent());
        touch(web, MotionEvent.ACTION_MOVE, 460);
        // Dragged down at the top: the web view consumes nothing and the parent gets all 30 px.
        touch(web, MotionEvent.ACTION_MOVE, 490);
        assertArrayEquals(new int[] {40, 0, 40, 0, -30, 0, -30}, parent.calls.stream().mapToInt(Integer::intValue).toArray());
        touch(web, MotionEvent.ACTION_UP, 490);
        assertFalse(web.hasNestedScrollingParent());
        assertTrue(parent.stopped);
    }

    @Test
    public void maxTextureSizeIsTakenFromAHardwareCanvasOnly()
    {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        MaxTextureSize.width = 0;
        MaxTextureSize.height = 0;
        layout.draw(new Canvas(bitmap));
        assertEquals(0, MaxTextureSize.width);

        layout = new MaxTextureSizeLinearLayout(activity, null);
        layout.draw(new Canvas(bitmap)
        {
            @Override
            public boolean isHardwareAccelerated()
            {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth()
            {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight()
            {
                return 2048;
            }
        });
        assertEquals(4096, MaxTextureSize.width);
        assertEquals(2048, MaxTextureSize.height);
    }

    @Test
    public void manifestsGlideModulePrefersArgb8888() throws Exception
    {
        Bundle meta = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        GlideBuilder builder = new GlideBuilder();
        for (String name : meta.keySet())
        {
            if ("GlideModule".equals(meta.getString(name)))
            {
                ((com.bumptech.glide.d.a) Class.forName(name).getDeclaredConstructor().newInstance()).a(builder);
            }
        }
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }

    private AspectRatioImageView image(AttributeSet attrs)
    {
        AspectRatioImageView image = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        image.setImageDrawable(drawable);
        return image;
    }

    private static void measure(View view, int width, int height)
    {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    /** Straight to onTouchEvent: Robolectric's web view takes no touch, so dispatch would end the gesture at once. */
    private static void touch(View view, int action, int y)
    {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    /** A parent that takes vertical nested scrolls and records pre-scroll dy and scroll dyConsumed, dyUnconsumed. */
    private static class ScrollingParent extends FrameLayout
    {
        final List<Integer> calls = new ArrayList<>();
        boolean stopped;

        ScrollingParent(Context context)
        {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes)
        {
            return (axes & SCROLL_AXIS_VERTICAL) != 0;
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

        @Override
        public void onStopNestedScroll(View target)
        {
            stopped = true;
        }
    }
}
