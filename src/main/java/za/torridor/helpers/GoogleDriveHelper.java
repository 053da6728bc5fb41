/*
 * Wraps one Google Drive API call so any caller holding a client and a folder ID can get a
 * DriveFolder handle through a static method.
 */
package za.torridor.helpers;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;

public final class GoogleDriveHelper {
	private GoogleDriveHelper(){
		//Intentionally empty
	}
	public static DriveFolder getDriveFolder(GoogleApiClient googleApiClient, DriveId folderId) {
		   return Drive.DriveApi.getFolder(googleApiClient, folderId);
	}
}
