/*
 * Shows a single-choice dialog listing the media library's playlist files after a leading
 * create-new entry, then hands the chosen path to a RunnableWithPlaylist. The constructor
 * snapshots the playlists and builds their labels, and showDialog must be called afterwards to
 * display them. Picking an existing file either runs the runnable at once or first asks about
 * overwriting it. Picking the first entry opens a filename prompt, and cancelling runs the
 * optional cancel callback.
 */
package za.torridor.musicplayer.generics;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.List;

import za.torridor.musicplayer.R;

public class PlaylistSelector
{
	private final String playlistExtension;

	private final RunnableWithPlaylist runnableWithPlaylist;

	private final Runnable cancelRunnable;

	/**
	 * When true, choosing an existing playlist runs the runnable without the overwrite question;
	 * the value is also forwarded to the filename prompt.
	 */
	private final boolean overwriteSelectedWithoutAsking;

	/**
	 * Only forwarded to the filename prompt; this class never reads it for its own choices.
	 */
	private final boolean overwriteEnteredWithoutAsking;

	public PlaylistSelector(final String playlistExtension, final RunnableWithPlaylist runnableWithPlaylist,
			final Runnable cancelRunnable, final boolean overwriteSelectedWithoutAsking,
			final boolean overwriteEnteredWithoutAsking)
	{
		this.playlistExtension = playlistExtension;

		this.runnableWithPlaylist = runnableWithPlaylist;

		this.cancelRunnable = cancelRunnable;

		this.overwriteSelectedWithoutAsking = overwriteSelectedWithoutAsking;

		this.overwriteEnteredWithoutAsking = overwriteEnteredWithoutAsking;

		// Taken from the activity singleton here, so the selector is bound to whichever activity
		// is current when it is built.
		activity = AbstractMusicPlayerEliteActivity.getInstance();

		playlists = MediaLibraryHelper.getInstance().getPlaylistFilepaths();
		// index 0 is reserved for the "create playlist" entry
		playlists.add(0, null);
		playlistNames = new CharSequence[playlists.size()];
		playlistNames[0] = "[" + activity.getString(R.string.create_playlist) + "]";
		// Starts at 1 because slot 0 holds null; e.g. files a.m3u and b.m3u give labels of the
		// bracketed create text, then "a.m3u" and "b.m3u" at matching indices.
		for (int i = 1; i < playlists.size(); i++)
		{
			playlistNames[i] = playlists.get(i).getName();
		}
	}

	private final AbstractMusicPlayerEliteActivity activity;

	private final List<File> playlists;

	private final CharSequence[] playlistNames;

	public void showDialog()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.please_select_playlist));
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				AbstractMusicPlayerEliteActivity.safeDialogDismiss(dialog);
				if (cancelRunnable != null)
				{
					cancelRunnable.run();
				}
			}// new DialogInterface.OnCancelListener()
		});// builder.setOnCancelListener
		// -1 leaves no item preselected; the click index maps straight into playlists because both
		// share the null-at-0 layout.
		builder.setSingleChoiceItems(playlistNames, -1, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int item)
			{
				if (item > 0)
				{
					final File playlist = playlists.get(item);
					// The path is stored before either branch, so the runnable sees it whether it
					// runs now or after the user confirms the overwrite.
					runnableWithPlaylist.setPlaylistPath(playlist.getAbsolutePath());
					if (overwriteSelectedWithoutAsking)
					{
						runnableWithPlaylist.run();
					}
					else
					{
						activity.showDialog(
								R.string.playlist_already_exists,
								activity.getString(R.string.overwrite_file) + " : " + playlist.getAbsolutePath(), R.string.yes, R.string.no,
								runnableWithPlaylist, null);
					}
				}
				else
				{
					showTextInput();
				}
				// Closes the list in both branches, after the follow-up dialog or prompt has been
				// started.
				AbstractMusicPlayerEliteActivity.safeDialogDismiss(dialog);
			}
		});

		final AlertDialog playlistDialog = builder.create();
		playlistDialog.setCancelable(true);
		// Touching outside counts as a cancel, so the cancel listener above and its callback run
		// in that case too.
		playlistDialog.setCanceledOnTouchOutside(true);

		// Display is posted through runOnUiThread, so the dialog is shown on the UI thread even if
		// showDialog is called from elsewhere.
		activity.runOnUiThread(new AbstractMusicPlayerEliteActivity.AlertDialogDisplayerRunnable(playlistDialog));
	}// showDialog method

	private void showTextInput()
	{
		activity.showPlaylistFilenameInput(runnableWithPlaylist, cancelRunnable, overwriteSelectedWithoutAsking,
				overwriteEnteredWithoutAsking, playlistExtension);
	}// showTextInput method
}// PlaylistSelector class
