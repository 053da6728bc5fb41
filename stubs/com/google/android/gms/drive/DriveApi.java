package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Google Drive API (Drive is not reached from here): hands out folder handles.
 */
public class DriveApi
{
	public DriveFolder getFolder(final GoogleApiClient client, final DriveId folderId)
	{
		return new DriveFolder(folderId);
	}
}
