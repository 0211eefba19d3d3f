package bibi.pet.games.explorer.world;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualedex.utils.ShadowUtilActivity;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The answers that the game's stand-in (stubs/) got, once the main looper and the game's thread are idle. */
final class NativeAnswers {
    /**
     * The main looper is idled before the others, so work it hands to another looper is queued
     * before that looper is idled.
     */
    static List<String> read() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        List<String> answers = new ArrayList<>();
        // Only the log tag links these messages to the stub's answers.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowUtilActivity.TAG)) {
            answers.add(item.msg);
        }
        return answers;
    }
}
