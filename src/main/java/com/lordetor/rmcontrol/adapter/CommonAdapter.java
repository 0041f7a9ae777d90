/*
 * Base adapter for ListView rows. The data list and a row layout are given once. Each row comes
 * from ViewHolder.getInstance, and the subclass's setItemData then fills it with the item at that
 * position.
 */
package com.lordetor.rmcontrol.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lordetor.rmcontrol.tools.ViewHolder;

import java.util.List;

/**
 * 通用的列表适配器，子类只填写每一项的数据
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected List<T> mDatas;
    private int mLayoutRes;

    public CommonAdapter(Context context, List<T> mDatas, int mLayoutRes) {
        this.mContext = context;
        this.mDatas = mDatas;
        this.mLayoutRes = mLayoutRes;
    }

    @Override
    public int getCount() {
        // mDatas is the caller's own list, not a copy, so its size is read again on each call.
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so an id does not follow an item that moves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = ViewHolder.getInstance(mContext, convertView, parent, mLayoutRes, position);
        setItemData(viewHolder, getItem(position));
        return viewHolder.getItemView();
    }

    protected abstract void setItemData(ViewHolder viewHolder, T item);
}
