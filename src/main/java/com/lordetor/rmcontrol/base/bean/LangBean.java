/*
 * One row of the language list: a display name, a language code, and a selected flag, which is the
 * only field that can change after construction.
 */
package com.lordetor.rmcontrol.base.bean;

/**
 * 语言列表的一项：显示名称、语言代码、是否选中
 */
public class LangBean {
    private String mName;
    private String mCode;
    private boolean selected;

    public LangBean(String mName, String mCode, boolean selected) {
        this.mName = mName;
        this.mCode = mCode;
        this.selected = selected;
    }

    public String getmName() {
        return mName;
    }

    public String getmCode() {
        return mCode;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
