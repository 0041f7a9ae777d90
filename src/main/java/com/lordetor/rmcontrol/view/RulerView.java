/*
 * Draws a vertical ruler on a SurfaceView, with tick numbers rising from the bottom and a
 * horizontal indicator line the user drags. draw renders ticks from the start number upward,
 * records each tick's y position in mScaleMap along with the last tick drawn, then paints the
 * indicator. Touch handling moves the indicator between the drawn ticks, reports raw pixel
 * positions while dragging, and snaps to the nearest tick on release, with getScreenPos turning a
 * y coordinate into a tick from the stored map. The first draw runs when the surface is created;
 * the range and padding setters redraw immediately.
 */
package com.lordetor.rmcontrol.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

public class RulerView extends SurfaceView implements SurfaceHolder.Callback {

    private final static String TAG = "colin";
    private int mWidth;
    private int mHeight;
    @ColorInt  //int 类型颜色
    private int mBackgroundColor;

    private Paint mScalePaint;//刻度画笔
    private Paint mNumPaint;//刻度数字画笔
    private Paint mLinePaint;//指示线画笔

    private SurfaceHolder mSurfaceHolder;
    private int SCREEN_W;//屏幕宽度 px
    private int SCREEN_H;//屏幕高度 px
    private float mFontSize;//刻度数字大小
    private float mRulerWidth;//刻度宽度
    private float mRulerScale;
    private float mOneDip;//1dp
    /**
     * The indicator cannot be dragged above this y.
     */
    private float mLastY;        //最大值坐标

    private float mTouchOffset; //指示线触控有效距离
    private float mLineY = 0; // /滑块的位置
    private float mStartY;//按下的位置
    private float mUnitMM;//刻度间距 px
    private float mTopPadding;//顶部留白
    private float mBottomPadding;//底部留白
    private int mStartNum = -1;//起始的数字

    private int mEndNum = -1;//最大的数字

    /**
     * Number of the topmost tick actually drawn; it is less than mEndNum when the view is too
     * short, and getEndNum returns it.
     */
    private int mLastNum = -1;
    /**
     * Set by any touch or by setlinePosition; until then each draw resets the indicator to the
     * bottom.
     */
    private boolean misDraw = false;//停止时后是否绘制

    /**
     * One instance reused by every getScreenPos call, so a returned result changes on the next
     * call.
     */
    private ScreenPos mScreenPos;
    private float mLineOffset; //指示线距离
    private boolean mLineScrollable;  //指示线是否可以移动
    /**
     * Tick number to y position, in draw order from the bottom tick upward; cleared and refilled
     * on each draw.
     */
    private Map<Integer, Float> mScaleMap;   //坐标存储

    /**
     * Px receives a y coordinate in pixels and Mm a tick number.
     */
    public interface OnScaleValueChangeListener {
        void onScaleValueChangePx(float value);

        void onScaleValueChangeMm(int value);
    }

    private OnScaleValueChangeListener mOnScaleValueChangeListener;


    public RulerView(Context context) {
        super(context);
        init(context);
    }

    public RulerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RulerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);

        mScreenPos = new ScreenPos();
        mScaleMap = new LinkedHashMap<>();

        this.mBackgroundColor = 0xFF36B19A;
        // Start is set to 0 while the end stays -1, so the first draw derives the end from the
        // view height.
        mStartNum = 0;

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        //mm转px
        mUnitMM = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, dm);
        mUnitMM = (float) ((mUnitMM) / 1.6);
        mRulerWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, dm);

        //dp转px
        mFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, dm);

        mOneDip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
        //设置指示线触控有效距离
        mTouchOffset = 50 * mOneDip;
        //顶部和底部留出距离
        mTopPadding = 10 * mOneDip;
        mBottomPadding = mTopPadding;

        SCREEN_W = dm.widthPixels;
        SCREEN_H = dm.heightPixels;

        mScalePaint = new Paint();
        mScalePaint.setColor(Color.WHITE);
        mScalePaint.setStrokeWidth(mOneDip);

        mLinePaint = new Paint();
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStrokeWidth(mOneDip * 2);

        mNumPaint = new Paint();
        mNumPaint.setTextSize(mFontSize);
        mNumPaint.setColor(Color.WHITE);
        mNumPaint.setAntiAlias(true);
    }

    //绘制
    private synchronized void draw() {
        Canvas canvas = null;
        try {
            canvas = mSurfaceHolder.lockCanvas();
            //填背景色
            canvas.drawColor(mBackgroundColor);
            //标尺宽和高
            mWidth = getMeasuredWidth();
            mHeight = getMeasuredHeight();
            if (mStartNum == -1) {
                mStartNum = 0;
            }

            // With no explicit end, enough ticks to fill the height are planned: a 500 px view
            // with 10 px spacing gives start + 50.
            if (mEndNum == -1) {
                mEndNum = mStartNum + (int) (mHeight / mUnitMM);
            }

            // Ticks start at the bottom padding line and move up one spacing per number.
            float y = mHeight - mBottomPadding;
            // Only the ticks of this draw stay, so a new range or padding leaves no stale entries.
            mScaleMap.clear();
            for (int i = mStartNum; i <= mEndNum; i++) {
                //保存刻度坐标值
                mScaleMap.put(i, y);
                mRulerScale = 0.5f;
                // Long labelled ticks fall on numbers that are both multiples of 5 and even, that
                // is multiples of 10: 20 gets a label, while 15 and 12 get half-length ticks.
                if ((i % 5 == 0) && (i & 1) == 0) {
                    mRulerScale = 1f; //粗刻度
                    //绘制刻度数字
                    String num = String.valueOf(i);
                    Rect textBounds = new Rect();
                    mNumPaint.getTextBounds(num, 0, num.length(), textBounds);
                    canvas.drawText(num, mRulerWidth + mFontSize / 2, y + textBounds.height() / 2, mNumPaint);
                }

                RectF rufRect = new RectF();
                rufRect.left = 0;
                rufRect.right = mRulerWidth * mRulerScale;
                rufRect.top = y - 1;
                rufRect.bottom = y + 1;
                canvas.drawRect(rufRect, mScalePaint);

                // y for the next number, computed from the start rather than accumulated.
                y = mHeight - mBottomPadding - (i - mStartNum + 1) * mUnitMM;
                //判断绘制刻度到底部时距离是小于顶部向下的留白，是的话停止绘制，防止越界
                mLastNum = i;
                if (y < mTopPadding) break;
            }

            //保存最大数值的坐标值
            mLastY = y + mUnitMM;

            //未触摸或设置过位置时，指示线置于底部
            if (!misDraw)
                mLineY = mHeight - mBottomPadding;

            //绘制指示线
            canvas.drawLine(mRulerWidth + mFontSize * 3, mLineY, mWidth, mLineY, mLinePaint);

        } catch (Exception e) {

        } finally {
            // Posts only when lockCanvas returned a canvas; it returns null while no surface is
            // available.
            if (canvas != null)
                mSurfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Any touch marks the indicator as placed, so later draws keep mLineY instead of resetting
        // it to the bottom.
        misDraw = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onActionDown(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_MOVE: //滑动
                onActionMove(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP: //抬起
            case MotionEvent.ACTION_CANCEL://取消
                onActionUp(event.getX(), event.getY());
                break;

        }
        // Returning true keeps delivering the rest of the gesture, including move and up events.
        return true;
    }

    private void onActionDown(float x, float y) {
        //判断点击位置是不是在指示线的可操作的距离上，是则记录下来，不是不改变指示线的位置
        mLineOffset = Math.abs(y - mLineY);

        // Dragging is enabled only when the press lands within mTouchOffset, 50 dp, of the
        // indicator.
        if (mLineOffset <= mTouchOffset) {
            mStartY = y;
            mLineScrollable = true;
        }
    }

    private void onActionMove(float x, float y) {
        //判断记录点击的位置，滑动的时候更新记录的位置
        if (mLineScrollable) {
            //设置指示线滑动的位置将它绘制到滑动的方向上去
            mLineY += (y - mStartY);
            // Screen y grows downward, so the bottom padding line is the lowest allowed position
            // and mLastY, the topmost tick, the highest.
            if (mLineY > mHeight - mBottomPadding)
                mLineY = mHeight - mBottomPadding;
            else if (mLineY < mLastY)
                mLineY = mLastY;
            // While dragging, the pixel value is the raw indicator position, not snapped, whereas
            // the number is that of the nearest tick.
            if (mOnScaleValueChangeListener != null) {
                ScreenPos screenPos = getScreenPos(mLineY);
                mOnScaleValueChangeListener.onScaleValueChangePx(mLineY);  //精确滑动位置的距离
                mOnScaleValueChangeListener.onScaleValueChangeMm(screenPos.num);
            }
            //记录点击位置
            mStartY = y;
            draw();
        }
    }

    private void onActionUp(float x, float y) {
        //结束滑动，将指示线对齐到最近的刻度并绘制
        mLineScrollable = false;
        // -1 marks no drag in progress; a later press near the line sets it again.
        mStartY = -1;

        //获取刻度值
        ScreenPos screenPos = getScreenPos(mLineY);
        if (mOnScaleValueChangeListener != null) {
            mOnScaleValueChangeListener.onScaleValueChangePx(screenPos.coord);  //精确数值
            mOnScaleValueChangeListener.onScaleValueChangeMm(screenPos.num);
        }

        // The indicator jumps to the snapped tick, so the final draw shows it exactly on a tick.
        mLineY = screenPos.coord; //指定位置
        draw();

    }

    public int getStartNum() {
        return mStartNum;
    }

    /**
     * Returns the last tick drawn, not the requested end, so it is smaller when the ruler ran out
     * of height.
     */
    public int getEndNum() {
        return mLastNum;
    }

    @Override
    public void setBackgroundColor(@ColorInt int color) {
        this.mBackgroundColor = color;
    }

    public void setRulerColor(@ColorInt int color) {
        mScalePaint.setColor(color);
        mNumPaint.setColor(color);
    }

    public void setLineColor(@ColorInt int color) {
        mLinePaint.setColor(color);
    }

    /**
     * Returns -1 for numbers outside start through last drawn, or before the first draw has filled
     * the map.
     */
    public synchronized float getCoordPx(int num) {
        //判断传进来的num是否在最大数值和最小数值的区间里，不在的话则直接返回-1,在的话再判断是现在数值列表中哪一个，再返回那个刻度的值
        if (num >= mStartNum && num <= mLastNum) {
            for (Map.Entry<Integer, Float> item : mScaleMap.entrySet()) {
                if (item.getKey() == num)
                    return item.getValue();
            }
        }
        return -1;
    }

    class ScreenPos {
        public int num;
        public float coord;
    }

    /**
     * Walks ticks from the bottom up; each tick at or below the line's y keeps becoming the
     * candidate. At the first tick above the line, that tick wins only if the line is within half
     * a spacing below it, else the previous candidate stays. With 10 px spacing and ticks 0 at
     * 500, 1 at 490, 2 at 480: y 487 gives midpoint 485 and stays on 1; y 484 picks 2. An empty
     * map leaves -1 for both fields.
     */
    public synchronized ScreenPos getScreenPos(float y) {
        //获取数值
        mScreenPos.num = -1;
        mScreenPos.coord = -1;
        for (Map.Entry<Integer, Float> item : mScaleMap.entrySet()) {
            if (mScreenPos.num == -1 && mScreenPos.coord == -1) {
                mScreenPos.num = item.getKey();
                mScreenPos.coord = item.getValue();
            }
            if (y > item.getValue()) {
                //判断指示线的位置是否在两个相邻的刻度线中间，是的话返回上一个刻度，不是的话则返回下一个刻度
                float midY = (item.getValue() + item.getValue() + mUnitMM) / 2;
                if (y <= midY) {
                    mScreenPos.num = item.getKey();
                    mScreenPos.coord = item.getValue();
                }
                break;
            } else {
                if (mScreenPos.num == -1) {
                    mScreenPos.num = item.getKey();
                    mScreenPos.coord = mLastNum;
                } else {
                    mScreenPos.num = item.getKey();
                    mScreenPos.coord = item.getValue();
                }
            }
        }
        return mScreenPos;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Drawing runs on a new thread; draw is also called from the UI thread on touch, so draw
        // and the readers of the scale map take the view's lock.
        new Thread() {
            @Override
            public void run() {
                draw();
            }
        }.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void setNumRange(int start,int end){
        // A range whose end is not greater than its start is ignored, keeping the old range.
        if (end-start<= 0){
            return;
        }
        mStartNum = start;
        mEndNum = end;
        // A surface is not redrawn by invalidate, so the new range is drawn here.
        draw();
    }

    /**
     * Number of the tick nearest the indicator, using the same snapping as on release.
     */
    public int getPositionMm() {
        return getScreenPos(mLineY).num;
    }

    public float getPositionPx() {
        return getScreenPos(mLineY).coord;
    }

    //设置指示线指向某个数值
    public void setlinePosition(int num) {
        misDraw = true;
        // Only numbers with a tick in the last draw can be targeted; for others getCoordPx returns
        // -1 and the indicator does not move.
        float coord = getCoordPx(num);
        if (coord != -1) {
            mLineY = coord;
            draw();
            //获取指示线所在的刻度值
            ScreenPos screenPos = getScreenPos(mLineY);
            if (mOnScaleValueChangeListener != null) {
                mOnScaleValueChangeListener.onScaleValueChangePx(screenPos.coord);  //精确滑动位置的距离
                mOnScaleValueChangeListener.onScaleValueChangeMm(screenPos.num);
            }
        }
    }

    /**
     * Padding is in pixels; redrawing at once moves the topmost tick and so updates mLastY and
     * mLastNum.
     */
    public void setTopPadding(int paddingTop) {
        mTopPadding = paddingTop;
        draw();
    }

    public void setBottomPadding(float paddingBottom) {
        mBottomPadding = paddingBottom;
        draw();
    }

    public void setOnScaleValueChangeListener(OnScaleValueChangeListener listener) {
        this.mOnScaleValueChangeListener = listener;
    }
}
