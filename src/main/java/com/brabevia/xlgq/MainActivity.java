/*
 * Bridges a Unity game to an attached piano and to Android services: it forwards note, mode and
 * connection events from PianoManager to the Unity object "SDK" with UnitySendMessage, and exposes
 * public methods Unity calls back into for notes, LEDs, mode, firmware data, permissions, device
 * info and restart. Connection callbacks set mCurrentChannelId, which every device command then
 * targets, and USB attach or detection sets mDeviceType for GetDeviceType. A game APK is
 * downloaded with resume support into the external cache on a worker thread, which reports to a
 * UI-thread Handler that sends progress to the Unity object "mainGame" and then launches the
 * installer.
 */
package com.brabevia.xlgq;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.xxx.extrasdk.channel.ChannelSDKManager;
import com.brabevia.xlgq.piano.PianoManager;
import com.brabevia.xlgq.piano.receiver.ConnectionListener;
import com.brabevia.xlgq.piano.receiver.MidiReceiver;
import com.brabevia.xlgq.piano.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends UnityPlayerActivity {
	
	private Context mContext;
	
	/**下载进度*/
	private int m_length;
	/**
	 * Bytes received so far and expected total, written by the worker thread and read by the UI
	 * handler, which sends them to Unity as "count/length".
	 */
	private int m_count;
	/**
	 * Handler message codes; the failure and cancel codes also reach Unity as "-1" and "-2"
	 * through DownLoadGameCallback, while a launched install reports "0".
	 */
	private final static int DOWNLOAD = 1;
	private final static int DOWNLOAD_FINISH = 2;
	private final static int DOWNLOAD_FAIL = -1;
	private final static int DOWNLOAD_CANCEL = -2;
    /**下载文件*/
    private String m_url;
    private String m_saveName;
    private String m_savePath;
    /**
     * Last reported progress in ten-thousandths of the total, so a DOWNLOAD message is posted only
     * when progress rises by at least one step.
     */
    private int m_progress;
    /**
     * Rebuilt on the UI thread by every RunDownLoadGame call; the worker reads this field each
     * time it posts, so it always reaches the newest handler.
     */
    private Handler m_downloadHandler;
    private static final int GET_RECODE_AUDIO = 1;

	/** 录音权限 */
	private static String[] PERMISSION_AUDIO = { Manifest.permission.RECORD_AUDIO };

	// 退出时的时间
	private long _exitTime = 0;
	/**
	 * 设备连接状态和连接方式
	 */
	private PianoManager mManager;
	/**
	 * Starts at 0 and is set only when a USB or Bluetooth channel reports connected; it is not
	 * cleared on disconnect, so commands keep targeting the last connected channel.
	 */
	private int mCurrentChannelId;
	/**
	 * Set by onDeviceAttach and detectUsbDeviceWithUsbManager, reset to NONE on detach, and
	 * reported to Unity as a number by GetDeviceType.
	 */
	private Constants.DeviceType mDeviceType = Constants.DeviceType.NONE;  //支持的设备类型

	/**
	 * Cleared by StopDownLoadGame and by the handler on finish, fail or cancel; the worker polls
	 * it before every read and stops when it is false.
	 */
	private boolean isthreadWorking = false; //是否启动下载
	/**
	 * Identifies the current worker; a worker whose reference no longer matches this field stops
	 * writing and skips the finish and fail messages.
	 */
	private volatile Thread downloadApkThread; //下载更新文件线程
	private String _battery = ""; // 电量
	private String _wifi = ""; // Wifi名字
	private String _isCharging = ""; // 是否充电

	public static boolean isReconnect = false;//是否重联

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		// start is paired with stop in onDestroy; the connection listener below is attached after
		// it.
		mManager = PianoManager.getInstance(this);
		mManager.start();
		// 设置弹奏监听（弹奏值）
		mMidiReceiver = new MidiReceiver() {
			@Override
			public void onNoteOn(int id, int note, int velocity) {
				Log.d("Unity", "onNoteOn:" + note +", "+ velocity);
                // Note-on is sent as "note,velocity", for example "60,100", while note-off below
                // carries only the note number.
                UnityPlayer.UnitySendMessage("SDK", "OnNoteOn", note +","+ velocity);
			}

			@Override
			public void onNoteOff(int id, int note, int velocity) {
                Log.d("Unity", "onNoteOff:" + note +", "+ velocity);
                UnityPlayer.UnitySendMessage("SDK", "OnNoteOff", note + "");
			}

			@Override
			public void onProgramChange(int id, int program) {

			}

			@Override
			public void onSystemMessage(int id, final int message) {

			}

			@Override
			public void onCustomMessage(final int switchMode, final int type) {

				// Switched to the UI thread before logging and messaging Unity.
				MainActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// 获取Unity端切换模式指令产生的消息
						if (switchMode == Constants.TYPE_MODE) {
							switch (type) {
							case Constants.MODE_OFFLINE:
									Log.d("Unity", "单机模式");
								break;
							case Constants.MODE_AUTO_PLAY:
									Log.d("Unity", "切换成自动弹奏模式");
								break;
							case Constants.MODE_FOLLOW_LED:
									Log.d("Unity", "切换成跟灯弹奏模式");
								break;
							case Constants.MODE_RAPID_DEBUG:
									Log.d("Unity", "一键调试模式");
								break;
							case Constants.MODE_NORMAL_DEBUG:
									Log.d("Unity", "一般调试模式");
								break;
							case Constants.MODE_UPGRADE:
									Log.d("Unity", "切换成固件升级模式");
								break;

							case Constants.MODE_NONSUPPORT:
									Log.d("Unity", "该模式不支持！！！");
								break;
							}

                            // Only events whose switchMode is TYPE_MODE reach Unity, with the mode
                            // type as the payload, including MODE_NONSUPPORT; other switch modes
                            // are ignored.
                            UnityPlayer.UnitySendMessage("SDK", "OnMode", type + "");
						}
					}
				});

			}
		};
		// 设置USB相关监听
		mManager.setConnectionListener(new ConnectionListener() {

			@Override
			public void onBluetoothConnectState(int channelId, int connectState) {

				// 根据回调的蓝牙连接消息进行连接和断开处理
				if (connectState == Constants.CMD_BLUETOOTH_CONNECTED) {
					// Bluetooth connects update the channel and receiver but, unlike USB, send no
					// Unity message.
					mCurrentChannelId = channelId;
					mManager.setMidiReceiver(channelId, mMidiReceiver);
					Log.d("Unity", "蓝牙连接");
				} else if (connectState == Constants.CMD_BLUETOOTH_DISCONNECTED) {
					mManager.setMidiReceiver(channelId, null);
					Log.d("Unity", "蓝牙断开");
				}
			}

			@Override
			public void onUsbConnectState(int channelId, int connectState) {
				// 根据回调的USB连接消息进行USB断开和连接处理
				if (connectState == Constants.CMD_USB_CONNECTED) {
					// The newest connected USB channel becomes the target of SetMode, NoteOn, LED
					// and version calls.
					mCurrentChannelId = channelId;
					mManager.setMidiReceiver(channelId, mMidiReceiver);
                    UnityPlayer.UnitySendMessage("SDK", "OnSDKConnect", channelId +"");
					Log.d("Unity", "USB连接");
				} else if (connectState == Constants.CMD_USB_DISCONNECTED) {
					mManager.setMidiReceiver(channelId, null);
                    UnityPlayer.UnitySendMessage("SDK", "OnSDKDisconnect", channelId +"");
					Log.d("Unity", "USB断开");
				}
			}

			@SuppressLint("NewApi")
			@Override
			public void onNoPermission(UsbDevice usbDevice) {
				// A null device is reported to Unity with an empty name.
				String deviceName = usbDevice != null ? usbDevice
						.getDeviceName() : "";
				UnityPlayer.UnitySendMessage("SDK", "OnNoPermission", deviceName);
				Log.d("Unity", "用户不允许连USB");
			}
			@SuppressLint("NewApi")
			@Override
			public void onDeviceAttach(UsbDevice usbDevice) {
				String deviceName = usbDevice != null ? usbDevice
						.getDeviceName() : "";
				// A device is typed by its product and vendor id pair; both PRODUCT_ID_WORLDE and
				// PRODUCT_ID_DEMO1 pairs map to PIANO_WORLDE, and any other pair gives UNKNOWN.
				if (usbDevice.getProductId() == Constants.PRODUCT_ID_WORLDE
						&& usbDevice.getVendorId() == Constants.VENDER_ID_WORLDE) {
					// worlde piano
					mDeviceType = Constants.DeviceType.PIANO_WORLDE;
				} else if (usbDevice.getProductId() == Constants.PRODUCT_ID_INNOPLAY
						&& usbDevice.getVendorId() == Constants.VENDER_ID_INNOPLAY) {
					// innoplay stick or innoplay music
					mDeviceType = Constants.DeviceType.PIANO_INNOPLAY_STICK;
				} else if(usbDevice.getProductId() == Constants.PRODUCT_ID_DEMO1
						&& usbDevice.getVendorId() == Constants.VENDER_ID_DEMO1){
					//worlde music module
					mDeviceType = Constants.DeviceType.PIANO_WORLDE;
				}
				else {
					mDeviceType = Constants.DeviceType.UNKNOWN;

				}
                UnityPlayer.UnitySendMessage("SDK", "OnDeviceAttach", deviceName);
				Log.d("Unity", "设备线连上了");
			}

			@SuppressLint("NewApi")
			@Override
			public void onDeviceDetach(UsbDevice usbDevice) {
				String deviceName = usbDevice != null ? usbDevice
						.getDeviceName() : "";
				mDeviceType = Constants.DeviceType.NONE;
                UnityPlayer.UnitySendMessage("SDK", "onDeviceDetach", deviceName);
				Log.d("Unity", "设备线断开了");
			}
		});

		ChannelSDKManager.GetInstance().onCreate(this);


	}
	//缺少的权限数量
	public int checkPermissions(){
		// Returns how many of the permissions checked in getPermissions are still missing, so 0
		// means all are granted.
		return getPermissions().size();
	}
	public void requestPermissions(){
		List<String> list = getPermissions();
		if(list.size() > 0){
			// Request code 100 is the one onRequestPermissionsResult turns into a Unity callback.
			String[] permissions = list.toArray(new String[list.size()]);
			requestPermissions(permissions,100);
			Log.d("Unity", "requestPermissions "+permissions.length);
			Log.d("Unity", permissions.toString());
		}
	}
	/**
	 * Only storage writing and phone state are checked; recording audio is handled separately by
	 * requestRecord.
	 */
	private List<String> getPermissions(){
		List<String> list = new ArrayList<>();

		if(PermissionChecker.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if(PermissionChecker.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
			list.add(Manifest.permission.READ_PHONE_STATE);
		}

		Log.d("Unity", "getPermissions "+list.size());
		return list;
	}
	public void requestRecord(){
		if(PermissionChecker.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
			// Request code 102 is not matched in onRequestPermissionsResult, so this result goes
			// only to the superclass and Unity gets no callback.
			requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},102);
		}
	}

	// 获取权限返回
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {

		// For request 100, fail counts denials for which the system would not show a rationale,
		// which Android reports once the user has chosen not to be asked again.
		if(requestCode == 100){
			int fail = 0;
			for(int i=0;i<grantResults.length;i++){
				int result = grantResults[i];
				//拒绝权限
				if(result == PackageManager.PERMISSION_DENIED){
					//默认勾选，禁止权限。
					if(!shouldShowRequestPermissionRationale(permissions[i])){
						fail++;
					}
				}
			}
			// Unity receives the count as text; "0" means no permission was permanently refused.
			UnityPlayer.UnitySendMessage("mainGame", "onRequestPermissionsResult", fail + "");
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	// 获取界面返回
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 101 matches openAppSetting, so Unity learns when the user returns from the settings
		// screen.
		if (requestCode == 101) {
			UnityPlayer.UnitySendMessage("mainGame", "onActivityResult", "" + resultCode);
		}

		// 处理返回
		ChannelSDKManager.GetInstance().onActivityResult(requestCode, resultCode, data);
	}





	// Unity调用打开应用权限设置界面
	public void openAppSetting() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package URI makes the settings screen open on this app's own details page.
		intent.setData(Uri.fromParts("package", getPackageName(), null));
//		 为了监听返回动作,必须是startActivityForResult不能是startActivity
		 startActivityForResult(intent, 101);
	}

	// 打开网络连接设置界面
	public void openNetWorkSetting() {
		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		// Opened without a request code, so no result reaches onActivityResult.
		startActivity(intent);
	}

	// android 消息提示
	public void showTips(final String msg) {

		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

	}

	@SuppressWarnings("unused")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("Unity", "按键down：" + keyCode);
		// 接收键盘按下事件
		 UnityPlayer.UnitySendMessage("mainGame", "onKeyDown", keyCode + "");

		// 退出
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// _exitTime starts at 0, so the first back press always shows the toast; a second
			// press within 2000 ms sends onExit to Unity instead.
			if ((System.currentTimeMillis() - _exitTime) > 2000) // System.currentTimeMillis()无论何时调用，肯定大于2000
			{
				 Toast.makeText(getApplicationContext(), "再按一次退出程序",
						 Toast.LENGTH_SHORT).show();
				_exitTime = System.currentTimeMillis();

			} else {
				 UnityPlayer.UnitySendMessage("mainGame", "onExit", "");
			}
			// Back is always consumed here, so the superclass never closes the activity; exiting
			// is left to Unity.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("unused")
	@SuppressLint("NewApi")
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		Log.d("Unity", "按键up：" + keyCode);

		 // Every key release is forwarded to Unity before normal handling.
		 UnityPlayer.UnitySendMessage("mainGame", "onKeyUp", "" + keyCode);

		return super.onKeyUp(keyCode, event);
	}

	// 获取WiFi的MAC地址
	public String getDeviceDetail() {
		WifiManager wifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Returns the MAC address reported by WifiInfo for the current connection.
		return wifiInfo.getMacAddress();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ChannelSDKManager.GetInstance().onNewIntent(intent);
	}

	// 获取设备名字
	@SuppressLint("NewApi")
	public String detectUsbDeviceWithUsbManager() {
		String deviceName = ""; //
		UsbManager mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE); // UsbManager对象
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		// Every attached device is visited and each overwrites deviceName and mDeviceType, so the
		// last device in the map's iteration order wins.
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			if (device != null) {
				deviceName = device.getDeviceName();
				Log.d("Unity", "设备:" + deviceName);
				if (device.getProductId() == Constants.PRODUCT_ID_WORLDE
						&& device.getVendorId() == Constants.VENDER_ID_WORLDE) {
					// worlde piano
					mDeviceType = Constants.DeviceType.PIANO_WORLDE;
				} else if (device.getProductId() == Constants.PRODUCT_ID_INNOPLAY
						&& device.getVendorId() == Constants.VENDER_ID_INNOPLAY) {
					// innoplay stick or innoplay music
					mDeviceType = Constants.DeviceType.PIANO_INNOPLAY_STICK;
				} else if(device.getProductId() == Constants.PRODUCT_ID_DEMO1
						&& device.getVendorId() == Constants.VENDER_ID_DEMO1){
					//worlde music module
					mDeviceType = Constants.DeviceType.PIANO_WORLDE;
				}
				else {
					mDeviceType = Constants.DeviceType.UNKNOWN;
				}
			}
		}
		// Returns an empty string and leaves mDeviceType unchanged when no USB device is attached.
		return deviceName;
	}

	// 获取Wifi状态
	public String GetWifiState() {
		// The SSID is cached in _wifi and returned as reported by WifiInfo.
		_wifi = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
		return _wifi;
	}

	// 获取电量和充电状态
	public String GetBatteryState() {
		// Registering a null receiver for the sticky battery broadcast just returns its latest
		// Intent.
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// Level is scaled to a percent with integer division; for example level 3 on scale 5 gives
		// 3*100/5 = "60".
		_battery = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100) + "";
		// Full counts as charging, so the result looks like "60,true".
		_isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) + "";
		return _battery + "," + _isCharging;
	}

	public void restart() {
		Log.d("Unity", "========restart ");
		// Launch intent for this package, wrapped so the alarm can start it after this process is
		// gone.
		PendingIntent _r_intent = PendingIntent.getActivity(this, 0,
				getPackageManager().getLaunchIntentForPackage(getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
				PendingIntent.FLAG_IMMUTABLE);

		// 退出程序
		AlarmManager _mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The alarm fires 200 ms later; finish and killProcess then end the current process so the
		// relaunch starts fresh.
		_mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, _r_intent);

		finish();
		android.os.Process.killProcess(android.os.Process.myPid());

	}


	/**
	 *调用Connectsdk
	 */
	//设置游戏模式
	public void SetMode(int mode){
		// Mode values go to the current channel under TYPE_MODE; the device answers through
		// onCustomMessage.
		mManager.setParameter(mCurrentChannelId,Constants.TYPE_MODE,mode);
	}

	//播放按键 单音
	public void NoteOn(int noteNumber,int velocity,int layer){
		// Note-on takes a caller-chosen layer, while NoteOff below always uses layer 0.
		PianoManager.getInstance(MainActivity.this).noteOn(mCurrentChannelId,layer,noteNumber,velocity);
	}

	public void NoteOff(int noteNumber,int velocity){

		PianoManager.getInstance(MainActivity.this).noteOff(mCurrentChannelId,0,noteNumber,velocity);
	}

	public void CloseAllLED(){
		// Turning all LEDs off is brightness 0 on the current channel.
		mManager.setParameter(mCurrentChannelId,Constants.TYPE_LED_BRIGHT,0);
	}

	public void SetLedBright(int bright){
		mManager.setParameter(mCurrentChannelId,Constants.TYPE_LED_BRIGHT,bright);
	}

	public void Connect(){
		// Only starts a USB connection attempt; the channel id arrives later through
		// onUsbConnectState.
		mManager.connectViaUSB();
	}

	public void Disconnect(){
		mManager.disconnect(mCurrentChannelId);
	}

	public String GetVersion(){
		//获取固件版本号
		int v1=0,v2=0;
		 // Firmware and hardware numbers are joined with a dot, for example 3 and 2 give "3.2".
		 v1 = mManager.getParameter(mCurrentChannelId, Constants.TYPE_FIRMWARE);
		 v2 = mManager.getParameter(mCurrentChannelId, Constants.TYPE_HARDWARE);
		return v1+"."+v2;
	}

	public int GetDeviceId(){
		return mManager.getParameter(mCurrentChannelId, Constants.TYPE_DEVICE_ID);
	}

	public int GetDeviceType(){
		// NONE and any unlisted value give 0, PIANO_WORLDE 1, PIANO_INNOPLAY_STICK 2, PIANO_MIDI 3
		// and UNKNOWN 4.
		switch (mDeviceType){
			case NONE:
			default:
				return  0;
			case PIANO_WORLDE:
				return 1;
			case PIANO_INNOPLAY_STICK:
				return 2;
			case PIANO_MIDI:
				return  3;
			case UNKNOWN:
				return 4;
		}
	}
	/**
	 * 退出游戏，关闭USB，关闭蓝牙广播监听
	 */
	@Override
	protected void onDestroy() {
		Log.d("Unity", "onDestroy");
		super.onDestroy();
		// Closes every channel before stopping the manager started in onCreate.
		mManager.disconnectAll();
		mManager.stop();

	}
	/**
	 * 下载游戏文件
	
	 */
	
	public void DownLoadGame(String url,String saveName){
		// Stored in fields that the worker thread and InstallApk read later.
		m_url = url;
		m_saveName = saveName;
		// The Handler must be built on the UI thread so its messages run there, whichever thread
		// Unity calls this from.
		MainActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				RunDownLoadGame();
			}
		});
		
	}
	public void StopDownLoadGame(){
		Log.d("Unity", "开始停止下载");
		// Clearing both the flag and the thread reference stops the worker at its next loop check
		// and leaves the partial .tmp file for a later resume.
		isthreadWorking = false;
		downloadApkThread = null;
		if (m_downloadHandler != null)
			m_downloadHandler.sendEmptyMessage(DOWNLOAD_CANCEL);
	}
	/**
	 * 创建下载消息处理并启动下载线程
	 */
	private void RunDownLoadGame() {
		m_downloadHandler = new Handler() {
			
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DOWNLOAD:
					Log.d("Unity", "下载进度");
					// Progress payload is "received/total" in bytes.
					UnityPlayer.UnitySendMessage("mainGame","DownLoadGameProgressCallback",m_count+"/"+m_length);
					break;
				case DOWNLOAD_FINISH:
					Log.d("Unity", "下载完成");
					isthreadWorking = false;
					// Finishing hands over to InstallApk, which sends Unity "0" only if it finds
					// the file.
					InstallApk(m_saveName);
					break;
				case DOWNLOAD_FAIL:
					Log.d("Unity", "下载失败派发");
					isthreadWorking = false;

					 UnityPlayer.UnitySendMessage("mainGame","DownLoadGameCallback","-1");
					break;
				case DOWNLOAD_CANCEL:
					Log.d("Unity", "取消下载派发");
					isthreadWorking = false;
					 UnityPlayer.UnitySendMessage("mainGame","DownLoadGameCallback","-2");
					break;
				}
			}
		};

		// A second call while a download runs starts no new thread; it only replaces the handler.
		if (isthreadWorking == false) {
			downloadApkThread = new DownloadApkThread();
			isthreadWorking = true;
			downloadApkThread.start();
		}
	}

	public void InstallApk(String apkName) {
		// Uses the same external-cache Download folder the worker writes to, so install, delete
		// and exists checks find the same file.
		String saveDir = GetApkPath();
		File apkF = new File(saveDir, apkName);
		
		// A missing file returns silently, so Unity gets no DownLoadGameCallback.
		if (!apkF.exists()) {
			return;
		}
		
//		软件安装，通用
		Log.d("Unity", "e安装apk:"+apkName);
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		String packageName = "";
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction(Intent.ACTION_VIEW);
		// From API 24 the file is shared through a FileProvider content URI with temporary read
		// access; older versions pass a plain file URI.
		if (Build.VERSION.SDK_INT >= 24) // 如果SDK版本>=24，即：Build.VERSION.SDK_INT >= 24
		{
			Log.d("Unity", "安装apk1");
			packageName = getPackageName();
			// The authority must match a FileProvider declared for this package, or getUriForFile
			// throws.
			String authority = packageName + ".fileProvider";
			Uri apkUri = FileProvider.getUriForFile(getApplicationContext(),authority,apkF);
			Log.d("Unity", "安装apk1:"+apkUri+"|"+authority);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //添加这一句表示对目标应用临时授权该Uri所代表的文件
			i.setDataAndType(apkUri, "application/vnd.android.package-archive");
			
		} else {
			Log.d("Unity", "安装apk2");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.fromFile(apkF),
					"application/vnd.android.package-archive");
		}
		// The callback below follows right after the installer is launched, not after installation
		// completes.
		startActivity(i);
		
		//回调通知
		 UnityPlayer.UnitySendMessage("mainGame","DownLoadGameCallback","0");
	}

	public int DeleteApk(String apkName){
		try{
			String saveDir = GetApkPath();
			File apkF = new File(saveDir, apkName);
			// Returns 0 when the file is absent or an exception occurs, and 1 when an existing
			// file was deleted.
			if (!apkF.exists()) {
				return 0;
			}
			apkF.delete();
			return 1;
		}catch(Exception ex){
			ex.printStackTrace();
			return 0;
		}
	}
	
	public int IsExistApk(String apkName){
		try{
			String saveDir = GetApkPath();
			File apkF = new File(saveDir, apkName);
			if (!apkF.exists()) {
				return 0;
			}
			return 1;
		}catch(Exception ex){
			ex.printStackTrace();
			return 0;
		}
	}
	
	private String GetApkPath(){
        String savePath = "";  
        // Returns an empty path when external storage is not mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){  
            savePath  = getExternalCacheDir().getPath() +"/";  
            savePath = savePath+"Download";  
        }
        Log.d("Unity", "获取apk路径:"+savePath);
        return savePath;
	}
	
	/**
	 * Asks the server for the resource's length; returns 0 if the request throws, or whatever
	 * getContentLength reports, which is -1 when the length is unknown.
	 */
	public int GetApkSize(String path){
		
		int length = 0;
		try {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.connect();
			length = conn.getContentLength();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return length;
	}
	   private class DownloadApkThread extends Thread {
	    		
			@Override
			public void run() {
				
				try {
					   // Download needs mounted external storage; otherwise it fails at once.
					   String sdStatus = Environment.getExternalStorageState();  
					   if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) 
					   {  
						   m_downloadHandler.sendEmptyMessage(DOWNLOAD_FAIL);
						   return;
					   }
					   //保存路径  
					   String savePath = "";  
		                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){  
		                    savePath  = getExternalCacheDir().getPath() +"/";  
		                    savePath = savePath+"Download";  
		                }
					   File dir = new File(savePath);  
					   m_savePath = savePath;
					   //判断是否存在  
					   if (!dir.exists())
					   {  
						   //不存在,创建  
						   dir.mkdir();  
					   }
					   // An already completed file skips the network and goes straight to install.
					   File apkFile = new File(m_savePath, m_saveName);  
					   if(apkFile.exists()){
						   m_downloadHandler.sendEmptyMessage(DOWNLOAD_FINISH);
						   return;  
					   }
					   // 临时文件，已下载部分的长度即续传起点
					   File xtmpFile = new File(m_savePath, m_saveName+".tmp");
 					   // Bytes already in the .tmp file become the resume point, for example 4096
 					   // gives the range "bytes=4096-".
 					   int tCount = (int)xtmpFile.length();
					   URL tmpurl = new URL(m_url);
					   HttpURLConnection conn = (HttpURLConnection) tmpurl.openConnection();
					   //设置从什么地方开始下载
					   conn.setRequestProperty("range", "bytes=" + tCount + "-"+"");
					   // Only a 206 Partial Content reply keeps the resume point; any other reply
					   // resets tCount to 0 so the file is rewritten from the start.
					   conn.connect();
					   // 服务器不支持续传时返回整个文件，从头写
					   if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) tCount = 0;
					   // For a resumed request this is the length of the remaining part, not of
					   // the whole file.
					   int tLength = conn.getContentLength();
					   // Full size is the remainder plus what is already stored, for example 6000
					   // + 4096 = 10096.
					   int tSize = tLength + tCount;	
					   InputStream is = conn.getInputStream();
					   // Appends only when resuming; otherwise any old .tmp content is
					   // overwritten.
					   FileOutputStream fos = new FileOutputStream(xtmpFile, tCount > 0);
					   byte buf[] = new byte[1024];
		        	   int xcount = 0;
		        	   m_progress = 0;
		        	   // An initial progress message is sent before the first read.
		        	   m_downloadHandler.sendEmptyMessage(DOWNLOAD);
		        	   do{
		        		   if(isthreadWorking == false){
		        			   break;
		        		   }
		        		   xcount = is.read(buf);
		        		   tCount += xcount;
		        		   // Progress in ten-thousandths: 5048 of 10096 bytes gives ratio 0.5 and
		        		   // progress 5000.
		        		   float ratio = (float) tCount / tSize;
		        		   int progress = (int)(ratio*10000);
		        		   if(progress > m_progress){
		        			   m_progress = progress;
		        			   m_count = tCount;
		        			   m_length = tSize;
		        			   m_downloadHandler.sendEmptyMessage(DOWNLOAD);
		        		   }
		        		   // Stops at end of stream or when this thread has been replaced or
		        		   // stopped, before writing anything further.
		        		   if(xcount <= 0 || downloadApkThread != this){
		        			   break;
		        		   }
	        			   fos.write(buf, 0, xcount);
		        	   }while(true);
	        		   fos.close();
	        		   is.close();                               
	        		   conn.disconnect();
	        		   // Rename and finish happen only if the download was not stopped or
	        		   // superseded meanwhile.
	        		   if(isthreadWorking && downloadApkThread == this){
	        			   int len = (int)xtmpFile.length();
	        			   // When the server gave a length, a .tmp larger than the expected total
	        			   // is deleted and reported as failure; an unknown length skips this
	        			   // check.
	        			   if(tLength >= 0 && len > tSize){
	        				   xtmpFile.delete();
	        				   m_downloadHandler.sendEmptyMessage(DOWNLOAD_FAIL);
	        				   return;
	        			   }
	        			   // Only a completed download gets the final name, so a leftover .tmp
	        			   // always means an unfinished download.
	        			   xtmpFile.renameTo(apkFile);
	        			   m_downloadHandler.sendEmptyMessage(DOWNLOAD_FINISH);
	        		   }
					
		        	   
				} catch (Exception ex) {
					ex.printStackTrace();
					// A superseded worker reports no failure, so it cannot disturb a newer
					// download.
					if (downloadApkThread == this)
						m_downloadHandler.sendEmptyMessage(DOWNLOAD_FAIL);
				}
			}
		}
	 
		    //重开应用
			public void RestartApp() {
				// Relaunches the launch activity with CLEAR_TOP inside the running process, unlike
				// restart, which kills it.
				Intent intent = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getBaseContext().getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			
			/**
			 * Created in onCreate and attached to each channel as it connects.
			 */
			private MidiReceiver mMidiReceiver;
}
