package com.google.android.gms.drive;

/**
 * Stand-in for Google Drive's resource id (Drive is not reached from here): the id of one Drive
 * resource.
 */
public class DriveId
{
	private final String resourceId;

	public DriveId(final String resourceId)
	{
		this.resourceId = resourceId;
	}

	public String getResourceId()
	{
		return resourceId;
	}
}
