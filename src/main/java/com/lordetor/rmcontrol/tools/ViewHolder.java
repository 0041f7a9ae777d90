/*
 * Holds an inflated list row and caches its child views by id for adapter-style reuse. getInstance
 * either inflates a new row, whose root view carries the holder as its tag, or recovers the holder
 * from a recycled row's tag and updates its position. The setters look up children through
 * getView, skip ids that resolve to nothing, and return the holder so calls can be chained.
 */
package com.lordetor.rmcontrol.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;

public class ViewHolder {

    private int mPosition;
    private View mItemView;
    private SparseArray<View> mItemViews;

    public ViewHolder(Context context, ViewGroup viewGroup, int layoutId, int position) {
        this.mPosition = position;
        mItemViews = new SparseArray<>();
        // Inflated with attachToRoot false so the parent's layout params are applied while the
        // caller decides where the row is added.
        mItemView = LayoutInflater.from(context).inflate(layoutId, viewGroup, false);
        // setting ViewHolder to it's view
        mItemView.setTag(this);
    }

    public static ViewHolder getInstance(Context context, View view, ViewGroup viewGroup, int layoutId, int position) {
        if (view == null) {
            return new ViewHolder(context, viewGroup, layoutId, position);
        }
        // A recycled view must have been created by this class, since its tag is cast to
        // ViewHolder; position is refreshed because the same holder now serves another row.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.mPosition = position;
        return viewHolder;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        // fetching View
        View view = mItemViews.get(viewId);

        // The first lookup of an id searches the row's view tree; later lookups of a found view
        // come from the SparseArray.
        if (view == null) {
            view = mItemView.findViewById(viewId);
            // put view in SparseArray
            mItemViews.put(viewId, view);
        }

        // Unchecked cast: the type the caller assigns to must match the actual view, or a
        // ClassCastException occurs at the call site.
        return (T) view;
    }

    public View getItemView() {
        return mItemView;
    }

    public void setVisible(int viewId, int visibility) {
        View view = getView(viewId);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public ViewHolder setTextView(int viewId, String text) {
        TextView view = getView(viewId);
        if (view != null) {
            view.setText(text);
        }
        return this;
    }

    /**
     * Sets the tag on the child view, not on the row root, whose tag holds this holder.
     */
    public ViewHolder setTag(int viewId, String name) {
        View view = getView(viewId);
        if (view != null) {
            view.setTag(name);
        }
        return this;
    }

    public ViewHolder setImageView(int viewId, int resource) {
        ImageView view = getView(viewId);
        if (view != null) {
            view.setImageResource(resource);
        }
        return this;
    }

    public ViewHolder setCheckBox(int viewId, boolean isChecked) {
        CheckBox view = getView(viewId);
        if (view != null) {
            view.setChecked(isChecked);
        }
        return this;
    }

    public ViewHolder setImageBitmap(int viewId, Bitmap bitmap) {
        ImageView view = getView(viewId);
        if (view != null) {
            view.setImageBitmap(bitmap);
        }
        return this;
    }

    public ViewHolder setImageUri(int viewId, String uri) {
        ImageView view = getView(viewId);
        return this;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setBackground(int viewId, @ColorInt int color) {
        View view = getView(viewId);
        if (view != null) {
            view.setBackgroundColor(color);
        }
    }
}
