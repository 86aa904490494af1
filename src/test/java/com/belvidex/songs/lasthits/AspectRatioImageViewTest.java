/*
 * Checks that AspectRatioImageView measures itself to its image's 2:1 shape while staying inside
 * ratios of an ancestor it finds by id. Each case builds a fresh activity, nests the view two
 * frames below a 400x300 ancestor, and measures it with the given specs.
 */
package com.belvidex.songs.lasthits;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView measure(String edges, String widthRatio, int widthSpec, int heightSpec) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout ancestor = new FrameLayout(activity);
        // This id matches the parentId attribute, so the bounding ancestor is this outer frame
        // rather than the view's direct parent.
        ancestor.setId(R.id.recycler);
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        // The ancestor is never attached or measured, so its 400x300 size comes only from these
        // layout params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.edges, edges)
                .addAttribute(R.attr.heightRatio, "1.0")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build());
        parent.addView(view);
        ShapeDrawable image = new ShapeDrawable();
        // 100x50 gives the 2:1 width-to-height shape that every expected size keeps.
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void sizesItselfToItsImageWithinTheNamedAncestor() {
        // An AT_MOST of 1000 is looser than the ancestor, so any smaller size must come from the
        // ancestor's bounds.
        int big = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        //Both edges: the 2:1 image fits half the ancestor's 400 width
        AspectRatioImageView view = measure("3", "0.5", big, big);
        // 0.5 × 400 = 200 wide, and 200 / 2 = 100 high, which is under 1.0 × 300.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        //Height from width: the given width, the image's ratio
        view = measure("1", "1.0", View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), big);
        // 300 × 50 / 100 = 150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        //Ratios of 1: the ancestor's whole 400x300 still bounds the image
        view = measure("3", "1.0", big, big);
        // 400 wide gives 200 high, which is below the 300 height bound, so the width limit is the
        // one reached first.
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
