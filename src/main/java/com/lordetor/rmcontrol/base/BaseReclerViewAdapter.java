/*
 * Binds a list of BleDevice rows to a RecyclerView and keeps that list filled from scan results;
 * subclasses supply the row layout and the per-position accessors. addDevice adds each new
 * BluetoothDevice once, with icon, group and name read from storage or the advertisement, then
 * re-sorts by signal strength. Rows show either an arrow or a checkbox depending on mTypeSelect,
 * which refreshList switches. The checkbox listener in InnerHolder lets only devices with matching
 * name prefixes be checked at the same time and writes the result back to BleDevice.isChecked.
 */
package com.lordetor.rmcontrol.base;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lordetor.rmcontrol.App;
import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.adapter.ListViewAdapter;
import com.lordetor.rmcontrol.adapter.ListViewAdapter.BleDevice;
import com.lordetor.rmcontrol.tools.Utils;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseReclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final static String TAG = "colin";
    public  final static  int TYPE_ARROW = 0;
    public  final static  int TYPE_CHECK = 1;
	protected Context mAppContext;
	public List<BleDevice> mBleDeviceList; // 蓝牙列表
	private View mView;
	/**
	 * Read by every setData call, so a change takes effect only on rows that are bound again.
	 */
	protected int mTypeSelect = TYPE_ARROW;
	private  BaseReclerViewAdapter.OnItemClickListener  mOnItemClickListener;   //  item点击事件
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;

	public BaseReclerViewAdapter(List<ListViewAdapter.BleDevice> mBleDeviceList) {
		mAppContext = App.getApp().getApplicationContext();
		this.mBleDeviceList = mBleDeviceList;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		mView = getSubView(parent, viewType);
		return new InnerHolder(mView);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// A new listener is attached on each bind and reports the position passed to this bind.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(holder.itemView, position);
				}
			}
		});
		((InnerHolder)holder).setData(mBleDeviceList.get(position),position);
	}

	/**
	 * A null list counts as empty.
	 */
	@Override
	public int getItemCount() {
		if (mBleDeviceList != null){
			return mBleDeviceList.size();
		}else {
			return 0;
		}
	}

	/**
	 * 获取蓝牙列表
	 *
	 * @return
	 */
	public List<BleDevice> getList() {
		return mBleDeviceList;
	}

	/**
	 * 动态刷新列表
	 * @param device 蓝牙设备
	 * @param rssi 信号强度
	 * @param scanRecord 广播数据
	 */
	public void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (mBleDeviceList.size() != 0){
			for (int i = 0; i <mBleDeviceList.size() ; i++) {
				BluetoothDevice mDevice = mBleDeviceList.get(i).getDevice();
				// An already listed device returns here, so its RSSI and scan record keep the
				// values from the first sighting.
				if (mDevice.equals(device)){
					return;
				}
			}
		}
		BleDevice bleDevice = new BleDevice();
		bleDevice.setDevice(device);
		// An icon saved under the device address is preferred; otherwise the bundled default is
		// used.
		Bitmap bitmap = Utils.readIcon(device.getAddress());
		if(bitmap == null){
			bitmap = BitmapFactory.decodeResource(mAppContext.getResources(), R.drawable.device_icon);
			bleDevice.setDevice_icon(bitmap);
		}else {
			bleDevice.setDevice_icon(bitmap);
		}
		// Group name is taken from the advertisement bytes as "HJ" followed by four digits
		String groupName = Utils.bytesToHexString(scanRecord).substring(46,58);
		// Hex characters 46 to 57 are bytes 23 to 28 of the scan record, converted by
		// hexToStrAscii; "HJ0123" gives group "0123", while "HJ01A3" or "AB1234" give an empty
		// group, which hides the group label.
		groupName = Utils.hexToStrAscii(groupName);
		if(groupName.length() == 6 && groupName.substring(0,2).equals("HJ") ){
			groupName = groupName.substring(2,6);
			if (!isNumeric(groupName))groupName = "";
		}else {
			groupName = "";
		}
		bleDevice.setDevice_group(groupName);
		// A name saved for this address wins over the advertised one; an empty result falls back
		// to the advertised name.
		String savedName = Utils.readStringFromLocate("DEVICE" , device.getAddress() ,"NAME");
		if(savedName.equals("") ){
			bleDevice.setDevice_name(device.getName());
		}else {
			bleDevice.setDevice_name(savedName);
		}
		bleDevice.adName = device.getName();
		bleDevice.setDevice_rssi(rssi);
		bleDevice.setScanRecord(scanRecord);
		mBleDeviceList.add(bleDevice);
		// Sorting after each add keeps the strongest signal first, so the positions of existing
		// devices can shift.
		Collections.sort(mBleDeviceList);
	}

	public boolean isNumeric(String str){
		// The pattern also matches an empty string, so isNumeric("") is true.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if( !isNum.matches() ){
			return false;
		}
		return true;
	}

	// 名称的前4个字符，名称不足4个字符时取全部
	private static String prefix(String name) {
		// For example "Lamp-01" gives "Lamp" and "AB" gives "AB".
		return name.substring(0, Math.min(4, name.length()));
	}

	/**
	 * 刷新事件
	 *
	 * @param selectType TYPE_ARROW 显示箭头，TYPE_CHECK 显示checkbox
	 */
	public void refreshList(int selectType) {
		// Only stores the mode and re-binds each row; setData applies it.
		mTypeSelect = selectType;
		if (mBleDeviceList != null && mBleDeviceList.size() > 0) {
			for (int i = 0; i < mBleDeviceList.size(); i++) {
				notifyItemChanged(i);
			}
		}
	}

	/**
	 * 切换条目中Checkbox的选择状态
	 * @param position
	 */
	public void setCheckStatus(View view ,int position){
		Log.e(TAG, "setCheckStatus: " +view.getClass().getName() );
		CheckBox cb_select = view.findViewById(R.id.cb_select);
		if (cb_select != null){
			// Toggling fires the holder's checked-change listener, so the prefix rule also applies
			// to taps on the whole row.
			cb_select.setChecked(!cb_select.isChecked());
		}
	}

    // 恢复设备的ICON
    public abstract Bitmap restoreIcon(int position);
	// 恢复设备的NAME
	public abstract String restoreDisplayName(int position);
    // 获取指定view
   protected  abstract View getSubView(ViewGroup parent, int viewType);

	/**
	 * 获取设备的BLEDEVICE对象
	 * @param position
	 * @return
	 */
   public abstract BleDevice getBleDevice(int position);

	/**
	 * 获取设备的BLEDEVICE对象
	 * @param device
	 * @return
	 */
   public abstract BleDevice getBleDevice(BluetoothDevice device);

	/**
	 * 读取设备的显示名称
	 * @param position
	 * @return
	 */
	public  abstract String getDisplayName(int position);

	/**
	 * 获取设备的ICON
	 * @param position
	 * @return
	 */
	public abstract Bitmap getDevieIcon ( int position);

	public abstract  String getAvName(int position);

	// 清除数据
	public abstract  void clear() ;

	// item点击点击事件设置
	public interface OnItemClickListener{
		// item点击事件
		void onItemClick(View view, int position );
	}
	public void setOnItemClickListener(OnItemClickListener onItemClickListener){
		mOnItemClickListener = onItemClickListener;
	}
	public OnItemClickListener getOnItemClickListener(){
		return  mOnItemClickListener;
	}

	/**
	 * Caches one row's views; mPosition ties its single checkbox listener to whichever device the
	 * row is bound to now.
	 */
	public class InnerHolder extends RecyclerView.ViewHolder {
		private ImageView iv_device_icon;  // 设备ICON
		private TextView tv_device_name; // 设备名称
		private TextView tv_device_address;  //  MAC地址
		private TextView tv_device_rssi; //  RSSI信号
		private TextView tv_device_group;  // 设备组号
		private CheckBox cb_select; 	//appbar_checkbox
		private RelativeLayout mRelativeLayout;  //  LIST项布局
		private ImageView iv_arrow;
		private int mPosition;


		public InnerHolder(@NonNull View itemView) {
			super(itemView);
			iv_device_icon = itemView.findViewById(R.id.iv_device_icon);
			tv_device_group = itemView.findViewById(R.id.tv_device_group);
			tv_device_name = itemView.findViewById(R.id.tv_device_name);
			tv_device_address = itemView.findViewById(R.id.tv_device_address);
			tv_device_rssi = itemView.findViewById(R.id.tv_device_rssi);
			mRelativeLayout = itemView.findViewById(R.id.rl_container);
			cb_select = itemView.findViewById(R.id.cb_select);
			iv_arrow = itemView.findViewById(R.id.iv_arrow);
			cb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// Only devices whose names share the same 4-character prefix may be checked together
						String name = "";
						// name ends up as the prefix (up to 4 characters) of the advertised name of the
						// last other checked device.
						for (int i = 0; i < mBleDeviceList.size(); i++) {
							if (i != mPosition) {
								if(mPosition < mBleDeviceList.size())
								if(  mBleDeviceList.get(i).isChecked)  name = prefix(mBleDeviceList.get(i).adName);
							}
						}
						// With another device "Lamp-01" checked, checking "Fan-02" compares "Lamp"
						// with "Fan-", so the box is unchecked again, and that setChecked(false)
						// re-enters this listener with false, which writes false to this device.
						if (!name.equals("") && !name.equals(prefix(mBleDeviceList.get(mPosition).adName))) {
							buttonView.setChecked(false);
							return;
						} else {
							if(mBleDeviceList.get(mPosition) != null){
								mBleDeviceList.get(mPosition).setChecked(isChecked);
							}
						}
					}else {
						// A position past the end of the list, as when the list shrank since the
						// last bind, is ignored.
						if(mPosition >= mBleDeviceList.size() )return;
						if(mBleDeviceList.get(mPosition) != null){
							mBleDeviceList.get(mPosition).setChecked(isChecked);
						}
					}
				}
			});
		}
		/**
		 * @param bleDevice
		 * @param position
		 * 渲染数据
		 */
		public void setData(BleDevice bleDevice, int position) {
			// Set first, so the setChecked calls below reach the device now bound, not the last one.
			mPosition = position;
			iv_device_icon.setImageBitmap(bleDevice.getDevice_icon());
			tv_device_group.setText(bleDevice.getDevice_group());
			tv_device_name.setText(bleDevice.getDevice_name());
			tv_device_address.setText(bleDevice.getDevice_address());
			tv_device_rssi.setText(String.valueOf(bleDevice.getDevice_rssi()));
			// Resets visibility, since a recycled row may have been made INVISIBLE by an earlier
			// check-mode bind.
			itemView.setVisibility(View.VISIBLE);
			if (bleDevice.getDevice_group().equals("")) {
				tv_device_group.setVisibility(View.GONE);
			}else {
				tv_device_group.setText(bleDevice.getDevice_group());
				tv_device_group.setVisibility(View.VISIBLE);
			}
			tv_device_group.setText(bleDevice.getDevice_group());
			// Address and RSSI are bound but always hidden.
			tv_device_address.setVisibility(View.GONE);
			tv_device_rssi.setVisibility(View.GONE);
			// TYPE_ARROW shows the arrow and an unchecked device; TYPE_CHECK shows the checkbox
			// with the device's own check.
			if (mTypeSelect == TYPE_ARROW) {
				iv_arrow.setVisibility(View.VISIBLE);
				cb_select.setVisibility(View.GONE);
				// If the box was checked, this fires the listener with false and clears the
				// device's stored check, so a row bound again in arrow mode loses its check.
				cb_select.setChecked(false);
			}else if (mTypeSelect == TYPE_CHECK) {
				iv_arrow.setVisibility(View.GONE);
				cb_select.setVisibility(View.VISIBLE);
				// Setting true here runs the prefix rule in the listener, which can refuse it.
				cb_select.setChecked(bleDevice.isChecked);
				if(bleDevice.getDevice_group().equals("")){
					// Devices with no group stay in the list in check mode but are blank and keep
					// their slot, since INVISIBLE still takes space.
					itemView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
}
