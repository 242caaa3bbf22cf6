package com.ralrovik.libator;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;

/**
 * Tools for file management (on Android system)
 */
public class FileToolsAndroid extends FileTools {
	/**
	 * classes own name for logging 
	 */
	private static final String CLASS_NAME = FileToolsAndroid.class.getName();
	
	/**
	 * Delete a single file
	 * @param fname ... name of the file
	 * @param context ... context of the file (if necessary)
	 * @return if file was deleted
	 */
	@Override
  public boolean deleteFile(final String fname, final Object context) {
		// Names beginning with content:/ are storage-access URIs, which need an Android Context;
		// everything else is handled as a plain path.
		if (fname.startsWith("content:/")) { //$NON-NLS-1$
			// Without a usable Context the URI falls back to the plain-file path, which does not
			// resolve a content URI.
			if (context == null || !(context instanceof Context)) { 
				return super.deleteFile(fname, context);
			}
			final DocumentFile file = getDocumentFileFromUri((Context)context, fname);
			// getDocumentFileFromUri may return null, in which case this line throws.
			Logger.info(CLASS_NAME, "deleteFile", "delete: "+file.getUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
  		if (file.isFile()) {
  			return file.delete();
  		} else {
  			return false;
  		}
		}
		return super.deleteFile(fname, context);
  }
	
	/**
	 * Create InputStream for a single file
	 * @param fname ... name of the file
	 * @param context ... context of the file (if necessary)
	 * @return stream of the file or null
	 */
	@Override
  public InputStream getInputStream(final String fname, final Object context) {
		Logger.info(CLASS_NAME, "getInputStream", fname); //$NON-NLS-1$
		if (fname.startsWith("content:/")) { //$NON-NLS-1$
			if (context == null || !(context instanceof Context)) {
				Logger.warn(CLASS_NAME, "getInputStream", "context invalid: "+context); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
	  		try {
	  			InputStream istream;
					Logger.warn(CLASS_NAME, "getInputStream", fname); //$NON-NLS-1$
		  		// The ContentResolver is tried first; the DocumentFile lookup is only a fallback
		  		// when it returns null.
		  		istream = ((Context)context).getContentResolver().openInputStream(Uri.parse(fname));
		  		if (istream == null) {
		  			Logger.warn(CLASS_NAME, "getInputStream", "ContentResolver failed"); //$NON-NLS-1$ //$NON-NLS-2$
						final DocumentFile file = getDocumentFileFromUri((Context)context, fname);
			  		if (file != null && file.exists() && file.isFile()) {
			  			istream = ((Context)context).getContentResolver().openInputStream(file.getUri());
			  		} else {
			  			throw new FileNotFoundException();
			  		}
		  		} else {
		  			Logger.warn(CLASS_NAME, "getInputStream", "from ContentResolver: "+istream); //$NON-NLS-1$
		  		}
			    Logger.warn(CLASS_NAME, "getInputStream", fname+" "+(istream != null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		  		return istream;
				} catch (final Exception e) {
					// After a failure the method falls through to the plain-file lookup below,
					// which then logs and returns null for a content URI.
					Logger.warn(CLASS_NAME, "getInputStream", e); //$NON-NLS-1$
				}
			}
		}
		return super.getInputStream(fname, context);
  }
	
	/**
	 * Create OutputStream for a single file (specify the file directly)
	 * @param fname ... name of the file
	 * @param context ... context of the file (if necessary)
	 * @return stream of the file or null
	 */
	@Override
  public OutputStream getOutputStream(final String fname, final Object context) {
		if (fname.startsWith("content:/")) { //$NON-NLS-1$
			if (context == null || !(context instanceof Context)) {
				return super.getOutputStream(fname, context);
			}
  		try {
  			OutputStream ostream;
				Logger.warn(CLASS_NAME, "getOutputStream", fname); //$NON-NLS-1$
	  		// openOutputStream opens the URI directly; the DocumentFile lookup below is only used
	  		// when that returns null.
	  		ostream = ((Context)context).getContentResolver().openOutputStream(Uri.parse(fname));
	  		if (ostream == null) {
	  			Logger.warn(CLASS_NAME, "getOutputStream", "ContentResolver failed"); //$NON-NLS-1$ //$NON-NLS-2$
					final DocumentFile file = getDocumentFileFromUri((Context)context, fname);
		  		if (file != null && file.exists() && file.isFile()) {
		  			ostream = ((Context)context).getContentResolver().openOutputStream(file.getUri());
		  		} else {
		  			throw new FileNotFoundException();
		  		}
	  		} else {
	  			Logger.warn(CLASS_NAME, "getOutputStream", "from ContentResolver: "+ostream); //$NON-NLS-1$
	  		}
		    Logger.warn(CLASS_NAME, "getOutputStream", fname+" "+(ostream != null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	  		return ostream;
			} catch (final Exception e) {
				Logger.warn(CLASS_NAME, "getOutputStream", e); //$NON-NLS-1$
			}
		}
		return super.getOutputStream(fname, context);
  }
	
	/**
	 * Create OutputStream for a single file (specify directory and filename)
	 * @param dirname ... name of the directory
	 * @param filename ... name of the file
	 * @param context ... context of the file (if necessary)
	 * @return stream of the file or null
	 */
	@Override
  public OutputStream getOutputStream(final String dirname, final String filename, final Object context) {
		if (dirname.startsWith("content:/")) { //$NON-NLS-1$
			if (context == null || !(context instanceof Context)) {
				return super.getOutputStream(dirname, filename, context);
			}
  		try {
  			OutputStream ostream;
				Logger.debug(CLASS_NAME, "getOutputStream", dirname+File.separatorChar+filename); //$NON-NLS-1$
	  		// In the content case getFile returns the URI of an existing child or null, so a null
	  		// document here means the file must be created.
	  		DocumentFile file = getDocumentFileFromUri((Context)context, getFile(dirname, filename, context));
	  		if (file == null || !file.exists() || !file.isFile()) { 
	  			Logger.info(CLASS_NAME, "getOutputStream", "file does not exist: "+filename); //$NON-NLS-1$ //$NON-NLS-2$
		  		final DocumentFile dir = getDocumentFileFromUri((Context)context, dirname);
		  		Logger.debug(CLASS_NAME, "getOutputStream", "dir: "+dir.getUri()); //$NON-NLS-1$ //$NON-NLS-2$
		  		// A missing file is created as text/plain in the given directory before its stream
		  		// is opened.
		  		file = dir.createFile("text/plain", filename); //$NON-NLS-1$
	  		}
	  		// If createFile returned null this throws, and the catch falls back to the plain-path
	  		// overload.
	  		ostream = ((Context)context).getContentResolver().openOutputStream(file.getUri());
	  		Logger.debug(CLASS_NAME, "getOutputStream", filename+" "+(ostream != null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	  		return ostream;
			} catch (final Exception e) {
				Logger.warn(CLASS_NAME, "getOutputStream", e); //$NON-NLS-1$
			}
		}
		return super.getOutputStream(dirname, filename, context);
  }
	
	/**
	 * Check if a name denotes a directory
	 * @param dirname ... name of the directory
	 * @param context ... context of the file (if necessary)
	 * @return if file is directory
	 */
	@Override
	public boolean isDirectory(final String dirname, final Object context) {
		if (dirname == null) {
			return false;
		}
		if (dirname.startsWith("content:/")) { //$NON-NLS-1$
			if (context == null || !(context instanceof Context)) {
				return super.isDirectory(dirname, context);
			}
  		// A failed lookup returns null and makes this line throw.
  		final DocumentFile dir = getDocumentFileFromUri((Context)context, dirname);
  		final boolean res = dir.isDirectory();
	    Logger.info(CLASS_NAME, "isDirectory", dirname+" "+res+" "+dir.getUri()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  		return res;
		}
		return super.isDirectory(dirname, context);
	}
	
	/**
	 * Check if a name denotes a file
	 * @param dirname ... name of the file
	 * @param context ... context of the file (if necessary)
	 * @return if it is a file
	 */
	@Override
	public boolean isFile(final String dirname, final Object context) {
		if (dirname == null) {
			return false;
		}
		if (dirname.startsWith("content:/")) { //$NON-NLS-1$
			if (context == null || !(context instanceof Context)) {
				return super.isFile(dirname, context);
			}
  		final DocumentFile dir = getDocumentFileFromUri((Context)context, dirname);
  		final boolean res = dir.isFile();
	    Logger.warn(CLASS_NAME, "isFile", dirname+" "+res+" "+dir.getUri()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  		return res;
		}
		return super.isFile(dirname, context);
	}
	
	/**
	 * Get subdirectory SUBDIR in DIR
	 * @param dir ... name of the directory
	 * @param subdir ... name of the subdirectory
	 * @param context ... context of the file (if necessary)
	 * @return name of the subdirectory
	 */
	@Override
	public String getSubdir(final String dir, final String subdir, final Object context) {
		Logger.info(CLASS_NAME, "getSubdir", "look for subdir in: "+dir); //$NON-NLS-1$ //$NON-NLS-2$
		// For content URIs the subdirectory is searched among the directory's children by exact
		// name; null means not found or no Context.
		if (dir.startsWith("content:/")) { //$NON-NLS-1$
			if (context == null || !(context instanceof Context)) {
				return null;
			}
			final DocumentFile d = getDocumentFileFromUri((Context)context, dir);
	    for (final DocumentFile f: d.listFiles()) {
      	Logger.debug(CLASS_NAME, "getSubdir", "subdir: "+f.getName()); //$NON-NLS-1$ //$NON-NLS-2$
	    	// Returns the first matching directory; a file with that name is skipped.
	    	if (f.isDirectory() && subdir.equals(f.getName())) {
            Logger.info(CLASS_NAME, "getSubdir", "found subdir: "+f.getUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
	    		return f.getUri().toString();
	      }
	    }
			Logger.info(CLASS_NAME, "getSubdir", "no subdir: "+subdir+" in: "+dir); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return null;
		} else {
			return super.getSubdir(dir, subdir, context);
		}
	}
	
	/**
	 * Get the DocumentFile for a content URI, logging exceptions during accessing external content-providers
	 * @param context ... context used to access the content-provider
	 * @param docuri ... URI of the document
	 * @return document or null
	 */
	private static DocumentFile getDocumentFileFromUri(final Context context, final String docuri) {
    // A null URI, e.g. from a failed getSubdir or getFile, yields null instead of an exception.
    if (docuri == null) {
    	return null;
    }
    try {
    	final DocumentFile d = DocumentFile.fromTreeUri(context, Uri.parse(docuri));
    	// fromTreeUri can resolve a document below a tree back to the tree root, so the returned
    	// URI is checked against the one asked for.
    	if (!docuri.equals(d.getUri().toString())) {
    		Logger.warn(CLASS_NAME, "getDocumentFileFromUri", "wrong dir from DocumentFile.fromTreeUri: "+d.getUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
        final Uri documentUri = Uri.parse(docuri);
        // build the tree document for the exact URI via the hidden constructor
        final Constructor<?> constructor = Class.forName("android.support.v4.provider.TreeDocumentFile").getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class); //$NON-NLS-1$
        constructor.setAccessible(true);
        
        return (DocumentFile) constructor.newInstance(null, context, documentUri);
    	} else {
    		return d;
    	}
    } catch (final Throwable e) {
    	// Any failure, including a missing class or constructor, is logged and gives null.
    	Logger.warn(CLASS_NAME, "getDocumentFileFromUri", e); //$NON-NLS-1$
    }
    return null;
  }
	
	/**
	 * Get FILE in DIR
	 * @param dir ... name of the directory
	 * @param file ... filename of the file to get
	 * @param context ... context of the file (if necessary)
	 * @return name of the file
	 */
	@Override
	public String getFile(final String dir, final String file, final Object context) {
		// For content URIs the file must already exist as a child; only then is a URI returned,
		// otherwise null.
		if (dir.startsWith("content:/")) { //$NON-NLS-1$
			if (context == null || !(context instanceof Context)) {
				return null;
			}
			final DocumentFile d = getDocumentFileFromUri((Context)context, dir);
	    for (final DocumentFile f: d.listFiles()) {
      	Logger.debug(CLASS_NAME, "getFile", "file: "+f.getName()); //$NON-NLS-1$ //$NON-NLS-2$
	    	if (f.isFile() && file.equals(f.getName())) {
	    		return f.getUri().toString();
	      }
	    }
			Logger.info(CLASS_NAME, "getFile", "no file: "+file+" in: "+dir); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return null;
		} else {
			return super.getFile(dir, file, context);
		}
	}

	/**
	 * Create a subdirectory DIR with name SUBDIR
	 * @param dir ... name of the directory
	 * @param subdir ... name of the subdirectory to create
	 * @param context ... context of the file (if necessary)
	 * @return if subdirectory could be created
	 */
	@Override
	public boolean createSubdir(final String dir, final String subdir, final Object context) {
		if (dir.startsWith("content:/")) { //$NON-NLS-1$
			if (context == null || !(context instanceof Context)) {
				return super.createSubdir(dir, subdir, context);
			}
  		final DocumentFile d = getDocumentFileFromUri((Context)context, dir);
  		// createDirectory may create a renamed sibling if the name exists; success means only that
  		// some directory was created.
  		final DocumentFile d1 = d.createDirectory(subdir);
      Logger.warn(CLASS_NAME, "createSubdir", dir+" "+(d1 != null ? d1.getUri() : null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  		return d1 != null;
		}
		return super.createSubdir(dir, subdir, context);
	}
	
	/**
	 * Removes a subdirectory DIR with name SUBDIR
	 * @param dir ... name of the directory
	 * @param subdir ... name of the subdirectory to delete
	 * @param context ... context of the file (if necessary)
	 * @return if subdirectory could be deleted
	 */
	@Override
	public boolean removeSubdir(final String dir, final String subdir, final Object context) {
		if (dir.startsWith("content:/")) { //$NON-NLS-1$
			if (context == null || !(context instanceof Context)) {
				return super.removeSubdir(dir, subdir, context);
			}
  		// The subdirectory is looked up by name first; if it is missing d is null and the lookup
  		// below yields null, so false is returned.
  		final String d = getSubdir(dir, subdir, context);
  		final DocumentFile ds = getDocumentFileFromUri((Context)context, d);
  		if (ds == null) {
  			return false;
  		}
  		final DocumentFile[] files = ds.listFiles();
  		// Only an empty subdirectory is deleted; one with contents is left and false is returned.
  		if (files == null || files.length == 0) {
	  		final boolean res = ds.delete();
	      Logger.warn(CLASS_NAME, "removeSubdir", d+" "+res); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	  		return res;
  		} else {
	      Logger.warn(CLASS_NAME, "removeSubdir", "not empty: "+d); //$NON-NLS-1$ //$NON-NLS-2$
  			return false;
  		}
		}
		return super.removeSubdir(dir, subdir, context);
	}


  /**
   * Converting methods for (internal) URIs
   * @param context ... context used to query content-providers
   * @param uri ... URI to convert
   * @return file path or null
   */
	public static String getPath(final Context context, final Uri uri) {
    if (DocumentsContract.isDocumentUri(context, uri)) {
    	if (isExternalStorageDocument(uri)) {
		    final String docId = DocumentsContract.getDocumentId(uri);
		    // Document ids look like primary:Download/x; split[1] is the path below the volume
		    // root.
		    final String[] split = docId.split(":"); //$NON-NLS-1$
		    final String type = split[0];
		    if ("primary".equalsIgnoreCase(type)) { //$NON-NLS-1$
		    	// Only the primary volume maps to a path; other volumes fall through to return
		    	// null.
		    	return Environment.getExternalStorageDirectory() + "/" + split[1]; //$NON-NLS-1$
		    }
		    // TODO handle non-primary volumes
    	} else if (isDownloadsDocument(uri)) {
		    final String id = DocumentsContract.getDocumentId(uri);
		    // Only a numeric document id is resolved here; any other id gives null.
		    final long numId;
		    try {
		    	numId = Long.parseLong(id);
		    } catch (final NumberFormatException e) {
		    	return null;
		    }
		    final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), numId); //$NON-NLS-1$
		    return getDataColumn(context, contentUri, null, null);
    	} else if (isMediaDocument(uri)) {
		    final String docId = DocumentsContract.getDocumentId(uri);
		    final String[] split = docId.split(":"); //$NON-NLS-1$
		    final String type = split[0];
		    // For a type other than image, video or audio the query below runs with a null URI.
		    Uri contentUri = null;
		    if ("image".equals(type)) { //$NON-NLS-1$
		      contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		    } else if ("video".equals(type)) { //$NON-NLS-1$
		      contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		    } else if ("audio".equals(type)) { //$NON-NLS-1$
		      contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; 
		    }
		    final String selection = "_id=?"; //$NON-NLS-1$
		    final String[] selectionArgs = new String[] {
		      split[1]
		    };
		    return getDataColumn(context, contentUri, selection, selectionArgs);
    	}
    } else if ("content".equalsIgnoreCase(uri.getScheme())) { //$NON-NLS-1$
	    // For this authority the last path segment is returned in place of a queried path.
	    if (isGooglePhotosUri(uri)) {
	      return uri.getLastPathSegment();
	    } else {
	    	return getDataColumn(context, uri, null, null);
	    }
    } else if ("file".equalsIgnoreCase(uri.getScheme())) { //$NON-NLS-1$
    	return uri.getPath();
    }

    return null;
  }

	/**
   * Get the value of the data column for this Uri. This is useful for
   * MediaStore Uris, and other file-based ContentProviders.
   * 
   * @param context The context.
   * @param uri The Uri to query.
   * @param selection (Optional) Filter used in the query.
   * @param selectionArgs (Optional) Selection arguments used in the query.
   * @return The value of the _data column, which is typically a file path.
   */
  public static String getDataColumn(final Context context, final Uri uri, final String selection, final String[] selectionArgs) {
    Cursor cursor = null;
    final String column = "_data"; //$NON-NLS-1$
    final String[] projection = {
      column
    };

    try {
      cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
    	// An empty result or a null cursor gives null.
    	if (cursor != null && cursor.moveToFirst()) {
        final int column_index = cursor.getColumnIndexOrThrow(column);
        return cursor.getString(column_index);
      }
    } finally {
      // The cursor is closed on every path, including the early return inside the try.
      if (cursor != null) cursor.close();
    }
    return null;
  }


  /**
   * @param uri The Uri to check.
   * @return Whether the Uri authority is ExternalStorageProvider.
   */
  public static boolean isExternalStorageDocument(final Uri uri) {
    return "com.android.externalstorage.documents".equals(uri.getAuthority()); //$NON-NLS-1$
  }

  /**
   * @param uri The Uri to check.
   * @return Whether the Uri authority is DownloadsProvider.
   */
  public static boolean isDownloadsDocument(final Uri uri) {
    return "com.android.providers.downloads.documents".equals(uri.getAuthority()); //$NON-NLS-1$
  }

  /**
   * @param uri The Uri to check.
   * @return Whether the Uri authority is MediaProvider.
   */
  public static boolean isMediaDocument(final Uri uri) {
    return "com.android.providers.media.documents".equals(uri.getAuthority()); //$NON-NLS-1$
  }

  /**
   * @param uri The Uri to check.
   * @return Whether the Uri authority is Google Photos.
   */
  public static boolean isGooglePhotosUri(final Uri uri) {
    return "com.google.android.apps.photos.content".equals(uri.getAuthority()); //$NON-NLS-1$
  }
  
}
