/*
 * Creates and upgrades the replay SQLite database from a list of BaseTable definitions, running
 * each table's create statements in order.
 */
package com.renvetro.cam_coach_v1.platform.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvetro.cam_coach_v1.R;

public class ReplayDatabaseOpenHelper extends SQLiteOpenHelper {

	private static final boolean D = false;
	private static final String TAG = ReplayDatabaseOpenHelper.class.getSimpleName();

	public ReplayDatabaseOpenHelper(Context context) {
		// Name and version come from string resources; a version string that is not an integer
		// throws NumberFormatException at construction.
		super(context, context.getString(R.string.str_replay_database_name), null, Integer.valueOf(context.getString(R.string.str_replay_database_version)));
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		BaseTable[] tables = new BaseTable[] {
				new ReplayVideoTable(),
		};
		if(tables != null) {
			for(BaseTable table: tables) {
				String[] cmds = table.getOnCreateCmd();
				if(cmds != null) {
					for(String sql: cmds) {
						db.execSQL(sql);
					}
				}
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		BaseTable[] tables = new BaseTable[] {
				new ReplayVideoTable(),
		};
		for(BaseTable table: tables) {
			// Drops every listed table and then recreates it, so all stored replay rows are lost
			// on an upgrade.
			db.execSQL("DROP TABLE IF EXISTS " + table.getTableName());
		}
		onCreate(db);
	}
}
