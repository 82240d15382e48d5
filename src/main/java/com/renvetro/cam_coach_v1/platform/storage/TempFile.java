/*
 * Writes a temporary file through a buffered stream. open() recreates the file and opens the
 * stream, write() and flush() push data while external storage is mounted writable, and close()
 * ends the stream and hands the file back. The shared state is the out field, which is null before
 * open() and after close(); isOpen() reports exactly that. close, isOpen and delete are
 * synchronized on the instance, while open, write and flush are not.
 */
package com.renvetro.cam_coach_v1.platform.storage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TempFile {

	private static final boolean D = false;
	
	private static final String TAG = "C3Z TempFile";
	
	/**
	 * The buffer holds 10,240 bytes, so small writes reach the file only when the buffer fills, on
	 * flush(), or on close().
	 */
	private static final int BUFFERED_SIZE = 1024 * 10;

	private final File file;
	private OutputStream out;

	/*************************************************************************
	 * コンストラクタ。指定されたディレクトリとファイル名で一時ファイルを用意する
	 * @param parent 一時ファイルの親ディレクトリ
	 * @param filename 一時ファイルの名前
	 */
	public TempFile(File parent, String filename) {
		this.file = ExternalStorage.getFile(parent, filename);
		this.out = null;
	}
	
	/*************************************************************************
	 * 一時ファイルを開く。既に同名のファイルが存在する場合は削除して新規で作ります
	 * @return 成功した場合、空き容量を返します。失敗した場合は-1を返す
	 */
	public long open() {
		long ret = 0;
		if (null != file) {
			try {
				// Any old file is deleted first, so each open starts from an empty file. Success
				// returns ExternalStorage.getSize(), which is 0 when the mount is not writable, so
				// only -1 signals failure.
				if (true == file.exists()) file.delete();
				file.createNewFile();
				out = new BufferedOutputStream(new FileOutputStream(file), BUFFERED_SIZE);
				if (null == out) out = new BufferedOutputStream(new FileOutputStream(file));
				if (null != out) ret = ExternalStorage.getSize();
			} catch (SecurityException ex) {
				ret = -1;
			} catch (IOException ex) {
				ret = -1;
			}
		}
		return ret;
	}

	/*************************************************************************
	 * 一時ファイルに書き込む
	 * @param written 一時ファイルに書き込むデータのバッファ
	 * @param size 一時ファイルに書き込むデータのサイズ
	 * @return 書き込んだサイズ。失敗した場合は-1、書き込めない状態なら0を返す
	 */
	public int write(byte[] written, int size) {
		int ret = 0;
		// A size larger than written.length makes out.write throw; that exception is caught and
		// the result is -1.
		if (true == ExternalStorage.isWriteable() && null != out) {
			ret = -1;
			try {
				out.write(written, 0, size);
				ret = size;
			} catch (Exception e) { }
		}
		return ret;
	}

	public void flush() {
		// Errors while flushing are ignored here; close() flushes again and reports a failure by
		// returning null.
		if (true == ExternalStorage.isWriteable() && null != out) {
			try {
				out.flush();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Returns the file only after both flush and close succeed. On IOException the stream is
	 * still closed and released, and null is returned.
	 */
	public synchronized File close() {
		File ret = null;
		if (null != out) {
			try {
				out.flush();
				out.close();
				out = null;
				ret = this.file;
			} catch (IOException e) {
				try {
					out.close();
				} catch (IOException e2) {}
				out = null;
			}
		}
		return ret;
	}

	/*************************************************************************
	 * 一時ファイルが開いているか
	 * @return trueならば開いている、 falseなら閉じている
	 */
	public synchronized boolean isOpen() {
		boolean ret = false;
		if (null != out) ret = true;
		return ret;
	}
	
	public synchronized void delete() {
		if (null != file) {
			try {
				// The stream is not touched, so out stays set and isOpen() still reports true
				// after delete().
				if (true == file.exists()) file.delete();
			} catch (SecurityException ex) {}
		}
	}
	
}
