/*
 * Dialog with camera, album and cancel buttons; a subclass receives the choice through confirm.
 */
package com.lordetor.rmcontrol.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.lordetor.rmcontrol.R;

/**
 * 选择图片来源：拍照或相册。选择后回调 confirm("camera") / confirm("album")，取消则什么也不做。
 */
public abstract class CameraPhotoDialog extends Dialog implements View.OnClickListener {

    public CameraPhotoDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_camera_photo);
        findViewById(R.id.btn_camera).setOnClickListener(this);
        findViewById(R.id.btn_album).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The dialog is dismissed before confirm runs. The cancel button matches no case, so it
        // only dismisses.
        dismiss();
        switch (view.getId()) {
            case R.id.btn_camera:   // 拍照
                confirm("camera");
                break;
            case R.id.btn_album:    // 相册
                confirm("album");
                break;
        }
    }

    protected abstract void confirm(String type);
}
