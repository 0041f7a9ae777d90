// Stand-in for pocketsphinx's SpeechRecognizer: the served jar net.sf.jali:jali-cmusphinx:5prealpha
// has only the Java layer, and its native decoder cannot run on this JVM. Its microphone is text:
// hear(String) gives an utterance to the recognizer that is listening. Callbacks come on the main
// looper; stop() and cancel() drop the ones not yet delivered, as the decoder thread's end does.
package edu.cmu.pocketsphinx;

import android.os.Handler;
import android.os.Looper;

import com.lordetor.pocketsphinx.RecognitionListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechRecognizer {

    // the recognizer whose microphone is open
    private static SpeechRecognizer listening;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<RecognitionListener> listeners = new ArrayList<>();
    private final Map<String, String> keyphrases = new HashMap<>();
    private final Map<String, List<String>> grammars = new HashMap<>();
    private volatile String searchName;
    private boolean started;
    private int timeout;
    private String hyp;
    private final Runnable timeoutEvent = () -> {
        synchronized (SpeechRecognizer.class) {
            // the decoder thread ends; the recognizer stays started until stop() or cancel()
            if (listening == this)
                listening = null;
        }
        listeners.forEach(RecognitionListener::onTimeout);
    };

    SpeechRecognizer() {
    }

    public void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    public void addKeyphraseSearch(String name, String phrase) {
        keyphrases.put(name, normalize(phrase));
    }

    // the phrases of the grammar's public rule: public <name> = a b | c d | ... ;
    public void addGrammarSearch(String name, File file) {
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Matcher rule = Pattern.compile("public\\s*<[^>]+>\\s*=([^;]*);").matcher(text);
            if (!rule.find())
                throw new RuntimeException("no public rule in " + file);
            List<String> phrases = new ArrayList<>();
            for (String phrase : rule.group(1).split("\\|"))
                phrases.add(normalize(phrase.replaceAll("[()]", " ")));
            grammars.put(name, phrases);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean startListening(String searchName) {
        return startListening(searchName, -1);
    }

    // may be called from any thread
    public boolean startListening(String searchName, int timeout) {
        synchronized (SpeechRecognizer.class) {
            if (started)
                return false;
            started = true;
            this.searchName = searchName;
            this.timeout = timeout;
            hyp = null;
            listening = this;
            if (timeout > 0)
                handler.postDelayed(timeoutEvent, timeout);
            return true;
        }
    }

    public boolean stop() {
        if (!halt())
            return false;
        Hypothesis result = hyp == null ? null : new Hypothesis(hyp);
        post(listener -> listener.onResult(result));
        return true;
    }

    public boolean cancel() {
        return halt();
    }

    public void shutdown() {
        halt();
    }

    public String getSearchName() {
        return searchName;
    }

    /**
     * The microphone: gives the utterance to the recognizer that is listening; false when none is.
     * "" is silence: nothing is reported and the timeout keeps running.
     */
    public static boolean hear(String utterance) {
        synchronized (SpeechRecognizer.class) {
            if (listening == null)
                return false;
            String words = normalize(utterance);
            if (!words.isEmpty())
                listening.heard(words);
            return true;
        }
    }

    private void heard(String words) {
        List<String> partials = new ArrayList<>();
        String keyphrase = keyphrases.get(searchName);
        if (keyphrase != null) {
            if (contains(words, keyphrase))
                partials.add(keyphrase);
        } else if (grammars.containsKey(searchName)) {
            String best = null;
            for (String phrase : grammars.get(searchName))
                if (contains(words, phrase) && (best == null || phrase.length() > best.length()))
                    best = phrase;
            if (best != null) {
                // word by word, then the whole phrase once more at the end of the utterance
                String[] w = best.split(" ");
                for (int i = 1; i <= w.length; i++)
                    partials.add(String.join(" ", Arrays.copyOf(w, i)));
                partials.add(best);
            }
        }
        if (timeout > 0) {
            handler.removeCallbacks(timeoutEvent);
            handler.postDelayed(timeoutEvent, timeout);
        }
        post(RecognitionListener::onBeginningOfSpeech);
        for (String partial : partials)
            post(listener -> {
                hyp = partial;
                listener.onPartialResult(new Hypothesis(partial));
            });
        post(RecognitionListener::onEndOfSpeech);
    }

    private void post(Consumer<RecognitionListener> event) {
        handler.post(() -> listeners.forEach(event));
    }

    private boolean halt() {
        synchronized (SpeechRecognizer.class) {
            handler.removeCallbacksAndMessages(null);
            if (listening == this)
                listening = null;
            boolean was = started;
            started = false;
            return was;
        }
    }

    private static boolean contains(String words, String phrase) {
        return (" " + words + " ").contains(" " + phrase + " ");
    }

    private static String normalize(String text) {
        return text.trim().toLowerCase().replaceAll("\\s+", " ");
    }
}
