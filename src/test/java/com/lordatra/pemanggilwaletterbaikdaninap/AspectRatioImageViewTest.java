/*
 * Robolectric tests of how AspectRatioImageView measures itself. The view helper builds the view
 * from attribute pairs and gives it a 200x100 bitmap. Measurement then runs with AT_MOST or
 * EXACTLY specs, and assertSize compares the result. Expected sizes are derived from the
 * drawable's intrinsic width w, with its 2:1 ratio checked first, so they hold at any screen
 * density.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The activity is only built, not driven through its lifecycle; it serves as the Context and
     * resource source for the views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** A view with the given attributes, showing a 200x100 drawable (density 1). */
    private AspectRatioImageView view(Object... attributes) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // Attributes come as pairs: an attribute id at an even index and its string value right
        // after. An odd count throws ArrayIndexOutOfBoundsException, and a non-Integer id throws
        // ClassCastException.
        for (int i = 0; i < attributes.length; i += 2) {
            builder.addAttribute((Integer) attributes[i], (String) attributes[i + 1]);
        }
        AttributeSet set = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Scales the bitmap's intrinsic size to the display metrics, which is why the tests read w
        // from the drawable rather than using 200.
        drawable.setTargetDensity(activity.getResources().getDisplayMetrics());
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // Both sides are AT_MOST, so the view may pick any size up to the limits.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    private static void assertSize(AspectRatioImageView view, int width, int height) {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void adjustsToTheDrawablesRatio() {
        int w = view().getDrawable().getIntrinsicWidth();
        // Checks the 2:1 ratio that every expected height below relies on, such as 3 * w / 2.
        assertEquals(2 * view().getDrawable().getIntrinsicHeight(), w);

        // Both sides: the smaller factor fits both limits.
        AspectRatioImageView both = view(R.attr.adjust, "width|height");
        // With w = 200 the limits are 600x600. Width allows a factor of 3 and height a factor of
        // 6; the smaller, 3, gives 600x300.
        measure(both, 3 * w, 3 * w);
        assertSize(both, 3 * w, 3 * w / 2);

        // Width only: the height follows the available width.
        AspectRatioImageView width = view(R.attr.adjust, "width");
        // Width is fixed at 3w and height only capped at 10w, so the height comes from the ratio:
        // 600 wide gives 300 high.
        width.measure(MeasureSpec.makeMeasureSpec(3 * w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(10 * w, MeasureSpec.AT_MOST));
        assertSize(width, 3 * w, 3 * w / 2);

        // Height only: the width follows the available height.
        AspectRatioImageView height = view(R.attr.adjust, "height");
        // Height is fixed at w, so the width comes from the ratio: 200 high gives 400 wide, that
        // is 2w.
        height.measure(MeasureSpec.makeMeasureSpec(10 * w, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY));
        assertSize(height, 2 * w, w);
    }

    @Test
    public void referenceAncestorCapsTheSize() {
        int w = view().getDrawable().getIntrinsicWidth();
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(android.R.id.content);
        FrameLayout inner = new FrameLayout(activity);
        // The reference sits two levels up, above inner, so the match is not just the direct
        // parent.
        reference.addView(inner);
        AspectRatioImageView view = view(R.attr.adjust, "width|height",
                R.attr.referenceView, "@android:id/content", R.attr.widthRatio, "0.5", R.attr.heightRatio, "0.5");
        inner.addView(view);
        // The reference's fixed 2w x 2w size is what the 0.5 ratios scale: caps of w wide and w
        // high. The width cap w gives height w / 2 by ratio, which stays under the height cap, so
        // the result is w x w/2.
        reference.setLayoutParams(new ViewGroup.LayoutParams(2 * w, 2 * w));

        // Half of the reference's fixed width caps the width; the ratio sets the height.
        measure(view, 10 * w, 10 * w);
        assertSize(view, w, w / 2);

        // With no ancestor of that id in a shown window, the spec limits stay.
        AspectRatioImageView orphan = view(R.attr.adjust, "width|height",
                R.attr.referenceView, "@android:id/list", R.attr.widthRatio, "0.5");
        // The orphan's window has a content view but no ancestor with the list id, so no cap
        // applies. The 3w x 3w limits give 3w x 3w/2 as in the first case.
        Robolectric.buildActivity(Activity.class).setup().visible().get().setContentView(orphan);
        measure(orphan, 3 * w, 3 * w);
        assertSize(orphan, 3 * w, 3 * w / 2);
    }

    @Test
    public void drawableWithoutIntrinsicSizeMeasuresAsAnImageView() {
        AspectRatioImageView view = view(R.attr.adjust, "width|height");
        // A ColorDrawable has no intrinsic size, so no ratio applies and the exact specs decide
        // the size, 300x120.
        view.setImageDrawable(new ColorDrawable(0xff000000));
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY));
        assertSize(view, 300, 120);
    }
}
