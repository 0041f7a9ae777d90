/*
 * Button that reads ten custom string attributes from its XML declaration and exposes them through
 * getters. The constructor walks only the attributes actually present in the layout, so any
 * attribute left unset stays null. Only the press status is converted, into an int, when its
 * getter is called.
 */
package com.lordetor.rmcontrol.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.lordetor.rmcontrol.R;

public class RichButton extends AppCompatButton {



    /**
     * Raw attribute strings, filled once in the constructor; the class has no setters for them.
     */
    private String pressShort=null;
    private String pressLong=null;
    private String pressStatus=null;
    private String pressShortOld=null;
    private String pressLongOld=null;
    private String extra=null;
    private String alarmClock=null;
    private String ledLamp=null;
    private String voice=null;
    private String fan=null;

    public RichButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RichButton);

        // getIndexCount and getIndex cover only attributes set in XML, so each case runs at most
        // once and unset fields keep their null defaults.
        final int N = ta.getIndexCount();
        for (int i = 0; i < N; i++) {
            int index = ta.getIndex(i);
            switch (index) {
                case R.styleable.RichButton_alarmClock:
                    alarmClock = ta.getString(index);
                    break;
                case R.styleable.RichButton_extra:
                    extra = ta.getString(index);
                    break;
                case R.styleable.RichButton_fan:
                    fan = ta.getString(index);
                    break;
                case R.styleable.RichButton_ledLamp:
                    ledLamp = ta.getString(index);
                    break;
                case R.styleable.RichButton_pressLong:
                    pressLong = ta.getString(index);
                    break;
                case R.styleable.RichButton_pressLongOld:
                    pressLongOld = ta.getString(index);
                    break;
                case R.styleable.RichButton_pressShort:
                    pressShort = ta.getString(index);
                    break;
                case R.styleable.RichButton_pressShortOld:
                    pressShortOld = ta.getString(index);
                    break;
                case R.styleable.RichButton_pressStatus:
                    pressStatus = ta.getString(index);
                    break;
                case R.styleable.RichButton_voice:
                    voice = ta.getString(index);
                    break;
            }
        }
        // Returns the TypedArray to the framework for reuse; it must not be read after this.
        ta.recycle();
    }



    public String getPressShort() {
        return pressShort;
    }

    public String getPressLong() {
        return pressLong;
    }

    /**
     * Returns -1 when the attribute was not set; a set value that is not a decimal integer makes
     * parseInt throw NumberFormatException.
     */
    public int getPressStatus() {
        if(pressStatus!=null)
        {
            return Integer.parseInt(pressStatus);
        }
        return -1;
    }

    public String getPressShortOld() {
        return pressShortOld;
    }

    public String getPressLongOld() {
        return pressLongOld;
    }

    public String getExtra() {
        return extra;
    }

    public String getAlarmClock() {
        return alarmClock;
    }

    public String getLedLamp() {
        return ledLamp;
    }

    public String getVoice() {
        return voice;
    }

    public String getFan() {
        return fan;
    }
}
