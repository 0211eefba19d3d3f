/*
 * Robolectric tests that call MainActivity's static bridge methods and check the VideoViewActivity
 * each one starts: the video resource, the player state, the overlay label and the answers the
 * game receives. Each test gets a fresh MainActivity from launch. startedVideo builds the video
 * activity from the intent that MainActivity started. content and player then read its content
 * view, where the VideoView is child 0 and any label is child 1. Answers come from NativeAnswers,
 * which idles the loopers and collects the logged native calls.
 */
package bibi.pet.games.explorer.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dlabs.activity.VideoViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private MainActivity main;

    @Before
    public void launch() {
        main = Robolectric.setupActivity(MainActivity.class);
    }

    /** Starts the VideoViewActivity that the bridge method asked for. */
    private VideoViewActivity startedVideo() {
        // Taking the intent removes it from the shadow's queue, so each bridge call must be paired
        // with exactly one startedVideo call.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
    }

    private static ViewGroup content(VideoViewActivity video) {
        return video.findViewById(android.R.id.content);
    }

    private static ShadowVideoView player(VideoViewActivity video) {
        return shadowOf((VideoView) content(video).getChildAt(0));
    }

    @Test
    public void trailerPlaysLogoSplash() {
        MainActivity.startTrailerFullscreen();
        VideoViewActivity video = startedVideo();

        assertEquals("android.resource://bibi.pet.games.explorer.world/" + R.raw.logo_splash,
                player(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, player(video).getCurrentVideoState());
        // The trailer adds no label, so the VideoView is the only child.
        assertEquals(1, content(video).getChildCount());
    }

    @Test
    public void subscriptionIntroShowsTheLabelAsAsked() {
        MainActivity.startSubscriptionIntro("Subscribe", "Mogli.ttf", 30f, 10f, 20f, 255, 128, 0);
        VideoViewActivity video = startedVideo();

        assertEquals("android.resource://bibi.pet.games.explorer.world/" + R.raw.video_intro,
                player(video).getVideoURIString());
        TextView label = (TextView) content(video).getChildAt(1);
        assertEquals("Subscribe", label.getText().toString());
        // The test expects the file name "Mogli.ttf" to resolve to the mogli font resource.
        assertEquals(video.getResources().getFont(R.font.mogli), label.getTypeface());
        assertEquals(30f, label.getTextSize(), 0f);
        assertEquals(Color.rgb(255, 128, 0), label.getCurrentTextColor());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) label.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);

        // An unknown font name must leave the label with the default TextView typeface rather than
        // fail. startedVideo here consumes the second started intent.
        MainActivity.startSubscriptionIntro("Subscribe", "No Such Font.ttf", 30f, 10f, 20f, 255, 128, 0);
        label = (TextView) content(startedVideo()).getChildAt(1);
        assertEquals(new TextView(main).getTypeface(), label.getTypeface());
        assertNotEquals(video.getResources().getFont(R.font.mogli), label.getTypeface());
    }

    @Test
    public void videoEndAndTouchAnswerTheGame() {
        MainActivity.startTrailerFullscreen();
        VideoViewActivity video = startedVideo();

        // A touch is expected to answer 501 and video completion 500, both under code 5, in that
        // order.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0));
        player(video).getOnCompletionListener().onCompletion(null);

        // LocalBroadcastManager outlives a test: the MainActivity of each earlier test answers too
        assertEquals(List.of("nativeResponse(5, 501)", "nativeResponse(5, 500)"),
                NativeAnswers.read().stream().distinct().toList());
        assertTrue(video.isFinishing());
    }

    @Test
    public void recreatedActivityAnswersVideoEndOnce() {
        // This second MainActivity receives the broadcast alongside main, so one broadcast may
        // give more than one answer.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent complete = new Intent(main.getString(R.string.videosplash_complete));
        LocalBroadcastManager.getInstance(main).sendBroadcast(complete);
        // read returns the whole log so far, so the later count includes these answers too.
        int answers = NativeAnswers.read().size();

        controller.recreate();
        LocalBroadcastManager.getInstance(main).sendBroadcast(complete);

        // Twice the first count means the recreated activity answers exactly as often as before,
        // and the destroyed instance adds nothing.
        assertEquals(2 * answers, NativeAnswers.read().size());
    }

    @Test
    public void stopVideoClosesTheVideo() {
        MainActivity.startTrailerFullscreen();
        VideoViewActivity video = startedVideo();

        MainActivity.stopVideo();
        // stopVideo reaches the video activity through the main looper, so it is idled before the
        // state is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ShadowVideoView.STOP, player(video).getCurrentVideoState());
        assertTrue(video.isFinishing());
    }
}
