/*
 * Keeps one Bluetooth address as text in a file named macInfo on external storage, through a
 * singleton created on first use. The constructor fixes the path once; if storage is not mounted
 * then, the path stays null and getMac, setMac and clearMac do nothing or return null. getMac
 * reads the file and returns its text only if Utils.checkBluetoothAddress accepts it, deleting the
 * file otherwise. setMac applies the same check before writing, and writes go to a .bak file that
 * is then renamed over the target.
 */
package com.brabevia.xlgq.piano.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class MacManager {

	/**
	 * The JVM initializes this nested class only on the first self() call and only once, so
	 * concurrent first callers get the same instance.
	 */
	private static class MacManagerHolder {
		public static final MacManager instance = new MacManager();
	}

	/**
	 * Set only in the constructor; storage mounted later is not picked up.
	 */
	private String mPath = null;

	private static final String fileName = "macInfo";
	private static final String BAK = ".bak";

	private MacManager() {
		String status = Environment.getExternalStorageState();
		boolean isExist = status.equals(Environment.MEDIA_MOUNTED);
		Logger.d("isExist:" + isExist);
		if (isExist) {
			String path = Environment.getExternalStorageDirectory().getPath();
			mPath = path + File.separator + fileName;
		}
	}

	public static MacManager self() {
		return MacManagerHolder.instance;
	}

	public String getMac() {
		if (!TextUtils.isEmpty(mPath)) {
			Logger.d("getMac:mPath:" + mPath);
			String mac = getJsonData(mPath);
			// An empty file reads back as "" and is skipped here without being deleted.
			if (!TextUtils.isEmpty(mac)) {
				if (Utils.checkBluetoothAddress(mac)) {
					return mac;
				} else {
					// Invalid content is removed so later reads return null at once.
					deleteFile(mPath);
				}
			}
		}
		return null;
 	}

	public void setMac(String mac) {
		if (!TextUtils.isEmpty(mac) && !TextUtils.isEmpty(mPath)) {
			Logger.d("setMac:mac" + mac);
			if (Utils.checkBluetoothAddress(mac)) {
				writeJsonData(mPath, mac);
			}
		}
	}

	public void clearMac() {
		if (!TextUtils.isEmpty(mPath)) {
			deleteFile(mPath);
		}
	}

	private void deleteFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 将数据写入本地文件中
	 */
	public static boolean writeJsonData(String path, String str) {
		// 找出数据写入的位置
		if (TextUtils.isEmpty(str) || TextUtils.isEmpty(path))
			return false;

		boolean result = true;

		// write to a backup file first, then move it over the target file
		String bakPath = path + BAK;

		File file = new File(bakPath);
		if (file.exists()) {
			file.delete();
		}

		FileOutputStream outStream = null;

		try {
			outStream = new FileOutputStream(file);
			// getBytes uses the platform default charset, the same one the InputStreamReader in
			// getJsonData decodes with.
			outStream.write(str.getBytes());
		} catch (Exception e) {
			Logger.e("writeJsonData() ==> :" + e);
			result = false;
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					Logger.e("writeJsonData() ==> :" + e);
					result = false;
				}
			} else {
				// A null stream means the open failed, so the target file is left as it was.
				result = false;
			}
		}

		if (result) {
			File froFile = new File(path);
			if (froFile.exists())
				froFile.delete();
			// The result ends as the rename outcome, so false can leave the new text only in the
			// .bak file.
			result = file.renameTo(froFile);
		}

		return result;
	}

	/**
	 * 从本地文件中读取数据
	 */
	public static String getJsonData(String path) {

		File file = new File(path);
		if (!file.exists()) {
			return null;
		}

		StringBuffer strBuf = new StringBuffer();

		BufferedReader inBuf = null;
		String line = null;
		try {
			inBuf = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));
			// readLine drops line terminators, so content "AA\nBB" comes back joined as "AABB".
			while ((line = inBuf.readLine()) != null) {
				strBuf.append(line);
			}
		} catch (Exception e) {
			Logger.e("getJsonData() ===> : " + e);
			return null;
		} finally {
			if (inBuf != null) {
				try {
					inBuf.close();
				} catch (Exception e2) {
					Logger.e(e2.toString());
				}
			}
		}

		// A missing file or a read error gives null.
		return strBuf.toString();
	}
}
