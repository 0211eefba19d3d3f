/*
 * Robolectric tests of MainActivity's views, drawn with native graphics. One checks the splash,
 * which covers the screen at creation and is hidden once the main looper runs its pending work.
 * The other checks the overlay images that static calls add with a tag and place in pixels, that
 * answer clicks and that are removed by tag.
 */
package bibi.pet.games.explorer.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /** The start; saves what the screen shows at launch as target/start.png. */
    @Test
    public void startShowsTheSplashUntilTheNextPass() throws Exception {
        // Only create runs here, so the splash is checked before anything posted to the main
        // looper has run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Measures and lays out the content at a fixed 320 by 480 pixels, so it can be drawn
        // without a real window.
        content.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 320, 480);
        Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // The splash is taken as the last child, the one drawn above the others.
        View splash = content.getChildAt(content.getChildCount() - 1);
        assertEquals(R.drawable.splash, shadowOf(splash.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, splash.getVisibility());

        // Running the main looper's pending tasks is what hides the splash.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void overlayImagesArePlacedAnswerClicksAndAreRemovedByTag() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The arguments are the file name, tag, x, y, width and height; the file name resolves to
        // the splash drawable, as checked below.
        MainActivity.addImageOnMainView("splash.png", 7, 10f, 20f, 30f, 40f);
        MainActivity.addImageOnMainView("splash.png", 8, 50f, 60f, 30f, 40f);
        ViewGroup content = activity.findViewById(android.R.id.content);

        ImageView image = content.findViewWithTag(7);
        assertEquals(R.drawable.splash, shadowOf(image.getDrawable()).getCreatedFromResId());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
        // The float position and size become whole pixel margins and sizes, e.g. 10f becomes a
        // left margin of 10.
        assertEquals(List.of(10, 20, 30, 40), List.of(params.leftMargin, params.topMargin, params.width, params.height));

        image.performClick();
        assertEquals(List.of("nativeResponse(8, 700)"), NativeAnswers.read());

        // Removing tag 7 leaves tag 8 in place, so removal matches the exact tag.
        MainActivity.removeImageFromMainView(7);
        assertNull(content.findViewWithTag(7));
        assertNotNull(content.findViewWithTag(8));
    }
}
