/*
 * Shows the stored service number in an edit field. When OK is pressed it saves the trimmed text
 * through Utils, and it refuses an empty value.
 */
package com.lordetor.rmcontrol.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.tools.Utils;

/**
 * 编辑并保存客服电话号码
 */
public class PhoneDialog {

    public static void show(final Activity activity) {
        View view = View.inflate(activity, R.layout.dialog_phone, null);
        final EditText etPhone = view.findViewById(R.id.et_phone);
        etPhone.setText(Utils.readPhoneNumber());
        // The OK button gets a null listener here and its own listener below, which replaces the
        // default that closes the dialog on any press. show() runs inside the chain because
        // getButton returns buttons only once the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.menu_phone)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        // 自己处理确定键，号码为空时对话框不关闭
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = etPhone.getText().toString().trim();
                // Text made only of spaces trims to empty and is refused too; the dialog stays
                // open.
                if (number.isEmpty()) {
                    Utils.showToast(activity, activity.getString(R.string.menu_phone_empty));
                    return;
                }
                Utils.savePhoneNumber(number);
                Utils.showToast(activity, activity.getString(R.string.m_save_success));
                dialog.dismiss();
            }
        });
    }
}
