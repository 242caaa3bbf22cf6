package com.ralrovik.libator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tools for file management (on Java system)
 */
public class FileTools {
	/**
	 * classes own name for logging 
	 */
	private static final String CLASS_NAME = FileTools.class.getName();

	/**
	 * Test if a directory is writeable
	 * @param dirname ... name of the directory
	 * @param context ... context of the directory (if necessary)
	 * @return if directory is writeable
	 */
	public boolean writeTestFile(final String dirname, final Object context) {
		// A write succeeds only if the directory exists and accepts a new file; the file is then
		// removed again.
		try {
			final String fname = getFile(dirname, "test.txt", context); //$NON-NLS-1$
			final OutputStream os = new FileOutputStream(fname);
			os.write("writeable\n".getBytes());    //$NON-NLS-1$
			os.close();
			// Result of the delete is ignored, so a test.txt that cannot be removed is left behind
			// while true is still returned.
			deleteFile(getFile(dirname, "test.txt", context), context); //$NON-NLS-1$
			return true;
		} catch (final Exception e) {
			// Any failure, including a null or unmapped file name from a subclass, is reported to
			// the user and returns false.
			GUI.makeToast("Directory not writeable: "+dirname);						     //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * Delete a single file
	 * @param fname ... name of the file
	 * @param context ... context of the file (if necessary)
	 * @return if file was deleted
	 */
	public boolean deleteFile(final String fname, final Object context) {
		final File file = new File(fname);
		return file.delete();
	}

	/**
	 * Create InputStream for a single file
	 * @param fname ... name of the file
	 * @param context ... context of the file (if necessary)
	 * @return stream of the file or null
	 */
	public InputStream getInputStream(final String fname, final Object context) {
		try {
			return new FileInputStream(fname);
		} catch (final FileNotFoundException e) {
			Logger.warn(CLASS_NAME, "getInputStream", e); //$NON-NLS-1$
			return null;
		}
	}
	
	/**
	 * Create OutputStream for a single file (specify the file directly)
	 * @param fname ... name of the file
	 * @param context ... context of the file (if necessary)
	 * @return stream of the file or null
	 */
	public OutputStream getOutputStream(final String fname, final Object context) {
		try {
			// Opening truncates an existing file; a missing or unwritable path yields null without
			// a log entry.
			return new FileOutputStream(fname);
		} catch (final FileNotFoundException e) {
		  return null;
		}
	}
		
	/**
	 * Create OutputStream for a single file (specify directory and filename)
	 * @param dirname ... name of the directory
	 * @param filename ... name of the file
	 * @param context ... context of the file (if necessary)
	 * @return stream of the file or null
	 */
	public OutputStream getOutputStream(final String dirname, final String filename, final Object context) {
		return getOutputStream(getFile(dirname, filename, context), context);
	}
		
	/**
	 * Check if a name denotes a directory
	 * @param dirname ... name of the directory
	 * @param context ... context of the file (if necessary)
	 * @return if file is directory
	 */
	public boolean isDirectory(final String dirname, final Object context) {
  	// Appending the separator makes a name that denotes a plain file fail to resolve as a
  	// directory.
  	final File dir = new File(dirname+File.separatorChar);
  	return dir.isDirectory();
	}
		
	/**
	 * Check if a name denotes a file
	 * @param dirname ... name of the file
	 * @param context ... context of the file (if necessary)
	 * @return if it is a file
	 */
	public boolean isFile(final String dirname, final Object context) {
  	final File file = new File(dirname);
  	return file.isFile();
	}
		
	/**
	 * Get subdirectory SUBDIR in DIR
	 * @param dir ... name of the directory
	 * @param subdir ... name of the subdirectory
	 * @param context ... context of the file (if necessary)
	 * @return name of the subdirectory
	 */
	public String getSubdir(final String dir, final String subdir, final Object context) {
		// Only builds the path; it does not check that the subdirectory exists.
		final String fname = dir + File.separatorChar + subdir;
		return fname;
	}
	
	/**
	 * Get FILE in DIR
	 * @param dir ... name of the directory
	 * @param file ... filename of the file to get
	 * @param context ... context of the file (if necessary)
	 * @return name of the file
	 */
	public String getFile(final String dir, final String file, final Object context) {
		final String fname = dir + File.separatorChar + file;
		return fname;
	}

	/**
	 * Create a subdirectory DIR with name SUBDIR
	 * @param dir ... name of the directory
	 * @param subdir ... name of the subdirectory to create
	 * @param context ... context of the file (if necessary)
	 * @return if subdirectory could be created
	 */
	public boolean createSubdir(final String dir, final String subdir, final Object context) {
		final String fname = dir + File.separatorChar + subdir;
		final File d = new File(fname);
		// mkdirs also creates missing parent directories and returns false if the directory
		// already exists.
		return d.mkdirs();
	}
	
	/**
	 * Removes a subdirectory DIR with name SUBDIR
	 * @param dir ... name of the directory
	 * @param subdir ... name of the subdirectory to delete
	 * @param context ... context of the file (if necessary)
	 * @return if subdirectory could be deleted
	 */
	public boolean removeSubdir(final String dir, final String subdir, final Object context) {
		final String fname = dir + File.separatorChar + subdir;
		final File d = new File(fname);
		// File.delete removes only an empty directory and returns false otherwise.
		return d.delete();
	}

}
