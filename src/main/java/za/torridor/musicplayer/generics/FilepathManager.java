/*
 * Static helpers that turn stored track paths into usable File objects. cleanPath strips leading
 * file-scheme prefixes, and getRealPath maps emulated storage prefixes onto a fixed sdcard root.
 * decodeUrl percent-decodes while keeping plus signs, and getFile(TrackDescription) retries under
 * the track root when the path does not exist. The prefix table and its key lengths are built once
 * in the static block.
 */
package za.torridor.musicplayer.generics;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import za.torridor.helpers.PathHelper;

public class FilepathManager {

	private static final Map<String, String> realPathPerEmulatedPath;
	private static final List<Integer> prefixLengths;
	private static final int minPrefixLength;
	
	static{
		// Both emulated prefixes map to the same real root.
		final Map<String, String> paths = new HashMap<String, String>(2 /*N.O. of values*/);
		paths.put("/storage/emulated/legacy", "/storage/sdcard0");
		paths.put("/storage/emulated/0", "/storage/sdcard0");
		realPathPerEmulatedPath = paths;
		
		// The key lengths are 24 and 19; getRealPath tests one prefix of each length instead of
		// scanning the whole path.
		final List<Integer> lengths = new ArrayList<Integer>(2);
		int min = Integer.MAX_VALUE;
		for (final String key:realPathPerEmulatedPath.keySet()){
			final int length = key.length();
			lengths.add(length);
			if (length < min)
				min = length;
		}
		prefixLengths = lengths;
		minPrefixLength = min;
	}
	
	private FilepathManager() {
	}
	
	public static String getRealPath(String emulatedPath){
		if (emulatedPath == null)
			return null;
		String remainder = emulatedPath.trim();
		int lengthLeft = remainder.length();
		
		// Input shorter than the shortest prefix, 19 characters, is returned unchanged and
		// untrimmed.
		if (lengthLeft < minPrefixLength)
			return emulatedPath;
		
		String replaced = null;
		// The prefix lengths differ, so at most one key can match, and HashMap iteration order
		// does not change the result.
		for (final Integer length:prefixLengths){
			if (length > lengthLeft)
				continue;
			final String start = remainder.substring(0, length);
			replaced = realPathPerEmulatedPath.get(start);
			if (replaced != null){
				// E.g. "/storage/emulated/0/Music/a.mp3" becomes "/storage/sdcard0/Music/a.mp3". A
				// match is built from the trimmed input, while no match returns the original
				// string.
				remainder = remainder.substring(length);
				replaced += remainder;
				return replaced;
			}
		}
		return emulatedPath;
	}

	public static String cleanPath(String filepath) {
		if (filepath == null)
			return null;

		if (filepath != null)
			filepath = filepath.trim();

		while ((filepath != null) && filepath.startsWith("file:///file:"))
			filepath = filepath.substring("file:///".length());

		if (filepath != null)
			filepath = filepath.trim();
		while ((filepath != null) && filepath.startsWith("file://file:"))
			filepath = filepath.substring("file://".length());

		if (filepath != null)
			filepath = filepath.trim();
		while ((filepath != null) && filepath.startsWith("file:/file:"))
			filepath = filepath.substring("file:/".length());

		if (filepath != null)
			filepath = filepath.trim();
		while ((filepath != null) && filepath.startsWith("file:"))
			filepath = filepath.substring("file:".length());

		if (filepath != null)
			filepath = filepath.trim();

		return filepath;
	}
	public static File getFile(String filepath){
		return (filepath == null) ? null : new File(cleanPath(filepath));
	}

	public static String decodeUrl(String filepath, String charSet) throws UnsupportedEncodingException{
		if (filepath != null){
			// Escaping plus as %2b keeps it a literal plus, since URLDecoder would otherwise turn
			// it into a space; dot and hyphen decode back to themselves.
			filepath = filepath.replaceAll("\\+", "%2b");
			filepath = filepath.replaceAll("\\.", "%2e");
			filepath = filepath.replaceAll("\\-", "%2d");
		}
		return 	URLDecoder.decode(filepath, "UTF-8");
	}

	public static File getFile(MediaPlayerHelper.TrackDescription trackDescription){
		if (trackDescription == null)
			return null;
		File file = getFile(trackDescription.getFilePath());
		if (file == null)
			return null;
		if (! PathHelper.fileExists(file)){
			if (trackDescription.getTrackRoot() != null){
				// A missing path is retried under the root, e.g. root "/r" with "/a.mp3" gives
				// "/r/a.mp3"; with a null root the missing file is returned as is.
				file = new File(trackDescription.getTrackRoot(), file.getAbsolutePath());
			}
		}
		
		return file;
	}
}
