/*
 * Contract each table gives the open helper: its name and creation SQL.
 */
package com.renvetro.cam_coach_v1.platform.database;

public interface BaseTable {
	public String[] getOnCreateCmd();
	public String getTableName();
}
