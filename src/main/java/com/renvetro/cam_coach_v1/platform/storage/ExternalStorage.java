/*
 * Static helpers over the primary external storage that check its mount state, find its root,
 * report free bytes, and resolve or create directories and files under the root. Each query reads
 * Environment.getExternalStorageState() afresh, so the results follow the current mount state.
 * getDirectory relies on isReadable, getRootDirectory and isWriteable, and getFile(String, String)
 * relies on getDirectory. Failures come back as null or 0 instead of exceptions.
 */
package com.renvetro.cam_coach_v1.platform.storage;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;

public class ExternalStorage {

	private static final String SLASH = "/";
	
	private ExternalStorage() {}

	/*************************************************************************
	 * 外部ストレージが書き込み可能か
	 */
	public static boolean isWriteable() {
		boolean ret = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			ret = true;
		}
		return ret;
	}
	
	/*************************************************************************
	 * 外部ストレージが読み込み可能か
	 */
	public static boolean isReadable() {
		boolean ret = false;
		// A writable mount also counts as readable, so the read-only state is checked only when
		// the mount is not writable.
		if (true == ExternalStorage.isWriteable()) {
			ret = true;
		} else {
			if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
				ret = true;
			}
		}
		return ret;
	}

	/***********************************************************************
	 * 外部ストレージのルートディレクトリを取得
	 */
	public static File getRootDirectory() {
		File ret = null;
		if (true == ExternalStorage.isWriteable()) {
			ret = Environment.getExternalStorageDirectory();
		}
		return ret;
	}

	/***********************************************************************
	 * 外部ストレージの空き容量(byte)を取得
	 */
	public static long getSize() {
		long ret = 0;
		if (true == ExternalStorage.isWriteable()) {
			File extStorage = Environment.getExternalStorageDirectory();
			StatFs fs = null;
			if (null != extStorage) {
				try {
					fs = new StatFs(extStorage.getCanonicalPath());
				} catch (IOException e) {}
				// If the canonical path could not be resolved, fs is still null and the result
				// stays 0.
				if (null != fs) {
					// Both factors are widened to long before multiplying because an int product
					// can overflow: 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000,
					// above the int maximum of 2,147,483,647.
					ret = (long)fs.getBlockSize() * (long)fs.getAvailableBlocks();
				}
			}
		}
		return ret;
	}

	/***********************************************************************
	 * 外部ストレージにあるディレクトリを取得
	 * <ルートディレクトリ>/dir がストレージに存在しない場合は作成される
	 * @param dir ディレクトリ
	 */
	public static File getDirectory(String dir) {
		File ret = null;
		if (true == ExternalStorage.isReadable()) {
			// The root is returned only while the mount is writable, so on a read-only mount
			// parent is null and the method returns null.
			File parent = ExternalStorage.getRootDirectory();
			String path = null;
			if (null != parent) {
				try {
					path = parent.getCanonicalPath();
				} catch (IOException e) {}
			}
			if (null != path) {
				// A separator is appended only when the path lacks one, so /storage/emulated/0
				// plus photos gives /storage/emulated/0/photos.
				String separator = path.substring(path.length() - 1);
				if (false == SLASH.equals(separator)) {
					path = path.concat(SLASH);
				}
				File target = new File(path.concat(dir));
				// An existing path is returned as it is. A missing one is created only on a
				// writable mount, and a read-only state or a SecurityException gives null.
				if (false == target.exists()) {
					if (true == ExternalStorage.isWriteable()) {
						try {
							target.mkdirs();
						} catch (SecurityException e) {
							target = null;
						}
					} else {
						target = null;
					}
				}
				ret = target;
			}
		}
		return ret;
	}

	/***********************************************************************
	 * 外部ストレージにあるファイルを取得
	 * <ルートディレクトリ>/dir がストレージに存在しない場合は
	 * <ルートディレクトリ>/dir が作成される
	 * @param dir ディレクトリ
	 * @param filename ファイル名
	 */
	public static File getFile(String dir, String filename) {
		File ret = null;
		File parent = ExternalStorage.getDirectory(dir);
		if (null != parent) {
			ret = new File(parent, filename);
		}
		return ret;
	}

	/***********************************************************************
	 * parent 直下のファイルを取得する
	 * @param parent 親ディレクトリ
	 * @param filename ファイル名
	 */
	public static File getFile(File parent, String filename) {
		File ret = new File(parent, filename);
		return ret;
	}
}
