// Stand-in for pocketsphinx's Hypothesis: the served jar net.sf.jali:jali-cmusphinx:5prealpha has
// only the Java layer, and its native decoder cannot run on this JVM. Holds the recognized text.
package edu.cmu.pocketsphinx;

public class Hypothesis {

    private final String hypstr;

    public Hypothesis(String hypstr) {
        this.hypstr = hypstr;
    }

    public String getHypstr() {
        return hypstr;
    }
}
