/*
 * Builds the popup from popup_more and sends the clicks of its five menu entries to one listener,
 * which tells them apart by view id.
 */
package com.lordetor.rmcontrol.popupwindow;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lordetor.rmcontrol.R;

/**
 * 主界面右上角的更多菜单，每一项的点击交给传入的监听
 */
public class MorePopupWindow extends PopupWindow {

    public MorePopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.popup_more, null);
        int[] ids = {R.id.tv_mesh, R.id.tv_phone, R.id.tv_version, R.id.tv_guide, R.id.tv_lang};
        for (int id : ids) {
            view.findViewById(id).setOnClickListener(itemsOnClick);
        }
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 点击外部关闭
        setFocusable(true);
        // Together with the background drawable below, focus and outside touch let Back or a tap
        // elsewhere close the popup.
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }
}
