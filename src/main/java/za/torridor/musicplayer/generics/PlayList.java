package za.torridor.musicplayer.generics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * An M3U (.m3u, .m3u8) or PLS (.pls, .tampl) playlist file: its entries in file order. M3U8 files
 * are UTF-8, the others ISO-8859-1.
 */
public class PlayList
{
	private final List<PlayListEntry> entries;

	private PlayList(final List<PlayListEntry> entries)
	{
		this.entries = entries;
	}

	public List<PlayListEntry> getAllEntries()
	{
		return entries;
	}

	/**
	 * M3U: every line that is neither empty nor a "#" comment (such as #EXTINF) is a path. PLS: the
	 * "FileN=path" lines.
	 */
	public static PlayList createFromFile(final File file, final boolean utf8) throws IOException
	{
		final boolean pls = MediaLibraryHelper.isPLSPlaylist(file);
		// Taken from the absolute file, since a bare name such as "list.m3u" has no parent and
		// would give null.
		final File folder = file.getAbsoluteFile().getParentFile();
		final List<PlayListEntry> entries = new ArrayList<PlayListEntry>();
		// The caller picks the charset through utf8; the file's extension is not consulted for it.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
				utf8 ? PlaylistHelper.UTF8 : PlaylistHelper.CODING_M3U));
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Trimmed first, so indented lines and lines of only spaces are handled like their
				// bare forms.
				line = line.trim();
				if (pls)
				{
					final int separator = line.indexOf('=');
					// The key must be longer than "File", so "File=x" is skipped, and the prefix
					// matches in any case, so "file1=" counts. Keys such as Title1 or
					// NumberOfEntries are ignored. Entries keep file order, not their numbers.
					if (separator > 4 && line.regionMatches(true, 0, "File", 0, 4))
					{
						entries.add(new PlayListEntry(line.substring(separator + 1).trim(), folder));
					}
				}
				else if (line.length() > 0 && !line.startsWith("#"))
				{
					entries.add(new PlayListEntry(line, folder));
				}
			}
		}
		finally
		{
			// Closed even when reading fails; an empty file yields an empty playlist.
			reader.close();
		}
		return new PlayList(entries);
	}// createFromFile method

	/**
	 * Overwrites the file with the entries' paths, as this file must name them: as PLS when pls is
	 * set, else as M3U, with the #EXTM3U header when m3u is set; in UTF-8 when m3u8 is set.
	 */
	public static void savePlayListTo(final File file, final List<PlayListEntry> items, final boolean pls,
			final boolean m3u, final boolean m3u8) throws IOException
	{
		final File folder = file.getAbsoluteFile().getParentFile();
		// FileOutputStream empties any existing content before writing.
		final Writer writer = new OutputStreamWriter(new FileOutputStream(file),
				m3u8 ? PlaylistHelper.UTF8 : PlaylistHelper.CODING_M3U);
		try
		{
			if (pls)
			{
				writer.write("[playlist]\n");
				for (int i = 0; i < items.size(); i++)
				{
					// Numbered from 1; for two items this writes File1=..., File2=..., then
					// NumberOfEntries=2.
					writer.write("File" + (i + 1) + "=" + items.get(i).getFilePathFor(folder) + "\n");
				}
				writer.write("NumberOfEntries=" + items.size() + "\nVersion=2\n");
			}
			else
			{
				if (m3u)
				{
					writer.write("#EXTM3U\n");
				}
				for (final PlayListEntry item : items)
				{
					// Each path is rewritten for this file's folder, so relative paths read from
					// other playlists still resolve.
					writer.write(item.getFilePathFor(folder) + "\n");
				}
			}
		}
		finally
		{
			writer.close();
		}
	}// savePlayListTo method
}// PlayList class
