package com.google.android.gms.drive;

/**
 * Stand-in for Google Drive's entry point (Drive is not reached from here).
 */
public final class Drive
{
	public static final DriveApi DriveApi = new DriveApi();

	private Drive()
	{
	}
}
