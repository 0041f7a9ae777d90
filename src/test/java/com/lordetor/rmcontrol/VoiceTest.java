/*
 * Robolectric tests of the voice screen and of the remote's voice button, driven through
 * `SpeechRecognizer.hear`, which hands an utterance to whichever recognizer is listening. The
 * checks are the raw clip the newest `MediaPlayer` plays, the caption text, activity finishing
 * after a refused microphone, and the one frame the `ControlBox` records. `setUp` collects every
 * `MediaPlayer` shadow as it is created and runs `AsyncTask` work inline, so the recognizer is
 * ready once `setup()` returns. The helpers `hear`, `touch` and `find` share no state beyond
 * `clips`.
 */
package com.lordetor.rmcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordetor.rmcontrol.activity.RemoteActivity;
import com.lordetor.rmcontrol.activity.VoiceActivity;
import com.lordetor.rmcontrol.standin.ControlBox;
import com.lordetor.rmcontrol.standin.Host;
import com.lordetor.rmcontrol.tools.Utils;
import com.lordetor.rmcontrol.view.RichButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.SpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    /**
     * Shadows in creation order; `assertClip` only looks at the last one.
     */
    private final List<ShadowMediaPlayer> clips = new ArrayList<>();

    @Before
    public void setUp() {
        Host.prepare();
        // Registered before any activity is built, so the greeting clip played during `setup()` is
        // captured too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> clips.add(shadow));
        // the recognizer set-up (an AsyncTask) runs at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** speaks to the stand-in's microphone once a recognizer listens (restarts come from a background thread) */
    private static void hear(String utterance) throws InterruptedException {
        // Polls up to 200 times, 20 ms apart (about 4 s), because `hear` returns false until some
        // recognizer has called `startListening`. Each round idles the main looper so queued work
        // can restart listening.
        for (int i = 0; !SpeechRecognizer.hear(utterance); i++) {
            assertTrue("no recognizer listens", i < 200);
            Thread.sleep(20);
            Host.idle();
        }
        // The recognizer posts its callbacks to the main looper, so they only reach the activity
        // after this idle.
        Host.idle();
    }

    /**
     * Throws `IndexOutOfBoundsException` if no player has been created yet.
     */
    private void assertClip(int raw) {
        ShadowMediaPlayer clip = clips.get(clips.size() - 1);
        assertEquals(raw, clip.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, clip.getState());
    }

    @Test
    public void commandsPlayTheirClipsAndSilenceFallsBackToTheWakePhrase() throws Exception {
        ActivityController<VoiceActivity> controller = Robolectric.buildActivity(VoiceActivity.class).setup();
        Host.idle();
        TextView caption = controller.get().findViewById(R.id.caption_text);
        String menu = caption.getText().toString();
        assertTrue(menu, menu.startsWith("head rise"));
        assertClip(R.raw.hello);

        hear("head down");
        assertClip(R.raw.head_down);
        hear("head up");
        assertClip(R.raw.head_rise);
        hear("stop");
        assertClip(R.raw.stop);
        // Feeds the callbacks directly instead of calling `hear`, to simulate eleven partial
        // results for one utterance before the end of speech.
        for (int i = 0; i < 11; i++) {  // a long utterance: many partial results
            controller.get().onPartialResult(new Hypothesis("all flat"));
        }
        controller.get().onEndOfSpeech();
        assertClip(R.raw.all_flat);
        // "please" matches no phrase, so only the beginning and end of speech are posted. The last
        // clip is still `all_flat`.
        hear("please");                 // no command: nothing plays
        assertClip(R.raw.all_flat);

        // An empty utterance still counts as heard but reports nothing, so only the posted timeout
        // can fire. The caption must still show the menu after 9000 ms and show the wake phrase
        // after 10000 ms.
        hear("");                       // silence, once listening restarted
        Host.idleFor(9000);
        assertEquals(menu, caption.getText().toString());
        Host.idleFor(1000);
        assertEquals("smart bed", caption.getText().toString());

        hear("hey smart bed");
        assertEquals(menu, caption.getText().toString());
        assertClip(R.raw.hello);
        controller.destroy();
    }

    @Test
    public void refusedMicrophoneClosesTheScreen() {
        // Denied before `setup()`, so the activity has to ask for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceActivity voice = Robolectric.buildActivity(VoiceActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(voice).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        assertTrue(!voice.isFinishing());

        // Robolectric records the request but never answers it, so the denial is delivered by
        // hand.
        voice.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(voice.isFinishing());
    }

    @Test
    public void heldVoiceButtonPressesTheButtonOfThePhrase() throws Exception {
        ControlBox box = new ControlBox("Smart Bed", "C0:FF:EE:00:00:01", -50, null);
        RemoteActivity remote = Host.connect(Host.startMain(box), 0);
        Host.idle();
        View page = remote.findViewById(R.id.fl_container);
        String pressVoice = remote.getString(R.string.press_voice);
        // The voice button is the one whose press status equals the `press_voice` string; the
        // target button is the one whose voice phrase is "zero gravity".
        RichButton voice = find(page, b -> String.valueOf(b.getPressStatus()).equals(pressVoice));
        RichButton zeroG = find(page, b -> "zero gravity".equals(b.getVoice()));
        // Drops the frames sent while connecting, so only the voice press is compared.
        box.clearFrames();

        touch(voice, MotionEvent.ACTION_DOWN);
        hear("zero gravity");
        assertEquals(Collections.emptyList(), box.frames());
        touch(voice, MotionEvent.ACTION_UP);
        Host.idle();

        int code = Utils.hexToInt(zeroG.getPressShort());
        // The checksum byte is `0x6E + 0x01 + 0x00 + code`, kept to 8 bits. For example, code
        // `0x10` gives `0x7F`, and code `0x95` wraps to `0x04`.
        String frame = Utils.bytesToHexString(new byte[]{0x6E, 0x01, 0x00, (byte) code, (byte) (0x6F + code)});
        assertEquals(Collections.singletonList(frame), box.frames());
    }

    private static void touch(View view, int action) {
        // Down time 0, event time 0, at (1, 1), no meta state; recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private interface Which {
        boolean is(RichButton button);
    }

    /**
     * Depth-first, parent before children: returns the first match, or null when none is found.
     */
    private static RichButton find(View view, Which which) {
        if (view instanceof RichButton && which.is((RichButton) view))
            return (RichButton) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RichButton found = find(((ViewGroup) view).getChildAt(i), which);
                if (found != null)
                    return found;
            }
        return null;
    }
}
