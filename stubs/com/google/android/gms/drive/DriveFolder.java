package com.google.android.gms.drive;

/**
 * Stand-in for a Google Drive folder handle (Drive is not reached from here): the folder of one id.
 */
public class DriveFolder
{
	private final DriveId driveId;

	DriveFolder(final DriveId driveId)
	{
		this.driveId = driveId;
	}

	public DriveId getDriveId()
	{
		return driveId;
	}
}
