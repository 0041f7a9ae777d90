/*
 * Wraps SeekBar so callers work with values in min..max, while the base class keeps integer ticks
 * from 0 to round(max - min). A ConfigBuilder collects settings, and build() applies them through
 * config. The bar listens to itself, can snap drags or the release to section marks, and forwards
 * values to an OnProgressChangedListener. With sections, onDraw writes labels into bottom padding
 * that config reserves.
 */
package com.lordetor.rmcontrol.seekbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

/**
 * 分段滑动条: min..max 映射到 SeekBar 的整数刻度 (一格 = 1), 刻度值画在滑条下方.
 */
public class SignSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    /**
     * onProgressChanged fires on each change; the other two are called together, in this order,
     * with the same value when a drag ends.
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    private float mMin, mMax;
    private int mSectionCount;
    private boolean mSeekBySection, mAutoAdjust, mSnapping;
    private String mUnit = "";
    private int mLabelSpace;   // 下方给刻度文字留出的高度
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnProgressChangedListener mListener;
    private ConfigBuilder mConfigBuilder;

    public SignSeekBar(Context context) {
        this(context, null);
    }

    public SignSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.seekBarStyle);
        // 进度由各页面自己的数据重建, 不走 View 的状态恢复 (那里存的是内部刻度)
        setSaveEnabled(false);
        // Values reach callers only through setOnProgressChangedListener; calling
        // setOnSeekBarChangeListener on this bar would replace this self-registration.
        super.setOnSeekBarChangeListener(this);
    }

    public ConfigBuilder getConfigBuilder() {
        if (mConfigBuilder == null) {
            mConfigBuilder = new ConfigBuilder(this);
        }
        // The builder is cached, so a later build starts from the values of the previous build.
        return mConfigBuilder;
    }

    void config(ConfigBuilder b) {
        mMin = b.min;
        mMax = b.max;
        mSectionCount = b.sectionCount;
        mSeekBySection = b.seekBySection;
        mAutoAdjust = b.autoAdjustSectionMark;
        mUnit = b.unit == null ? "" : b.unit;
        // setMax runs before setProgress so the value is not clamped against the old range. For
        // example, min 30 and max 60 give ticks 0..30, and progress 45 becomes tick 15.
        setMax(Math.round(mMax - mMin));
        setProgress(b.progress);
        if (b.thumbColor != 0) {
            setThumbTintList(ColorStateList.valueOf(b.thumbColor));
        }
        mPaint.setColor(b.sectionTextColor);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, b.sectionTextSize,
                getResources().getDisplayMetrics()));
        int space = mSectionCount > 0 ? (int) Math.ceil(mPaint.getFontSpacing()) : 0;
        // The old label space is removed before the new one is added, so repeated builds do not
        // stack. Bottom padding 10 with 20 reserved becomes 30, and a rebuild with no sections
        // brings it back to 10.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() - mLabelSpace + space);
        mLabelSpace = space;
        invalidate();
    }

    /** 以 min..max 的数值设置进度 */
    public void setProgress(float progress) {
        // Values are clamped, then rounded to whole ticks. With min 30 and max 60, 70 is stored as
        // tick 30 and 44.6 as tick 15.
        super.setProgress(Math.round(Math.max(mMin, Math.min(mMax, progress)) - mMin));
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Any int progress, including calls from the framework, is read as a value in min..max.
        // Before config runs, min and max are both 0, so it clamps to 0.
        setProgress((float) progress);
    }

    public float getProgressFloat() {
        return mMin + getProgress();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        mListener = listener;
    }

    /** 最近的分段刻度 */
    private float nearestSection(float value) {
        // Needs mSectionCount above zero, which every caller checks. For example, min 0, max 100
        // and 10 sections give step 10, and 37 becomes 40.
        float step = (mMax - mMin) / mSectionCount;
        return mMin + Math.round((value - mMin) / step) * step;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int raw, boolean fromUser) {
        if (fromUser && mSeekBySection && mSectionCount > 0) {
            // super.setProgress re-enters this method with the snapped tick. The flag makes that
            // call report fromUser true, and the return keeps the unsnapped value from being
            // reported.
            int snapped = Math.round(nearestSection(mMin + raw) - mMin);
            if (snapped != raw) {
                mSnapping = true;
                super.setProgress(snapped);   // 再次回调时报告对齐后的值 (仍算用户拖动)
                mSnapping = false;
                return;
            }
        }
        if (mListener != null) {
            mListener.onProgressChanged(this, Math.round(getProgressFloat()), getProgressFloat(), fromUser || mSnapping);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mAutoAdjust && mSectionCount > 0) {
            // With 0..10 and 5 sections (step 2), a release at 7 rounds 3.5 up to 4 and becomes 8.
            // This move also reaches onProgressChanged, with fromUser false.
            super.setProgress(Math.round(nearestSection(getProgressFloat()) - mMin));
        }
        if (mListener != null) {
            float value = getProgressFloat();
            mListener.getProgressOnActionUp(this, Math.round(value), value);
            mListener.getProgressOnFinally(this, Math.round(value), value, true);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Zero label space means no sections, which also keeps the loop below from dividing by
        // zero.
        if (mLabelSpace == 0) {
            return;
        }
        float left = getPaddingLeft();
        float width = getWidth() - left - getPaddingRight();
        float y = getHeight() - mPaint.descent();
        for (int i = 0; i <= mSectionCount; i++) {
            float value = mMin + (mMax - mMin) * i / mSectionCount;
            // Whole values print without decimals; others print with one decimal in the default
            // locale. For example, 0..5 with 2 sections prints 0, 2.5 and 5 plus the unit.
            String text = value == Math.round(value) ? String.valueOf(Math.round(value)) : String.format("%.1f", value);
            if (i == mSectionCount) {
                text += mUnit;
            }
            canvas.drawText(text, left + width * i / mSectionCount, y, mPaint);
        }
    }

    public static class ConfigBuilder {
        private final SignSeekBar bar;
        /**
         * Defaults used when a setter is not called: range 0..100, 10 sections, grey 14 sp labels,
         * no thumb color and no unit.
         */
        float min, max = 100, progress;
        int sectionCount = 10;
        int thumbColor;
        int sectionTextColor = Color.GRAY;
        int sectionTextSize = 14;
        String unit;
        boolean seekBySection, autoAdjustSectionMark;

        ConfigBuilder(SignSeekBar bar) {
            this.bar = bar;
        }

        public ConfigBuilder min(float min) {
            this.min = min;
            return this;
        }

        public ConfigBuilder max(float max) {
            this.max = max;
            return this;
        }

        public ConfigBuilder progress(float progress) {
            this.progress = progress;
            return this;
        }

        public ConfigBuilder sectionCount(int sectionCount) {
            this.sectionCount = sectionCount;
            return this;
        }

        public ConfigBuilder thumbColor(int thumbColor) {
            this.thumbColor = thumbColor;
            return this;
        }

        public ConfigBuilder sectionTextColor(int sectionTextColor) {
            this.sectionTextColor = sectionTextColor;
            return this;
        }

        public ConfigBuilder sectionTextSize(int sp) {
            this.sectionTextSize = sp;
            return this;
        }

        public ConfigBuilder setUnit(String unit) {
            this.unit = unit;
            return this;
        }

        /** 刻度文字总是画在刻度下方 (代码只用到位置 2) */
        public ConfigBuilder sectionTextPosition(int position) {
            // The position argument is ignored.
            return this;
        }

        /** 拖动时只停在分段刻度上 */
        public ConfigBuilder seekBySection() {
            this.seekBySection = true;
            return this;
        }

        /** 松手后对齐到最近的分段刻度 */
        public ConfigBuilder autoAdjustSectionMark() {
            this.autoAdjustSectionMark = true;
            return this;
        }

        public void build() {
            bar.config(this);
        }
    }
}
