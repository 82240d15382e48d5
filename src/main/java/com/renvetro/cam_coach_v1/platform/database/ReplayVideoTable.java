/*
 * Defines the replay video table: its name, its column names and the single CREATE TABLE statement
 * the open helper runs.
 */
package com.renvetro.cam_coach_v1.platform.database;

import android.provider.BaseColumns;

public class ReplayVideoTable implements BaseTable {

	static public final String TABLE_NAME = "replayvideotable";
	/**
	 * _ID and _COUNT come from BaseColumns; _ID autoincrements, DATA is text and DRAW_BLOB holds
	 * binary data.
	 */
	static public final String CMD_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" +
			Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			Columns._COUNT + " INTEGER," +
			Columns.VIDEO_ID + " INTEGER," +
			Columns.DATETIME + " INTEGER," +
			Columns.DATA + " TEXT," +
			Columns.DRAW_BLOB + " BLOB" + ");";

	/**
	 * Extending BaseColumns makes _ID and _COUNT available alongside the table's own columns.
	 */
	public interface Columns extends BaseColumns {
		public static final String VIDEO_ID = "replayvideotable_video_id";
		public static final String DATETIME = "replayvideotable_datetime";
		public static final String DATA = "replayvideotable_data";
		public static final String DRAW_BLOB = "replayvideotable_draw_blob";
	}

	@Override
	public String[] getOnCreateCmd() {
		String[] ret = new String[] {CMD_CREATE_TABLE};
		return ret;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
