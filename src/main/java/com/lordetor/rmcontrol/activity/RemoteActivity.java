/*
 * Hosts the remote-control page and adds push-to-talk voice control. onCreate loads the page for
 * the interface number into fl_container. If recording is already allowed, it builds a
 * PocketSphinx recognizer on a background task, and a later permission grant does the same.
 * switchSearch starts and stops listening. The final hypothesis is matched against the voice text
 * of RichButtons in the current RemoteFragment, and the first match gets a synthetic tap.
 */
package com.lordetor.rmcontrol.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lordetor.pocketsphinx.RecognitionListener;
import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.fragment.RemoteFragment;
import com.lordetor.rmcontrol.view.RichButton;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 遥控界面：标题、返回(断开连接)、设置，遥控页面放在fl_container里；按住语音键说出命令
 */
public class RemoteActivity extends BaseActivity implements RecognitionListener {

    private static final String WAKE_UP = "wakeup";
    private static final String MENU = "menu";
    /**
     * Checked in onRequestPermissionsResult, so it must match the request code used when recording
     * permission is asked for.
     */
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    /**
     * Null until SetupTask has run setupRecognizer; switchSearch and onDestroy test it, so voice
     * input is ignored before then.
     */
    private SpeechRecognizer recognizer;
    /**
     * Main-thread handler that posts the ACTION_UP half of a synthetic tap to a later message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_setting).setOnClickListener(this);
        utils.setFragment(this, utils.mOriginalInterfaceNo);
        // 有录音权限时才准备识别器；权限由语音键申请
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            new SetupTask(this).execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 设置界面可能改了名字
        ((TextView) findViewById(R.id.tv_title)).setText(mBaseReclerViewAdapter.getDisplayName(utils.blePosition));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_back:     // 返回并断开
                // Unlike the back button on the other screens, this one drops the connection
                // before closing.
                utils.disconnect();
                finish();
                break;
            case R.id.btn_setting:  // 设置
                startActivity(new Intent(this, SettingActivity.class));
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 语音键申请的录音权限
        if (requestCode == PERMISSIONS_REQUEST_RECORD_AUDIO && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && recognizer == null) {
            // The recognizer == null test keeps a repeated grant from building a second recognizer
            // over the first.
            new SetupTask(this).execute();
        }
    }

    /**
     * Builds the recognizer from the folder returned by Assets.syncAssets: the en-us-ptm acoustic
     * model, the cmudict dictionary and the menu.gram grammar. Raw logs go to the same folder.
     * Runs on the SetupTask thread.
     */
    private void setupRecognizer(File assetsDir) throws IOException {
        recognizer = SpeechRecognizerSetup.defaultSetup()
                .setAcousticModel(new File(assetsDir, "en-us-ptm"))     //声学模型
                .setDictionary(new File(assetsDir, "cmudict-en-us.dict"))       //字典
                .setRawLogDir(assetsDir)
                .getRecognizer();
        recognizer.addListener(this);
        recognizer.addKeyphraseSearch(WAKE_UP, "smart bed");              //唤醒词
        // Two searches are registered, named WAKE_UP and MENU; switchSearch must be given one of
        // these names.
        recognizer.addGrammarSearch(MENU, new File(assetsDir, "menu.gram"));
    }

    /**
     * 语音键：1 按下开始识别命令词，2 抬起结束识别并给出最终结果
     */
    public void switchSearch(String searchName, int mode) {
        // 识别器还没准备好时不处理
        if (recognizer == null)
            return;
        // Any other mode does nothing. stop, unlike cancel, lets the recognizer deliver its final
        // hypothesis to onResult.
        if (mode == 1) {
            recognizer.startListening(searchName);
        } else if (mode == 2) {
            recognizer.stop();
        }
    }

    @Override
    public void onDestroy() {
        // cancel ends any running recognition without a result, then shutdown releases the
        // decoder, both before super.onDestroy.
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onPartialResult(Hypothesis hypothesis) {

    }

    /**
     * 最终结果：按一次当前页面中voice与之相同的按钮
     */
    @Override
    public void onResult(Hypothesis hypothesis) {
        // A null hypothesis carries no text to match, so nothing is pressed.
        if (hypothesis == null)
            return;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_container);
        // Only a RemoteFragment exposes the root view searched below; any other fragment, or none,
        // ends here.
        if (!(fragment instanceof RemoteFragment))
            return;
        // The match is exact and case-sensitive: a recognized "up" presses only the first
        // RichButton whose getVoice() returns "up".
        final RichButton button = findVoiceButton(((RemoteFragment) fragment).getRootView(), hypothesis.getHypstr());
        if (button == null)
            return;
        // 按下再抬起，由RemoteFragment.onTouch当作一次真实的按键处理
        final long now = SystemClock.uptimeMillis();
        // The events use the button's centre in its own coordinates, so they land inside it
        // wherever it sits on screen.
        final float x = button.getWidth() / 2f;
        final float y = button.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        button.dispatchTouchEvent(down);
        down.recycle();
        // 抬起放到下一轮消息，持续按键先发出它的一帧
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The up event reuses the down time of the down event, so the two form one
                // gesture.
                MotionEvent up = MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
                button.dispatchTouchEvent(up);
                up.recycle();
            }
        });
    }

    /**
     * Searches depth-first in child order and returns the first RichButton whose voice equals
     * phrase, or null. Only views that are not ViewGroups are tested for a match.
     */
    private RichButton findVoiceButton(View view, String phrase) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RichButton button = findVoiceButton(((ViewGroup) view).getChildAt(i), phrase);
                if (button != null)
                    return button;
            }
        } else if (view instanceof RichButton && phrase.equals(((RichButton) view).getVoice())) {
            return (RichButton) view;
        }
        return null;
    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onTimeout() {

    }

    /**
     * 后台准备识别器
     */
    private static class SetupTask extends AsyncTask<Void, Void, Exception> {
        /**
         * A weak reference, so the pending task does not keep a destroyed activity alive.
         */
        WeakReference<RemoteActivity> activityReference;

        SetupTask(RemoteActivity activity) {
            this.activityReference = new WeakReference<>(activity);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                Assets assets = new Assets(activityReference.get());
                File assetDir = assets.syncAssets();
                activityReference.get().setupRecognizer(assetDir);
            } catch (IOException e) {
                // Only IOException is caught; it is handed to onPostExecute, which logs it on the
                // main thread.
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception result) {
            if (result != null) {
                Log.e("colin", "Failed to init recognizer " + result);
            }
        }
    }
}
