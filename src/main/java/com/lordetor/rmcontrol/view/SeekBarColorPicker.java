/*
 * A hue slider: its progress from 0 to 360 is the hue of a colour at full saturation and
 * brightness, drawn over a rainbow gradient. The view is its own change listener. User moves and
 * setColorByhtmlRGB both end in report, which tints the thumb and passes the colour as six hex
 * digits to the single registered listener.
 */
package com.lordetor.rmcontrol.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * 色相滑条: 进度 0..360 为色相 (饱和度、亮度取满), 监听收到 "RRGGBB" (不带 '#').
 */
public class SeekBarColorPicker extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface SeekBarColorPickerChangeListener {
        void onProgressChange(SeekBarColorPicker colorSeekBar, int progress, String selectHtmlRGBStr);
    }

    private SeekBarColorPickerChangeListener mListener;

    public SeekBarColorPicker(Context context) {
        this(context, null);
    }

    public SeekBarColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.seekBarStyle);
        setMax(360);
        // Seven colour stops spaced 60 degrees apart make the position on the track match the hue,
        // e.g. one third of the way along is green at 120.
        GradientDrawable hues = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED});
        hues.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        setProgressDrawable(hues);
        // The view registers itself as the SeekBar listener, so outside code registers through
        // setSeekBarColorPickerChangeListener instead.
        super.setOnSeekBarChangeListener(this);
    }

    public void setSeekBarColorPickerChangeListener(SeekBarColorPickerChangeListener listener) {
        mListener = listener;
    }

    /** "#RRGGBB": 滑块移到该颜色的色相, 并把这个颜色报告给监听 */
    public void setColorByhtmlRGB(String htmlRGB) {
        // parseColor throws IllegalArgumentException for text it cannot parse. For #3366CC the hue
        // is 220, so the thumb moves to 220, but the listener receives 3366CC, the colour as given
        // rather than the full-saturation hue.
        int color = Color.parseColor(htmlRGB);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        setProgress(Math.round(hsv[0]));
        report(color);
    }

    private void report(int color) {
        setThumbTintList(ColorStateList.valueOf(color));
        if (mListener != null) {
            mListener.onProgressChange(this, getProgress(), String.format("%06X", color & 0xFFFFFF));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves report here; the setProgress call in setColorByhtmlRGB is not fromUser,
        // so that colour is reported once, by report. Progress 360 wraps to hue 0, red like 0, and
        // 120 gives 00FF00.
        if (fromUser) {
            report(Color.HSVToColor(new float[]{progress % 360, 1f, 1f}));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
