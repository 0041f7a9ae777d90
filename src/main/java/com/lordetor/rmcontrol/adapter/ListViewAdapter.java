/*
 * Concrete adapter for the scanned-device list: it inflates the row layout and reads or edits
 * per-device data by list position, while BaseReclerViewAdapter fills the list and binds rows.
 * BleDevice holds one scan result plus its display name, icon and group. Editing methods change
 * the stored object and then call notifyDataSetChanged so the rows redraw. BleDevice orders by
 * signal strength, strongest first, which the sort after each addDevice relies on.
 */
package com.lordetor.rmcontrol.adapter;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseReclerViewAdapter;

import java.util.List;

public class ListViewAdapter extends BaseReclerViewAdapter {
	private final String TAG = "colin";

	public ListViewAdapter(List<BleDevice> mBleDeviceList) {
		super(mBleDeviceList);
	}

	@Override
	protected View getSubView(ViewGroup parent, int viewType) {
		return View.inflate(parent.getContext(), R.layout.item_list_device, null);
	}

	@Override
	public BleDevice getBleDevice(int position) {
		return mBleDeviceList.get(position);
	}

	@Override
	public BleDevice getBleDevice(BluetoothDevice device) {
		for (int i = 0; i < mBleDeviceList.size(); i++) {
			// Devices are matched by equals, as addDevice does, so a later scan's object is found.
			if (device.equals(mBleDeviceList.get(i).getDevice())) {
				return mBleDeviceList.get(i);
			}
		}
		return null;
	}

	/**
	 * 恢复设备的名称
	 * @param position
	 * @return
	 */
	@Override
	public String restoreDisplayName(int position) {
		BleDevice bleDevice = mBleDeviceList.get(position);
		if(bleDevice != null) {
			String s = bleDevice.getDevice().getName();
			notifyDataSetChanged();
			return s;
		}
		return null;
	}


	/**
	 * 恢复设备的ICON
	 * @param position
	 * @return
	 */
	@Override
	public Bitmap restoreIcon(int position) {
		BleDevice bleDevice = mBleDeviceList.get(position);
		if(bleDevice != null){
			// Replaces the stored icon with the bundled default and refreshes the rows.
			Bitmap icon = BitmapFactory.decodeResource(mAppContext.getResources(), R.drawable.device_icon);
			bleDevice.device_icon = icon;
			notifyDataSetChanged();
			return icon;
		}
		return null;
	}

	/**
	 * 设置设备的显示名称
	 * @param position
	 * @param device_name
	 */
	public boolean setDisplayName(int position ,String device_name) {
		// A null name returns false and changes nothing.
		if (device_name != null){
			BleDevice bleDevice = mBleDeviceList.get(position);
			if(bleDevice != null) {
				bleDevice.setDevice_name(device_name);
				notifyDataSetChanged();
				return true;
			}
		}
		return false;
	}

	/**
	 * 读取设备的显示名称
	 * @param position
	 * @return
	 */
	@Override
	public String getDisplayName(int position) {
		BleDevice bleDevice = mBleDeviceList.get(position);
		// This may be a saved name that differs from the advertised one returned by getAvName.
		return bleDevice != null ? bleDevice.getDevice_name() : "";
	}

	/**
	 * 设置设备的ICON
	 * @param position
	 * @param device_icon
	 */
	public boolean setDeviceIcon(int position ,Bitmap device_icon) {
		if(device_icon != null){
			BleDevice bleDevice = mBleDeviceList.get(position);
			if(bleDevice != null) {
				bleDevice.setDevice_icon(device_icon);
				notifyDataSetChanged();
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取设备的ICON
	 * @param position
	 * @return
	 */
	@Override
	public Bitmap getDevieIcon(int position) {
		BleDevice bleDevice = mBleDeviceList.get(position);
		return bleDevice != null ? bleDevice.getDevice_icon() : null;
	}

	/**
	 * 获取设备的MAC地址
	 * @param position
	 * @return
	 */
	public String getDeviceMac(int position) {
		BleDevice bleDevice = mBleDeviceList.get(position);
		// Reads the address from the BluetoothDevice, not from the device_address field.
		return bleDevice != null ? bleDevice.getDevice().getAddress() : null;
	}

	@Override
	public String getAvName(int position) {
		BleDevice bleDevice = mBleDeviceList.get(position);
		// adName keeps the name the device advertised when addDevice created the entry, even after
		// the display name is changed.
		return bleDevice != null ? bleDevice.adName: "";
	}
	/**
	 * 清空蓝牙列表
	 */
	@Override
	public void clear() {
		// Empties the list without notifying; callers refresh the view themselves.
		mBleDeviceList.clear();
	}

	/**
	 * Mutable holder for one scan result; its fields are public and are also reached through the
	 * getters and setters.
	 */
	public static class BleDevice implements Comparable<BleDevice>{  //  实现BleDevice类
		public BluetoothDevice device;  //  Android蓝牙类
		public Bitmap device_icon;  //  设备图标
		public String device_group;	//  设备所属组
		public String device_name;  //  设备名称
		public String adName;  //  设备名称
		public String device_address;  //  设备MAC地址
		public int device_rssi;  //  设备RSSI信号
		public boolean isChecked;  //  设备的checkbox选择都选中
		public byte[] scanRecord; //  广播数据

		public BluetoothDevice getDevice() {
			return device;
		}
		public void setDevice(BluetoothDevice device) {
			this.device = device;
		}
		public Bitmap getDevice_icon() {
			return device_icon;
		}
		public void setDevice_icon(Bitmap device_icon) {
			this.device_icon = device_icon;
		}
		public String getDevice_group() {
			return device_group;
		}
		public void setDevice_group(String device_group) {
			this.device_group = device_group;
		}

		public String getDevice_name() {
			return device_name;
		}
		public void setDevice_name(String device_name) {
			this.device_name = device_name;
		}
		public int getDevice_rssi() {
			return device_rssi;
		}
		public void setDevice_rssi(int device_rssi) {
			this.device_rssi = device_rssi;
		}
		public String getDevice_address() {
			return device_address;
		}
		public void setDevice_address(String device_address) {
			this.device_address = device_address;
		}
		public boolean isChecked() {
			return isChecked;
		}
		public void setChecked(boolean isChecked) {
			this.isChecked = isChecked;
		}
		public byte[] getScanRecord() {
			return scanRecord;
		}
		public void setScanRecord(byte[] scanRecord) {
			this.scanRecord = scanRecord;
		}

		@Override
		public int compareTo(BleDevice other) {
			// Subtracting this from other sorts in descending RSSI: for this -70 and other -40 the
			// result is 30, so the -70 device comes after the -40 one and the strongest signal is
			// first.
			return other.device_rssi - this.device_rssi;
		}
	}
}
