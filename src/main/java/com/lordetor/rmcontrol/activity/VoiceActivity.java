/*
 * Runs a voice-command screen on Pocketsphinx and plays a matching sound clip for each recognised
 * command. After RECORD_AUDIO is granted, SetupTask syncs the model assets on a background thread
 * and registers a wake-phrase search and a command-grammar search. Listening then starts directly
 * in command mode. Partial hypotheses collect in partialList, and at each end of speech the last
 * one picks the clip to play before listening restarts after one second. Saying the wake phrase
 * switches to command mode with a greeting clip, and a command timeout falls back to the wake
 * phrase.
 */
package com.lordetor.rmcontrol.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lordetor.pocketsphinx.RecognitionListener;
import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VoiceActivity extends BaseActivity implements RecognitionListener {

    /**
     * Names under which setupRecognizer registers the two searches; switchSearch, recognizerStart
     * and onEndOfSpeech select or compare searches by these names.
     */
    private static final String WAKE_UP = "wakeup";
    private static final String MENU = "menu";
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    //唤醒词
    private String wakeup = "smart bed";
    //命令词
    private String menu = "head rise, head down or foot rise or foot down or tv position  or lounge position or zero gravity or memory one or memory two or memory three or all flat or stop 命令词.";
    private HashMap<String, String> captions;
    private SpeechRecognizer recognizer;
    /**
     * Hypotheses from the current utterance, each with count appended; the list is cleared at
     * every end of speech.
     */
    private List<String> partialList = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    /**
     * Appended to each partial hypothesis and reset at every end of speech. onEndOfSpeech strips
     * the trailing digits again.
     */
    int count = 0;
    private String[] wordList = {"head rise", "head up", "head down", "foot rise", "foot up", "foot down", "tv position", "lounge position", "zero gravity", "memory one", "memory two", "memory three", "all flat", "stop"};
    /**
     * Must hold the same words as wakeup, because the keyphrase search is registered with wakeup
     * while onPartialResult compares against this constant.
     */
    private static final String SMART_BED = "smart bed";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice);
        captions = new HashMap<>();
        captions.put(WAKE_UP, wakeup);
        captions.put(MENU, menu);
        ((TextView) findViewById(R.id.caption_text))
                .setText("Preparing the recognizer");
        //判断录音权限
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Setup starts only once RECORD_AUDIO is held; otherwise it waits for
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_RECORD_AUDIO);
        } else {
            new SetupTask(this).execute();
        }
    }

    /**
     * Builds the recognizer from the synced asset directory, using its English acoustic model and
     * dictionary. It registers a keyphrase search for wakeup under WAKE_UP and a grammar search
     * from menu.gram under MENU. It runs on the SetupTask background thread and throws IOException
     * back to the task.
     */
    private void setupRecognizer(File assetsDir) throws IOException {
        recognizer = SpeechRecognizerSetup.defaultSetup()                       //实例化Setup
                .setAcousticModel(new File(assetsDir, "en-us-ptm"))     //声学模型
                .setDictionary(new File(assetsDir, "cmudict-en-us.dict"))       //字典
                .setRawLogDir(assetsDir)                                       //Set the directory to read audio data from input or write audio to output, in raw format.
                .getRecognizer();                                               //实例化了识别器
        recognizer.addListener(this);                                      //添加进度监听器，
        //Pocketsphinx支持两种查询模式：关键词唤醒模式和语法匹配模式。
        recognizer.addKeyphraseSearch(WAKE_UP, wakeup);              //唤醒词
        recognizer.addGrammarSearch(MENU, new File(assetsDir, "menu.gram"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_RECORD_AUDIO) {  //录音权限的申请
            // A denied request, or a cancelled one that leaves grantResults empty, closes the
            // screen.
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)
                new SetupTask(this).execute();              //开启识别的线程
            else
                finish();
        }
    }

    @Override
    public void onDestroy() {
        // recognizer is still null if setup failed or hasn't finished, so teardown skips it;
        // cancel comes before shutdown.
        if (recognizer != null) {
            recognizer.cancel();                                            //取消结果监听，停止录音。
            recognizer.shutdown();
        }
        if (mediaPlayer != null)
            mediaPlayer.release();
        super.onDestroy();
    }
    //当部分结果可用时调用此回调。
    @Override
    public void onPartialResult(Hypothesis hypothesis) {
        if (hypothesis == null)
            return;
        String text = hypothesis.getHypstr();       //获得匹配结果
        // The wake phrase switches to command mode. Any other partial is queued with the counter
        // appended, so two partials of "head rise" are stored as "head rise0" and "head rise1".
        if (text.equals(SMART_BED)) {
            switchSearch(MENU);         //唤醒词匹配成功
        } else {
            partialList.add(text + count);
            ++count;
            ((TextView) findViewById(R.id.result_text)).setText(text);
        }
    }

    @Override
    public void onResult(Hypothesis hypothesis) {
        ((TextView) findViewById(R.id.result_text)).setText("");
    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onEndOfSpeech() {
        // count restarts for the next utterance. In the wake-phrase search nothing else happens
        // here except clearing the list.
        count = 0;
        if (!recognizer.getSearchName().equals(WAKE_UP)) {
            // Fewer than two partials counts as no command: listening restarts after the usual
            // one-second delay and the list is cleared.
            if (this.partialList.size() < 2) {
                recognizer.stop();
                recognizerStart();
                this.partialList.clear();
                return;
            }
            for (int i = 0; i < partialList.size(); ++i) {
                Log.e("colin", partialList.get(i));
            }
            recognizer.stop();
            // The last partial is taken as the command, with its counter digits removed. For
            // example, the third partial "stop" is stored as "stop2" and compared as "stop".
            String tempStr = this.partialList.get(this.partialList.size() - 1);
            tempStr = tempStr.replaceAll("[0-9]+$", "");
            // The previous clip is released before a new one is created. A phrase with no branch
            // plays nothing, and listening still restarts.
            if (mediaPlayer != null)
                mediaPlayer.release();
            // "head up" and "foot up" reuse the head_rise and foot_rise clips.
            if (tempStr.equals("head rise")) {                     //匹配命令词做出的动作
                mediaPlayer = MediaPlayer.create(VoiceActivity.this, R.raw.head_rise);
                mediaPlayer.start();
            } else if (tempStr.equals("head up")) {
                mediaPlayer = MediaPlayer.create(VoiceActivity.this, R.raw.head_rise);
                mediaPlayer.start();
            } else if (tempStr.equals("head down")) {
                mediaPlayer = MediaPlayer.create(VoiceActivity.this, R.raw.head_down);
                mediaPlayer.start();
            } else if (tempStr.equals("foot rise")) {
                mediaPlayer = MediaPlayer.create(VoiceActivity.this, R.raw.foot_rise);
                mediaPlayer.start();
            } else if (tempStr.equals("foot up")) {
                mediaPlayer = MediaPlayer.create(VoiceActivity.this, R.raw.foot_rise);
                mediaPlayer.start();
            } else if (tempStr.equals("foot down")) {
                mediaPlayer = MediaPlayer.create(VoiceActivity.this, R.raw.foot_down);
                mediaPlayer.start();
            } else if (tempStr.equals("tv position")) {
                mediaPlayer = MediaPlayer.create(VoiceActivity.this, R.raw.tv_position);
                mediaPlayer.start();
            } else if (tempStr.equals("lounge position")) {
                mediaPlayer = MediaPlayer.create(VoiceActivity.this, R.raw.lounge_position);
                mediaPlayer.start();
            } else if (tempStr.equals("zero gravity")) {
                mediaPlayer = MediaPlayer.create(VoiceActivity.this, R.raw.zero_gravity);
                mediaPlayer.start();
            } else if (tempStr.equals("memory one")) {
                mediaPlayer = MediaPlayer.create(VoiceActivity.this, R.raw.memory_one);
                mediaPlayer.start();
            } else if (tempStr.equals("memory two")) {
                mediaPlayer = MediaPlayer.create(VoiceActivity.this, R.raw.memory_two);
                mediaPlayer.start();
            } else if (tempStr.equals("memory three")) {
                mediaPlayer = MediaPlayer.create(VoiceActivity.this, R.raw.memory_three);
                mediaPlayer.start();
            } else if (tempStr.equals("all flat")) {
                mediaPlayer = MediaPlayer.create(VoiceActivity.this, R.raw.all_flat);
                mediaPlayer.start();
            } else if (tempStr.equals("stop")) {
                mediaPlayer = MediaPlayer.create(VoiceActivity.this, R.raw.stop);
                mediaPlayer.start();
            }
            recognizerStart();
        }
        this.partialList.clear();
    }

    /**
     * The one-second wait runs on a new thread so the main thread is not blocked. Listening then
     * resumes on the command grammar with a 10000 ms timeout, which ends in onTimeout and a return
     * to the wake phrase. Any exception ends the thread with no further action.
     */
    public void recognizerStart(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    recognizer.startListening(MENU, 10000);
                } catch (Exception e){

                }
            }
        }).start();
    }
    //可互相切换关键词识别和词语语句识别
    private void switchSearch(String searchName) {
        // The current search is stopped before another starts. The wake-phrase search listens with
        // no timeout, while the command search plays the hello clip first and starts through
        // recognizerStart.
        recognizer.stop();                                  //结束录音识别返回结果

        // If we are not spotting, start listening with timeout (10000 ms or 10 seconds).
        if (searchName.equals(WAKE_UP))
            recognizer.startListening(searchName);
        else {
            if (mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(VoiceActivity.this, R.raw.hello);
            mediaPlayer.start();
            // Command search starts one second after the greeting, off the main thread.
            recognizerStart();                                  //开始识别，超时10秒
        }
        // The caption shows the wake phrase or the command list for the mode just entered.
        if (searchName.equals(WAKE_UP)) {
            ((TextView) findViewById(R.id.caption_text)).setText(wakeup);
        } else {
            ((TextView) findViewById(R.id.caption_text)).setText(menu);
        }
    }

    @Override
    public void onError(Exception e) {
        Log.e("colin", "onError: " + e);
    }

    @Override
    public void onTimeout() {
        // A timed-out command search returns to waiting for the wake phrase.
        switchSearch(WAKE_UP);
    }


    /**
     * Initialize the Pocketsphinx recognizer in a background thread.
     */
    private static class SetupTask extends AsyncTask<Void, Void, Exception> {
        /**
         * Held weakly so the task does not keep a closed screen alive while the assets sync.
         */
        WeakReference<VoiceActivity> activityReference;

        SetupTask(VoiceActivity activity) {
            this.activityReference = new WeakReference<>(activity);        //使用弱引用持有Activity
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // Assets are synced to a local directory, and the recognizer is built from it. An
                // IOException is returned rather than thrown so that onPostExecute can report it
                // on the UI thread.
                Assets assets = new Assets(activityReference.get());
                File assetDir = assets.syncAssets();                         //assets路径
                activityReference.get().setupRecognizer(assetDir);          //识别器
            } catch (IOException e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception result) {
            // The screen may be gone by the time the setup ends.
            if (activityReference.get() == null || activityReference.get().isDestroyed())
                return;
            // On failure the caption shows the exception. On success the screen goes straight to
            // the command search and skips the wake phrase.
            if (result != null) {
                ((TextView) activityReference.get().findViewById(R.id.caption_text))   //加载失败则显示错误，否则开始命令词识别
                        .setText("Failed to init recognizer " + result);
            } else {
                activityReference.get().switchSearch(MENU);
            }
        }
    }
}
