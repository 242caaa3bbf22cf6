/*
 * Finds storage volumes by reading /proc/mounts and measures them with StatFs. getStorageList
 * turns each qualifying mount line into a StorageInfo, and getLargestStorage walks that list to
 * return the mount point of the largest volume.
 */
package com.ralrovik.libator;

import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class StorageDrive {

    public static class StorageInfo {

	public final String path;
	public final boolean readonly;
	public final boolean internal;
	public final int display_number;

	private static final String CLASS_NAME = StorageInfo.class.getName();


	StorageInfo(String path, boolean internal, boolean readonly, int display_number) {
	    this.path = path;
	    this.internal = internal;
	    this.readonly = readonly;
	    this.display_number = display_number;
	}

	/**
	 * Internal storage reads "Internal SD card"; otherwise the number appears only from 2 on, so
	 * cards 1 and 2 read "SD card" and "SD card 2", and a read-only volume gets " (Read only)"
	 * appended.
	 */
	public String getDisplayName() {
	    StringBuilder res = new StringBuilder();
	    if (internal) {
		res.append("Internal SD card");
	    } else if (display_number > 1) {
		res.append("SD card " + display_number);
	    } else {
		res.append("SD card");
	    }
	    if (readonly) {
		res.append(" (Read only)");
	    }
	    return res.toString();
	}

	public long getSize() {
	    return getSizeBeforeJBMR2(path);
	}

	public static long getSize(String path) {
	    return getSizeBeforeJBMR2(path);
	}

	/**
	 * Returns the block count times the block size in bytes, or 1 if StatFs throws for the path.
	 */
	private static long getSizeBeforeJBMR2(String path) {
	    try {
		StatFs stat = new StatFs(path);
		long blockCount = stat.getBlockCount();
		long blockSize = stat.getBlockSize();
		return blockCount * blockSize;
	    } catch (Throwable ignored) {
	    }
	    return 1;
	}
    }

    private static final String CLASS_NAME = StorageDrive.class.getName();

    public static String getLargestStorage() {
	String largest = null;
	long largestSize = 0; 

	// The first volume is taken unconditionally, and later ones replace it only when strictly
	// larger, so a tie keeps the earlier mount; an empty list returns null.
	for (StorageInfo storage : StorageDrive.getStorageList()) {

	    if(largest == null) {
		largest = storage.path;
		largestSize = storage.getSize();
	    }
	    else {
		if(storage.getSize() > largestSize) {
		    largest = storage.path;
		    largestSize = storage.getSize();
		}
	    }
	}

	return largest;
    }

    public static List<StorageInfo> getStorageList() {

	List<StorageInfo> list = new ArrayList<StorageInfo>();
	BufferedReader mountsFile = null;
	try {

	    String line;

	    HashSet<String> filesystems = new HashSet<String>();

	    mountsFile = new BufferedReader(new FileReader("/proc/mounts"));
	    Logger.debug(CLASS_NAME, "getStorageList", "/proc/mounts");

	    int numOfExternalCards = 1;

	    while ((line = mountsFile.readLine()) != null) {

		Logger.trace(CLASS_NAME, "getStorageList", line);
		
		// A line must first match one of these loose markers and then, below, come from a vold
		// block device that is not a secure, asec, obb, mapper or tmpfs mount.
		if (line.contains("vfat") 
		    || line.contains("exfat") 
		    || line.contains("/mnt") 
		    || line.contains("/storage/") 
		    || line.contains("card")) {

		    // Fields are device, mount point, type and options, so "/dev/block/vold/x
		    // /storage/sdcard1 vfat rw,dirsync" gives mount "/storage/sdcard1" with readonly
		    // false; a line with fewer than four fields throws and ends the scan.
		    StringTokenizer tokens = new StringTokenizer(line, " ");
		    tokens.nextToken(); // skip device
		    String mount = tokens.nextToken();
		    // Only accepted mounts enter the set, so a mount point that was already accepted and
		    // appears again is skipped.
		    if (filesystems.contains(mount)) {
			continue;
		    }
		    tokens.nextToken(); // skip filesystem type
		    List<String> flags = Arrays.asList(tokens.nextToken().split(","));
		    boolean readonly = flags.contains("ro");

		    if (line.contains("/dev/block/vold")
			    && !line.contains("/mnt/secure")
			    && !line.contains("/mnt/asec")
			    && !line.contains("/mnt/obb")
			    && !line.contains("/dev/mapper")
			    && !line.contains("tmpfs")) {
			filesystems.add(mount);

			// The counter starts at 1 and grows with each accepted mount, giving display numbers
			// 1, 2 and so on in file order; internal is always false here.
			StorageInfo newStorage = new StorageInfo(mount,
								 false,
								 readonly, 
								 numOfExternalCards++);

			Logger.debug(CLASS_NAME, "getStorageList", "Filesystem: " + mount + " size: " + newStorage.getSize());

			list.add(newStorage);
		    }
		}
	    }
	} catch (Throwable ex) {
	    // Any failure, including a short line, stops reading, and the list gathered so far is
	    // still returned after the toast.
	    Logger.warn(CLASS_NAME, "getStorageList", ex);
	    GUI.makeToast("problem with storage: " + ex.toString());
	} finally {
	    try {
		if (mountsFile != null) {
		    mountsFile.close();
		}
	    } catch (IOException e) {
	    }
	}

	return list;
    }
}
