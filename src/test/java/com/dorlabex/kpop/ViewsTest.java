/*
 * Checks AspectRatioImageView sizing and the adapter cleanup of the playlist recycler under
 * Robolectric. Each image view is built from an attribute set and given a 400×200 drawable, a 2:1
 * ratio. The tests then measure it with given specs: driven by width, by height or by both, and
 * capped by an ancestor found by id together with widthRatio.
 */
package com.dorlabex.kpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own plain Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * widthRatio and parentId are added only when given, so a null leaves the view at its
     * attribute defaults.
     */
    private AspectRatioImageView imageView(String flags, String widthRatio, String parentId) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drivingDimensions, flags);
        if (null != widthRatio) {
            builder.addAttribute(R.attr.widthRatio, widthRatio);
        }
        if (null != parentId) {
            builder.addAttribute(R.attr.parentId, parentId);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // 400 by 200 makes height half of width, which all the expected sizes below follow.
        drawable.setIntrinsicWidth(400);
        drawable.setIntrinsicHeight(200);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        AspectRatioImageView widthDriven = imageView("width", null, null);
        // Width is fixed at 300, so height is 300 × 200 / 400 = 150.
        widthDriven.measure(exactly(300), atMost(1000));
        assertEquals(300, widthDriven.getMeasuredWidth());
        assertEquals(150, widthDriven.getMeasuredHeight());

        AspectRatioImageView heightDriven = imageView("height", null, null);
        // Height is fixed at 100, so width is 100 × 400 / 200 = 200.
        heightDriven.measure(atMost(1000), exactly(100));
        assertEquals(200, heightDriven.getMeasuredWidth());
        assertEquals(100, heightDriven.getMeasuredHeight());

        AspectRatioImageView both = imageView("width|height", null, null);
        // Under at-most 300 for both, width takes 300 and height 150, which fits within 300.
        both.measure(atMost(300), atMost(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsNamedAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        // The ancestor is 200 wide. With widthRatio 0.5, the view's width is capped at 100.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        // The id is found two levels up, through middle. The cap of 100 gives a height of 50.
        AspectRatioImageView view = imageView("width|height", "0.5", "@id/recycler");
        middle.addView(view);
        view.measure(atMost(300), atMost(300));
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());

        AspectRatioImageView widthDriven = imageView("width", "0.5", "@id/recycler");
        middle.addView(widthDriven);
        // An exact 300 width is still capped to 100, giving 50.
        widthDriven.measure(exactly(300), atMost(1000));
        assertEquals(100, widthDriven.getMeasuredWidth());
        assertEquals(50, widthDriven.getMeasuredHeight());

        // With both ratios at 1 there is no cap.
        AspectRatioImageView uncapped = imageView("width|height", "1", "@id/recycler");
        // This parent has no id, so no recycler ancestor can be found above the uncapped view.
        new FrameLayout(activity).addView(uncapped);
        uncapped.measure(atMost(300), atMost(300));
        assertEquals(300, uncapped.getMeasuredWidth());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        activity.setContentView(R.layout.audio_main);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // audio_main supplies the recycler. The adapter is built with the row layout and null for
        // the other arguments.
        list.setAdapter(new PlaylistAdapter(activity, null, null, null, R.layout.audio_list_row_audio535481));
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the view from its parent detaches it, and the adapter is gone afterwards.
        assertNull(list.getAdapter());
    }
}
