// Stand-in for pocketsphinx's SpeechRecognizerSetup: the served jar
// net.sf.jali:jali-cmusphinx:5prealpha has only the Java layer, and its native decoder cannot run on
// this JVM. There is no acoustic model to load; a missing dictionary fails as the decoder would.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SpeechRecognizerSetup {

    private File dictionary;

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setAcousticModel(File model) {
        return this;
    }

    public SpeechRecognizerSetup setDictionary(File dictionary) {
        this.dictionary = dictionary;
        return this;
    }

    public SpeechRecognizerSetup setRawLogDir(File dir) {
        return this;
    }

    public SpeechRecognizer getRecognizer() throws IOException {
        if (dictionary == null || !dictionary.isFile())
            throw new FileNotFoundException("dictionary " + dictionary);
        return new SpeechRecognizer();
    }
}
