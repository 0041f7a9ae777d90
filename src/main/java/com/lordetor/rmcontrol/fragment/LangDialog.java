/*
 * Lists the languages from LangUtils.getLangMap in a ListView and marks the saved one. On OK it
 * stores the code chosen in LangAdapter and recreates the activity, so its context is rebuilt with
 * that language.
 */
package com.lordetor.rmcontrol.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.adapter.LangAdapter;
import com.lordetor.rmcontrol.base.bean.LangBean;
import com.lordetor.rmcontrol.tools.LangUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选择语言：列出支持的语言，已保存的语言选中，确定后保存并重建界面
 */
public class LangDialog {

    public static void show(final Activity activity) {
        String lang = LangUtils.getLang(activity);
        List<LangBean> list = new ArrayList<>();
        // The map key is the display name and the value is the language code; rows follow the
        // map's iteration order.
        for (Map.Entry<String, String> entry : LangUtils.getLangMap().entrySet()) {
            // Rows are selected by comparing codes, so no row is selected if the saved code is not
            // in the map.
            list.add(new LangBean(entry.getKey(), entry.getValue(), entry.getValue().equals(lang)));
        }
        final LangAdapter adapter = new LangAdapter(activity, list, R.layout.item_lang);
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.menu_lang)
                .setView(listView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = adapter.getLangCode();
                        // 没有选中任何语言时不改变
                        if (code != null) {
                            LangUtils.onChangeLanguage(activity, code);
                            // recreate rebuilds the screen and calls attachBaseContext again; in
                            // BaseActivity that applies the new language.
                            activity.recreate();
                        }
                    }
                })
                .show();
    }
}
