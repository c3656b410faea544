/*
 * Robolectric tests of AspectRatioImageView's measuring. The view helper builds one from an
 * attribute set with a mode, a width ratio and an optional ancestor id, and gives it a 200x100
 * drawable, so every expected size follows from a 2:1 ratio. exactly and atMost wrap sizes in
 * EXACTLY and AT_MOST measure specs for measure.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A single activity context serves every view built in this class.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** A view of the given mode showing a 200x100 drawable. */
    private AspectRatioImageView view(String mode, String widthRatio, String relativeTo) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, mode).addAttribute(R.attr.widthRatio, widthRatio);
        if (relativeTo != null) {
            builder.addAttribute(R.attr.relativeToViewId, relativeTo);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void eachModeMeasuresToTheDrawablesRatio() {
        AspectRatioImageView off = view("0", "1", null);
        // Mode 0 leaves the exact 300x300 spec alone, so the height stays 300 instead of the 150
        // the ratio would give.
        off.measure(exactly(300), exactly(300));
        assertEquals(300, off.getMeasuredHeight());

        AspectRatioImageView heightFromWidth = view("1", "1", null);
        // Mode 1 keeps the exact width and derives the height: 300 / 2 = 150.
        heightFromWidth.measure(exactly(300), atMost(1000));
        assertEquals(300, heightFromWidth.getMeasuredWidth());
        assertEquals(150, heightFromWidth.getMeasuredHeight());

        AspectRatioImageView widthFromHeight = view("2", "1", null);
        // Mode 2 derives the width from the exact height: 300 * 2 = 600, which is within the 1000
        // limit.
        widthFromHeight.measure(atMost(1000), exactly(300));
        assertEquals(600, widthFromHeight.getMeasuredWidth());
        assertEquals(300, widthFromHeight.getMeasuredHeight());

        AspectRatioImageView both = view("3", "1", null);
        // Mode 3 fits the ratio inside both exact sizes: a width of 300 gives a height of 150,
        // which fits under 300.
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void anAncestorWithTheGivenIdLimitsTheSpaceByItsRatio() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = view("3", "0.5", "@id/recycler");
        ancestor.addView(view);

        // The width is capped at 0.5 of the ancestor's 400, that is 200, which is below the
        // offered 300; the 2:1 drawable then gives a height of 100.
        view.measure(exactly(300), exactly(300));

        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
