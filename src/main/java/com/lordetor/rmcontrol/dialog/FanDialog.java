/*
 * Builds a one-off dialog with four level buttons for the head or foot fan. Each tap sends a
 * four-byte command through Utils and closes the dialog.
 */
package com.lordetor.rmcontrol.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.tools.Utils;

/**
 * 风扇档位：关、1、2、3，发送 6E 0E 位置(00头部/01脚部) 档位
 */
public class FanDialog {

    private static final int[] LEVEL_IDS = {R.id.btn_fan_off, R.id.btn_fan_1, R.id.btn_fan_2, R.id.btn_fan_3};

    /**
     * @param side head_fan 或 foot_fan
     */
    public static void show(Activity activity, String side) {
        final Utils utils = Utils.getUtils(activity);
        // Any side string other than the head fan string is treated as the foot fan.
        final boolean isHead = side.equals(activity.getString(R.string.head_fan));
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_fan);
        ((TextView) dialog.findViewById(R.id.tv_fan_title)).setText(isHead ? R.string.rm_head_fan : R.string.rm_foot_fan);
        for (int i = 0; i < LEVEL_IDS.length; i++) {
            // The level byte is the button's index in LEVEL_IDS, so btn_fan_2 on the head side
            // sends 6E 0E 00 02.
            final byte level = (byte) i;
            dialog.findViewById(LEVEL_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    utils.sendBytesData(new Byte[]{0x6E, 0x0E, (byte) (isHead ? 0 : 1), level});
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }
}
