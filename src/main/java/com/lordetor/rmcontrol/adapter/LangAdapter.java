/*
 * Shows a list of languages with a check icon on the selected one and lets a tap move the
 * selection. setItemData stores each language code as the tag of the row's name view. The shared
 * click listener reads that tag back, flags the matching bean, clears all others and redraws.
 * getLangCode returns the code of the first flagged bean, or null if none is flagged.
 */
package com.lordetor.rmcontrol.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.bean.LangBean;
import com.lordetor.rmcontrol.tools.ViewHolder;

import java.util.List;

public class LangAdapter extends CommonAdapter<LangBean> {
	
	private static final String TAG = "colin";
	private String code;
	public LangAdapter(Context context, List<LangBean> mDatas, int mLayoutRes) {
		super(context, mDatas, mLayoutRes);
	}
	
	// Marks the clicked language as the only selected one
	private OnClickListener mOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag was set to the bean's code in setItemData; a null or empty tag leaves the
			// selection as it is.
			String code = (String) v.findViewById(R.id.tvName).getTag();
			if(!TextUtils.isEmpty(code)){
				for (int i = 0; i < mDatas.size(); i++) {
					LangBean bean = mDatas.get(i);
					if (code.equals(bean.getmCode())) {
						bean.setSelected(true);
					}else{
						bean.setSelected(false);
					}
				}
				// Redraws the rows so the check icon follows the new selection.
				notifyDataSetChanged();
			}
		}
	};
	
	
	public String getLangCode(){
		for (int i = 0; i < mDatas.size(); i++) {
			LangBean bean = mDatas.get(i);
			if (bean.getSelected()) {
				return bean.getmCode();
			}
		}
		return null;
	}

	@Override
	protected void setItemData(ViewHolder viewHolder, LangBean langBean) {
		viewHolder.setTextView(R.id.tvName, langBean.getmName());
		viewHolder.setTag(R.id.tvName, langBean.getmCode());
		TextView tv = viewHolder.getView(R.id.tvName);
		tv.setTextColor(Color.BLACK);
		if(langBean.getSelected()){
			viewHolder.setImageView(R.id.ivCode, R.drawable.ic_check);
		}else{
			viewHolder.setImageView(R.id.ivCode, 0);
		}
		viewHolder.getItemView().setOnClickListener(mOnClickListener);
	}

}
