/*
 * Turns touches on a remote-control screen into commands sent through the shared utils helper, and
 * shows lifting-bed readings in its views. initData clears the previous lifting listener, builds
 * the bed views only for the "WFRM" interface, makes the fragment the root's touch listener, then
 * walks the view tree to wire RichButtons, the "LIFT" TextView and the "0235" SignSeekBar. onTouch
 * blocks input until Bluetooth is on and connected, then handles ACTION_DOWN as a special action
 * or a combineData call, and handles the matching ACTION_UP or ACTION_CANCEL. btnView holds the
 * pressed button, so only one press is active at a time.
 */
package com.lordetor.rmcontrol.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.activity.AlarmClockActivity;
import com.lordetor.rmcontrol.activity.RemoteActivity;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.base.BaseFragment;
import com.lordetor.rmcontrol.dialog.FanDialog;
import com.lordetor.rmcontrol.seekbar.SignSeekBar;
import com.lordetor.rmcontrol.tools.LiftingLisenter;
import com.lordetor.rmcontrol.tools.Utils;
import com.lordetor.rmcontrol.view.RichButton;
import com.lordetor.rmcontrol.view.RulerView;

import java.util.HashMap;
import java.util.Map;

/**
 * Describe:遥控器处理界面的fragment
 */
@SuppressLint("ValidFragment")
public class RemoteFragment extends BaseFragment  {

    private static final String TAG = "colin";
    /**
     * Request code passed to requestPermissions for the microphone, so the permission result can
     * be matched to this request.
     */
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;//检测权限用到的
    /**
     * Vertical slack in pixels used by isBtnRelease: the finger may drift this far above or below
     * a button before the press counts as having left it.
     */
    private static final int DISTANCE_Y_CANCEL = 50;
    /**
     * Tag of the last pressed button, passed to combineData; set to tag_none for an untagged
     * button and set by the head/foot selector buttons.
     */
    private String tagFlag;
    private RichButton btn_head,btn_foot;
    /**
     * Press status of the button in the current event, read again on both down and up.
     */
    private int status;
    /**
     * Tag of the button being handled, reused across the down and up branches of onTouch.
     */
    private Object tag;
    /**
     * Head/foot selection passed to combineData: true after head is chosen or found during
     * traversal, false after foot.
     */
    private boolean tagBool = true;
    private Vibrator vibrator;

    private int mTime = 0;

    private TextView mTvUnit, mTvValue;
    private Switch  mSwUnit;
    private ImageView iv1, iv2, iv3, iv4;
    /**
     * Heights measured once after layout; iv2 and iv3 are later resized from these first values,
     * so growth does not build up across ruler moves.
     */
    private float iv1Height, iv2Height, iv3Height, iv4Height;
    /**
     * Total height of the four stacked images, used as the ruler's bottom padding and in the
     * resize arithmetic.
     */
    private float mBottomPadding;
    private float mm;
    private RulerView mRulerView;
    /**
     * Lifting callbacks post their view updates through this main-looper handler.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());//用于切到主线程处理ui
    private SignSeekBar signSeekBar;

    public RemoteFragment() {
    }

    /**
     * Passes context and layout id to BaseFragment; the no-argument constructor above leaves both
     * unset.
     */
    public RemoteFragment(Context context, int layoutId) {
        super(context, layoutId);
    }
    @Override
    public View initView(int layoutId) {
        // Inflates with no parent, so the root's layout params come from BaseFragment's
        // attachment, not from this call.
        return activity.getLayoutInflater().inflate(layoutId, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before any button is pressed, commands carry the tag_none flag.
        tagFlag = context.getString(R.string.tag_none);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
//初始化升降床的组件

    private void initTableView(View viewRemote) {
        // Sends a fixed four-byte command before the bed views are wired.
        utils.sendBytesData(new Byte[]{110,(byte) 0x94,0,0});
        mTvUnit = viewRemote.findViewById(R.id.tvUnit);
        mSwUnit =  viewRemote.findViewById(R.id.swUnit);
        // The switch starts unchecked in centimetres; the listener is attached only afterwards, so
        // this setChecked does not fire it.
        mSwUnit.setChecked(false);
        mSwUnit.setSwitchPadding(15);
        mSwUnit.setSwitchTextAppearance(activity,R.style.sw_false);
        mSwUnit.setText(activity.getString(R.string.f_cm));
        mSwUnit.setTextColor(Color.WHITE);
        mSwUnit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means inches: the unit label, the switch text and its text style all
                // change together.
                if (isChecked) {
                    mTvUnit.setText(activity.getString(R.string.f_inch));
                    mSwUnit.setText(activity.getString(R.string.f_inch));
                    mSwUnit.setSwitchTextAppearance(activity,R.style.sw_true);

                } else {
                    mTvUnit.setText(activity.getString(R.string.f_cm));
                    mSwUnit.setText(activity.getString(R.string.f_cm));
                    mSwUnit.setSwitchTextAppearance(activity,R.style.sw_false);
                }
            }
        });


        mTvValue = viewRemote.findViewById(R.id.tvValue);
        iv1 = viewRemote.findViewById(R.id.iv1);
        iv2 = viewRemote.findViewById(R.id.iv2);
        iv3 = viewRemote.findViewById(R.id.iv3);
        iv4 = viewRemote.findViewById(R.id.iv4);
        mRulerView = viewRemote.findViewById(R.id.rulerView);
        // Starting ruler layout and number range; setRange from the lifting callback can replace
        // the range later.
        mRulerView.setTopPadding(80);
        mRulerView.setNumRange(60, 125);


        mm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, new DisplayMetrics());

        // Heights are read in a posted runnable because getHeight returns 0 before the views have
        // been laid out.
        iv1.post(new Runnable() {
            @Override
            public void run() {
                iv1Height = iv1.getHeight();
                iv2Height = iv2.getHeight();
                iv3Height = iv3.getHeight();
                iv4Height = iv4.getHeight();
                mBottomPadding = iv1Height + iv2Height + iv3Height + iv4Height;

                mRulerView.setBottomPadding(mBottomPadding);
                // Shows the ruler's starting position once the padding is known.
                mTvValue.setText(String.valueOf(mRulerView.getPositionMm()));
            }
        });

        mRulerView.setOnScaleValueChangeListener(new RulerView.OnScaleValueChangeListener() {
            @Override
            public void onScaleValueChangePx(float px) {
                // h1 is the space between the image stack's top and the ruler line, split evenly
                // between iv2 and iv3. Example: ruler height 1000, padding 400, px 500 gives h1 =
                // 100, so iv2 and iv3 each grow by 50; a line below the stack makes h1 negative
                // and shrinks them.
                float h1 = mRulerView.getHeight() - mBottomPadding - px;
                int h2 = Math.round(iv2Height + h1 / 2);
                int h3 = Math.round(iv3Height + h1 / 2);
                ViewGroup.LayoutParams layoutParams = iv2.getLayoutParams();
                layoutParams.height = h2;
                iv2.setLayoutParams(layoutParams);
                layoutParams = iv3.getLayoutParams();
                layoutParams.height = h3;
                iv3.setLayoutParams(layoutParams);
            }

            @Override
            public void onScaleValueChangeMm(int mmValue) {
                // The ruler reports a whole number, shown as plain text.
                mTvValue.setText(mmValue + "");

            }
        });
    }

    @Override
    public void initData() {
        super.initData();
        //清除上次监听
        utils.setLiftingLisenter(null);

        // The "WFRM" comparison ignores case; for any other interface the bed views are not looked
        // up and the unit and range callbacks have no views to update.
        View view = getRootView();
        if(utils.mOriginalInterfaceNo.toUpperCase().equals("WFRM"))
            initTableView(view);
        // The root gets the touch listener too, but onTouch returns false for anything that is not
        // a RichButton.
        view.setOnTouchListener(this);
        //遍历所有控件
        traverseView(view);
    }

    /**
     * Depth-first walk: a view that is a ViewGroup is only descended into, and only the leaves
     * below are wired.
     */
    private void traverseView(View view) {

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View childAt = ((ViewGroup) view).getChildAt(i);
                traverseView(childAt);
            }
        } else if (view instanceof RichButton) {
            // Each RichButton found sends its touches to onTouch.
            view.setOnTouchListener(this);
            if (view.getTag() != null) {
                // findViewById on the button itself returns it only when its id matches; the head
                // button is highlighted as the default selection and tagBool set to match, while
                // the foot button is only remembered.
                if (view.getTag().toString().equals(context.getString(R.string.tag_head))) {
                    btn_head = view.findViewById(R.id.btn_head);
                    btn_head.setBackgroundResource(R.drawable.rec_head_press);
                    tagBool = true;
                } else if (view.getTag().toString().equals(context.getString(R.string.tag_foot))) {
                    btn_foot = view.findViewById(R.id.btn_foot);
                }
            }
            //查看本页面是否有读取定时器的情况 添加集合
            RichButton button = (RichButton) view;
            // Buttons that carry an alarm clock add it to utils.alarmCommandList; the rest stop
            // here.
            if(button.getAlarmClock() == null)
                return;
            if(button.getAlarmClock() != null)
                utils.alarmCommandList.add(button.getAlarmClock());
        }else if(view instanceof TextView){

            // A TextView tagged "LIFT" becomes the height display and turns on the lifting
            // callbacks; being found after initTableView, it replaces the tvValue view.
            if(view.getTag() != null && view.getTag().equals("LIFT")){
                mTvValue = (TextView)view;
                utils.setLiftingLisenter(mLiftingLisenter);
            }
        }else if(view instanceof SignSeekBar){
            // Only the seek bar tagged "0235" is set up; other seek bars are left as inflated.
            String tag = (String)view.getTag();
            if(tag == null || tag.equals("") || !tag.equals("0235"))
                return;
            SignSeekBar signSeekBar = (SignSeekBar)view;
            // Restores the last timer position saved below under "FAN_HOUR"/"TIME"; an empty or
            // missing value starts at 0, and a non-numeric one makes parseFloat throw.
            String savedTime = Utils.readStringFromLocate("FAN_HOUR",null,"TIME");
            float progress = 0;
            if(!TextUtils.isEmpty(savedTime)){
                progress = Float.parseFloat(savedTime);
            } else {
                progress = 0;
            }
            // Timer range 0 to 5 with three sections, starting from the restored progress.
            signSeekBar.getConfigBuilder()
                    .min(0).max(5)
                    .progress(progress)
                    .sectionCount(3)
                    .sectionTextSize(12)
                    .autoAdjustSectionMark()
                    .sectionTextPosition(2)
                    .build();
            signSeekBar.setOnProgressChangedListener(new SignSeekBar.OnProgressChangedListener() {
                @Override
                public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {

                }

                @Override
                public void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat) {

                }

                @Override
                public void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {
                    // Progress 0, 2, 3 and 5 are mapped to command codes read as hex from string
                    // resources; any other value, such as 1 or 4, is sent as the byte itself, so
                    // progress 4 ends the command with 4.
                    int hex ;
                    switch (progress){
                        case 0:
                            hex = Utils.hexToInt(getString(R.string.com_msg_off3));
                            break;
                        case 2:
                            hex = Utils.hexToInt(getString(R.string.com_msg_10min));
                            break;
                        case 3:
                            hex = Utils.hexToInt(getString(R.string.com_msg_20min));
                            break;
                        case 5:
                            hex = Utils.hexToInt(getString(R.string.com_msg_30min));

                            break;
                         default:
                             //其他进度值直接作为命令发送
                             hex = progress;
                             break;
                    }
                    // The chosen code fills the last of four bytes; the cast keeps only its low
                    // eight bits.
                    utils.sendBytesData(new Byte[]{110,1,0,(byte)hex});
                    Map<String, String> mapValue = new HashMap<String, String>();
                    // progressFloat is stored as text so the restore above can parse it back.
                    mapValue.put("TIME", progressFloat+"");
                    Utils.saveStringToLocate("FAN_HOUR", mapValue);
                }
            });
        }
    }

    /*
     * 检测按钮是否被抬起
     * */
    private boolean isBtnRelease(RichButton v, int x, int y) {
        // A missing button never counts as released.
        if (v == null) {
            return false;
        }

        // Any horizontal exit counts, with no slack.
        if (x < 0 || x > v.getWidth()) {
            return true;
        }
        //检测手指是否已经拖出规定的矩形高度
        if (y < -DISTANCE_Y_CANCEL || y > v.getHeight() + DISTANCE_Y_CANCEL) {
            // Example: for a 100-pixel-tall button, y = 140 is still inside, while y = 151 or y =
            // -51 counts as released.
            return true;
        }
        return false;
    }
//处理了一堆命令发送跳转过去的操作
    @SuppressLint("MissingPermission")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With Bluetooth off, the user is prompted once per gesture on ACTION_DOWN, and returning
        // true consumes every event so nothing is sent.
        if(!utils.getBluetoothStatus()){
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                ((BaseActivity)context).checkBluetoothStatus();
            }
            return true;
        }
        // While disconnected, a RichButton press only starts reconnection: nothing happens while
        // the loading dialog shows, and a reconnect runs on a background thread only when no
        // dialog exists yet.
        if (v instanceof RichButton && (!utils.isConnected || Utils.bleGatt == null)) {
            //断开后才重新连接
            if(utils.loadingDialog != null && utils.loadingDialog.isShow()){
                //正在连接中，只产生一次对话框
                return false;
            }
            if(utils.loadingDialog == null){
                utils.showLoading(activity,getActivity().getString(R.string.m_reconnecting));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        utils.reconnection(getActivity());
                    }
                }).start();
            }
            return false;
        }
        if (v instanceof RichButton)
        {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //如果按键没有抬起，防止多次按下
                    if (btnView != null) {
                        return false;
                    }
                    RichButton button = (RichButton)v;
                    status = button.getPressStatus();
                    // -1 means the button has no special press action and goes straight to tag
                    // handling.
                    if(status != -1) {
                        // Voice button: with microphone permission it starts the "menu" search and
                        // vibrates once for 100 ms (-1 means no repeat); without permission it
                        // asks for it and then falls through to the tag handling and combineData
                        // below.
                        if(status == Integer.parseInt(context.getString(R.string.press_voice))) {
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                                    == PackageManager.PERMISSION_GRANTED) {
                                ((RemoteActivity) activity).switchSearch("menu",1);
                                vibrator.vibrate(new long[]{0,100},-1);
                                // Kept so that this button's ACTION_UP below stops the search.
                                btnView = v;
                                return false;
                            }else {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_RECORD_AUDIO);
                            }
                        }
                        else if(status == Integer.parseInt(context.getString(R.string.press_alarm))){

                            // The alarm button only opens the alarm screen; btnView stays null, so
                            // its release is ignored.
                            startActivity(new Intent(activity, AlarmClockActivity.class));
                            return false;
                        } else if(status == Integer.parseInt(context.getString(R.string.press_fan))){
                            // The fan button opens the dialog matching its head or foot tag; other
                            // tags open nothing.
                            String tag = (String)v.getTag();
                            if(tag != null) {
                                if (tag.equals(context.getString(R.string.head_fan))) {
                                    FanDialog.show(getActivity(),context.getString(R.string.head_fan));
                                } else if (tag.equals(context.getString(R.string.foot_fan))) {
                                    FanDialog.show(getActivity(), context.getString(R.string.foot_fan));
                                }
                            }
                            return false;
                        }
                    }

                    /** 特殊tag值处理 */
                    tag = v.getTag();
                    // The listed tags make utils switch fragments, and returning true ends the
                    // gesture without sending a command.
                    if (tag != null && tag.toString() != null) {
                        if(tag.toString().equals("b8tt")||tag.toString().equals("b9tt")|| tag.toString().equals("b8tt")
                                ||tag.toString().equals("zri0")||tag.toString().equals("i4rm")|| tag.toString().equals("i5rm")
                                ||tag.toString().equals("zr00")||tag.toString().equals("zr01")) {
                            utils.setFragment(activity, tag.toString());
                            return true;
                        } else if (tag.toString().equals(context.getString(R.string.tag_head))) {
                            // Head and foot buttons change the selection, highlighting only when
                            // both were found during traversal, and return without setting
                            // btnView, so no command is sent for them.
                            tagFlag = context.getString(R.string.tag_head);
                            if (btn_head != null && btn_foot != null) {
                                btn_head.setBackgroundResource(R.drawable.rec_head_press);
                                btn_foot.setBackgroundResource(R.drawable.rec_foot_normal);
                                tagBool = true;
                            }
                            return true;
                        } else if (tag.toString().equals(context.getString(R.string.tag_foot))) {
                            tagFlag = context.getString(R.string.tag_foot);
                            if (btn_head != null && btn_foot != null) {
                                btn_head.setBackgroundResource(R.drawable.rec_head_normal);
                                btn_foot.setBackgroundResource(R.drawable.rec_foot_press);
                                tagBool = false;
                            }
                            return true;
                        } else {
                            // Any other tag is passed on to combineData as the flag.
                            tagFlag = tag.toString();
                        }
                    } else {
                        tagFlag = context.getString(R.string.tag_none);
                    }


                    if (v instanceof RichButton) {
                        // btnView is set before combineData so the matching ACTION_UP is accepted
                        // below.
                        btnView = v;
                        utils.combineData(((Activity) context),event,button,button.getPressStatus(),tagFlag,tagBool);
                    }



                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:     // a cancelled press is released the same way

                    // Release events from any view other than the one that went down are ignored.
                    if(btnView != v)
                        return false;
                    if (v instanceof RichButton) {
                        RichButton button1 = (RichButton)v;
                        status = button1.getPressStatus();
                        if(status != -1) {
                            // Releasing the voice button with permission switches back to the
                            // "wakeup" search and frees btnView without sending a command.
                            if(status == Integer.parseInt(context.getString(R.string.press_voice))) {
                                if(ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    ((RemoteActivity) activity).switchSearch("wakeup",2);
                                    btnView = null;
                                    return false;
                                }
                            }
                        }
                        tag = button1.getTag();
                        /** 特殊tag值处理 */
                        if(tag != null && tag.toString() != null) {
                            // Head and foot selectors send nothing on release either.
                            if (tag.toString().equals(context.getString(R.string.tag_head))) {
                                return true;
                            } else if (tag.toString().equals(context.getString(R.string.tag_foot))) {
                                return true;
                            }
                        }

                        // btnView is freed before the comMode check, so the early return below
                        // still frees the button for the next press.
                        btnView = null;
                        // For a continuous-press button, nothing is sent on release when
                        // getComMode returns -1.
                        if (button1.getPressStatus() == Integer.valueOf(getString(R.string.press_continue))) {
                            if(utils.getComMode() == -1)
                                return false;
                        }
                        utils.combineData(((Activity) context),event,button1,button1.getPressStatus(),tagFlag,tagBool);

                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    if ( v instanceof RichButton){
                        // Dragging beyond the button's bounds plus slack calls changeStatus on
                        // each move event, but the press stays active until release.
                        if (isBtnRelease((RichButton)v, (int) event.getX(), (int) event.getY())) {
                            changeStatus();
                        }
                    }
                    break;
            }
        } else {
            return false;
        }
        return false;
    }
    /**
     * Only comMode 1 is changed, to 0; every other value is left as it is.
     */
    private void changeStatus() {
        int comMode = utils.getComMode();
        if (comMode == 1) {
            utils.setComMode(0);
        }
    }

    /**
     * 升降床蓝牙返回的回调
     */
    private LiftingLisenter mLiftingLisenter = new LiftingLisenter() {

        @Override
        public void setUnit(String unit) {
            // Requires initTableView to have run, since mTvUnit, mSwUnit and mRulerView are only
            // set there.
            // Like setHeight, the callback may arrive off the main thread, so the views are set there.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mTvUnit.setText(unit);
                    mSwUnit.setText(unit);
                    // The switch is set to the reported unit; onCheckedChanged rewrites both texts
                    // only when that changes its state.
                    mSwUnit.setChecked(unit.equals(activity.getString(R.string.f_inch)));
                }
            });
        }

        @Override
        public void setRange(int left,int right) {
            // Unlike the other callbacks, the range is applied on the calling thread, and
            // mRulerView is only assigned in initTableView.
            mRulerView.setNumRange(left,right);
        }

        @Override
        public void setHeight(String code) {
            // Only mTvValue is checked, yet the posted runnable also uses mRulerView; a code that
            // is not an integer makes parseInt throw on the main thread.
            if (mTvValue != null){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRulerView.setlinePosition(Integer.parseInt(code));
                        mTvValue.setText(code);
                    }
                });
            }

        }
    };
}
