/*
 * Finds, saves, archives, renames and deletes call and manual recordings, each described by a
 * serialized Recording metadata file kept apart from its audio file. Listing runs through the
 * chain of getRecordsList overloads. These read the external directory when storage is mounted and
 * then the internal one, keep only playable entries in the wanted archive state, and cache each
 * list per storage, type and state. Every save, archive or delete drops the matching cached lists
 * so the next listing rereads the directory. getInstance must be called first, since it sets the
 * static Context that every string and directory lookup uses.
 */
package com.ixrino.calrec.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ixrino.calrec.C;
import com.ixrino.calrec.R;
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.bo.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class RecordManager {
	private static final String LOG_TAG = "RecordManager";
	/**
	 * Directory kinds passed to getDirectory, which picks external or internal storage and the
	 * metadata or audio folder.
	 */
	private static final int DIR_EXT_META = 0;
	private static final int DIR_EXT_FILES = 1;
	private static final int DIR_INT_META = 2;
	private static final int DIR_INT_FILES = 3;
	/**
	 * Archive-state filters: ANY keeps every playable record, while NON_ARCHIVED and ARCHIVED also
	 * test Recording.getArchived().
	 */
	private static final int RECORD_STATE_ANY = 0;
	private static final int RECORD_STATE_NON_ARCHIVED = 1;
	private static final int RECORD_STATE_ARCHIVED = 2;
	/**
	 * Only RECORD_TYPE_CALL selects the call folders; any other value is given the notes folders.
	 */
	private static final int RECORD_TYPE_CALL = 0;
	private static final int RECORD_TYPE_MANUAL = 1;
	/**
	 * Shared by every static helper and replaced on each getInstance call, so lookups use the most
	 * recent Context passed in.
	 */
	private static Context context;

	private static RecordManager instance;

	/**
	 * Rewrites the metadata path of each archived record so that a doubled ".arc.arc" ending
	 * becomes ".arc", then saves the metadata under that path. Any exception is printed and skips
	 * the remaining records, since the try wraps the whole loop.
	 */
	public void fixRecords() {
		try {
			List<Recording> toFix = getAllAvailableArchivedRecords();

			for (Recording r : toFix) {
				r.setPathToMetadata(r.getPathToMetadata().replace(".arc.arc",
						".arc"));
				updateRecordingMetadata(r);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<Recording> getRecordsList() throws ServiceException {
		return getRecordsList(true);
	}

	public List<Recording> getAllAvailableRecords() throws ServiceException {
		return getAllAvailableRecords(RECORD_STATE_NON_ARCHIVED);
	}

	public List<Recording> getAllAvailableArchivedRecords()
			throws ServiceException {
		return getAllAvailableRecords(RECORD_STATE_ARCHIVED);
	}

	/**
	 * Filters non-archived call records from both storages by start time; a record starting
	 * exactly at timestamp is left out.
	 */
	public List<Recording> getCallRecordsBefore(long timestamp)
			throws ServiceException {

		List<Recording> all = getAllAvailableRecords();

		List<Recording> old = new ArrayList<Recording>();
		for (Recording rec : all) {
			if (rec.getRecordingStart() < timestamp) {
				old.add(rec);
			}
		}
		return old;
	}

	/**
	 * Uses compat mode, so the cache is bypassed and only names ending in the plain metadata
	 * suffix are read; of those, only records whose archived flag is set are kept.
	 */
	public List<Recording> getOldArchivedRecords() throws ServiceException {
		List<Recording> list = new ArrayList<Recording>();
		if (isExternalStorageAvailable()) {
			list.addAll(getRecordsList(true, false, RECORD_TYPE_CALL,
					RECORD_STATE_ARCHIVED, true));
		}

		list.addAll(getRecordsList(false, false, RECORD_TYPE_CALL,
				RECORD_STATE_ARCHIVED, true));
		return list;
	}

	private List<Recording> getAllAvailableRecords(int recordState)
			throws ServiceException {
		return getAllAvailableRecords(false, RECORD_TYPE_CALL, recordState);
	}

	public List<Recording> getAllAvailableManualRecords()
			throws ServiceException {
		return getAllAvailableRecords(false, RECORD_TYPE_MANUAL,
				RECORD_STATE_NON_ARCHIVED);
	}

	/**
	 * External results come first in the returned list. An unmounted external store is skipped,
	 * but an unusable internal directory still throws.
	 */
	private List<Recording> getAllAvailableRecords(boolean log, int recType,
			int recordState) throws ServiceException {
		List<Recording> list = new ArrayList<Recording>();
		if (isExternalStorageAvailable()) {
			list.addAll(getRecordsList(true, log, recType, recordState));
		}
		list.addAll(getRecordsList(false, log, recType, recordState));

		return list;
	}

	/**
	 * RECORD_STATE_ANY counts archived and non-archived playable call records together.
	 */
	public int getAllAvailableRecordsCount() throws ServiceException {
		return getAllAvailableRecords(false, RECORD_TYPE_CALL,
				RECORD_STATE_ANY).size();
	}

	public int getAllAvailableManualRecordsCount() throws ServiceException {
		return getAllAvailableRecords(false, RECORD_TYPE_MANUAL,
				RECORD_STATE_ANY).size();
	}

	private List<Recording> getRecordsList(boolean extStorage)
			throws ServiceException {
		return getRecordsList(extStorage, true);
	}

	private List<Recording> getRecordsList(boolean extStorage, boolean log)
			throws ServiceException {
		return getRecordsList(extStorage, log, RECORD_TYPE_CALL);
	}

	private List<Recording> getRecordsList(boolean extStorage, boolean log,
			int recordType) throws ServiceException {
		return getRecordsList(extStorage, log, recordType,
				RECORD_STATE_NON_ARCHIVED);
	}

	private List<Recording> getRecordsList(boolean extStorage, boolean log,
			int recordType, int recordState) throws ServiceException {
		return getRecordsList(extStorage, log, recordType, recordState, false);
	}

	/**
	 * Returns the cached list for this storage, type and state unless compatMode is set; otherwise
	 * it scans the metadata directory.
	 */
	private List<Recording> getRecordsList(boolean extStorage, boolean log,
			int recordType, final int recordState, final boolean compatMode)
			throws ServiceException {
		List<Recording> cachedList = compatMode ? null : Cache
				.getFromCache(extStorage, recordType, recordState);

		if (cachedList != null) {
			debugLog("returning cached list of size:" + cachedList.size());
			return cachedList;
		}
		List<Recording> records = new ArrayList<Recording>();

		/* fill in records list from directory contents */
		File recMetaDir = getDirectory(extStorage ? DIR_EXT_META : DIR_INT_META,
				recordType);

		// The directory must be readable and writable because broken entries are deleted during
		// the scan. Otherwise a ServiceException is thrown and nothing is cached.
		if (recMetaDir != null && recMetaDir.canRead() && recMetaDir.canWrite()) {
			FilenameFilter recsFilter = new FilenameFilter() {
				// ARCHIVED needs the metadata suffix followed by the archive suffix. NON_ARCHIVED
				// needs the name to end in the metadata suffix itself, so archive-suffixed names
				// fail. ANY takes the suffix from the name, so both forms pass.
				public boolean accept(File dir, String filename) {
					String archiveSuffix = "";
					if (recordState == RECORD_STATE_ARCHIVED && !compatMode)
						archiveSuffix = context
								.getString(R.string.archived_file_suffix);
					// Any state takes archived files too.
					if (recordState == RECORD_STATE_ANY && !compatMode && filename.endsWith(
							context.getString(R.string.archived_file_suffix)))
						archiveSuffix = context.getString(R.string.archived_file_suffix);
					return filename
							.endsWith(context
									.getString(R.string.meta_file_suffix)
									+ archiveSuffix);
				}
			};

			// Each matching file is deserialized. A file that fails to decode has its metadata
			// deleted, while any audio file it pointed to stays.
			for (File recFile : recMetaDir.listFiles(recsFilter)) {

				/* decode recording object from the metadata file */
				Recording r = loadRecording(recFile);
				if (r != null) {
					// Records that are not playable are dropped from the list, but their files are
					// left on disk.
					if (r.isPlayable()) {
						switch (recordState) {
						case RECORD_STATE_ANY:
							records.add(r);
							break;

						case RECORD_STATE_NON_ARCHIVED:
							if (!r.getArchived()) {
								records.add(r);
							}
							break;

						case RECORD_STATE_ARCHIVED:
							if (r.getArchived()) {
								records.add(r);
							}
							break;

						default:
							break;
						}
					}
				} else {

					/*
					 * for some reason there was a problem with the metadata
					 * file of this recording
					 */
					Log.d(LOG_TAG,
							"Deleting metadata file.. " + recFile.getName());
					Log.d(LOG_TAG,
							deleteFile(recFile) ? "Deleted"
									: "Deleting not successful");
				}
			}

			// Only lists built from a usable directory reach the cache.
			Cache.insertUpdate(records, extStorage, recordType, recordState);
		} else {

			/* metadata directory is not usable */

			throw new ServiceException(
					context.getString(R.string.exc_cannot_load_records_storage_unavail), 0);

		}

		return records;
	}

	public boolean isExternalStorageAvailable() {

		/* check if external storage is available */
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Tries the external folder first. If it still doesn't exist and can't be created, falls back
	 * to the internal one and throws only when that is missing too.
	 */
	private File getPublicDirectory(int ext_type, int int_type, int recType)
			throws ServiceException {
		File dir = getDirectory(ext_type, recType);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				dir = getDirectory(int_type, recType);
				if (!dir.exists()) {
					throw new ServiceException(
							context.getString(R.string.exc_storage_unavail), 0);
				}
			}
		}
		return dir;
	}

	public File getMetadataDirectory(int recType) throws ServiceException {
		return getPublicDirectory(DIR_EXT_META, DIR_INT_META, recType);
	}

	public File getRecordsDirectory(int recType) throws ServiceException {
		return getPublicDirectory(DIR_EXT_FILES, DIR_INT_FILES, recType);
	}

	public boolean saveRecordingMetadata(Recording rec)
			throws ServiceException {
		return saveRecordingMetadata(rec, false);
	}

	public boolean updateRecordingMetadata(Recording rec)
			throws ServiceException {
		return saveRecordingMetadata(rec, true);
	}

	/**
	 * Sets each flag, renames the metadata file to add or strip the archive suffix, then rewrites
	 * it at the new path. A failed rename throws and leaves later records untouched. The count
	 * adds one per archive and subtracts one per unarchive, so unarchiving three records returns
	 * -3.
	 */
	public int archiveRecordings(List<Recording> list, boolean archive)
			throws ServiceException {
		int archivedCount = 0;

		for (Recording recording : list) {
			recording.setArchived(archive);
			renameArchivedMetadata(recording, archive);
			updateRecordingMetadata(recording);
			if (archive)
				archivedCount++;
			else
				archivedCount--;
		}

		// Moving a record changes both the archived and the non-archived lists, so all four
		// call-record caches are dropped.
		Cache.invalidateList(true, RECORD_TYPE_CALL, RECORD_STATE_NON_ARCHIVED);
		Cache.invalidateList(true, RECORD_TYPE_CALL, RECORD_STATE_ARCHIVED);
		Cache.invalidateList(false, RECORD_TYPE_CALL, RECORD_STATE_NON_ARCHIVED);
		Cache.invalidateList(false, RECORD_TYPE_CALL, RECORD_STATE_ARCHIVED);

		return archivedCount;
	}

	/**
	 * Archiving appends the suffix; unarchiving removes every occurrence of it from the path. The
	 * Recording gets the new path only after a successful rename. A missing, read-only or
	 * unrenamable file throws.
	 */
	private void renameArchivedMetadata(Recording rec, boolean archive)
			throws ServiceException {
		boolean moved = false;

		File recMeta = new File(rec.getPathToMetadata());
		if (recMeta.exists() && recMeta.canWrite()) {
			/* rename the file accordingly */
			String newPath;
			if (archive) {
				newPath = rec.getPathToMetadata()
						+ context.getString(R.string.archived_file_suffix);
			} else {
				newPath = rec.getPathToMetadata().replace(
						context.getString(R.string.archived_file_suffix), "");
			}

			moved = recMeta.renameTo(new File(newPath));
			if (moved) {
				rec.setPathToMetadata(newPath);
			}
		}

		if (!moved) {
			throw new ServiceException(
					context.getString(R.string.exc_archiving_failed), 0);
		}

	}

	/**
	 * With replace set, writes to the record's current metadata path; otherwise it builds a new
	 * name in the type's metadata directory from the current millisecond time plus the metadata
	 * suffix.
	 */
	private boolean saveRecordingMetadata(Recording rec, boolean replace)
			throws ServiceException {
		boolean saved = false;

		String metaFileName = getMetadataDirectory(rec.getRecType())
				.getAbsolutePath();

		if (replace) {
			metaFileName = rec.getPathToMetadata();
		} else {
			metaFileName += "/" + System.currentTimeMillis()
					+ context.getString(R.string.meta_file_suffix);
		}

		rec.setOnExternalStorage(rec.isOnExternalStorage());
		// The path is set before writing so that the serialized record carries its own location,
		// which later updates and deletes rely on.
		rec.setPathToMetadata(metaFileName);

		FileOutputStream fos;
		// Open and write failures return false instead of throwing, and the cache is dropped only
		// after a full write.
		try {
			fos = new FileOutputStream(new File(metaFileName));
		} catch (FileNotFoundException e) {
			Log.e("saveRecordingMetadata", "file not found error", e);
			return saved;
		}

		ObjectOutputStream os;
		try {
			os = new ObjectOutputStream(fos);

			os.writeObject(rec);
			os.close();
		} catch (IOException e) {
			Log.e("saveRecordingMetadata", "io error", e);
			return saved;
		} finally {
			try {
				// fos is also closed in finally, so the file is released even when creating or
				// writing the object stream fails.
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Cache.invalidateList(rec.isOnExternalStorage(), rec.getRecType(),
				rec.getState());

		saved = true;
		return saved;
	}

	/**
	 * Returns null on any read, decode or class-resolution failure. Callers treat null as a broken
	 * file: getRecordsList deletes it and renameRecording returns false.
	 */
	public Recording loadRecording(File recordingMetadata) {
		Recording r = null;

		ObjectInputStream input = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(
					recordingMetadata.getAbsolutePath());

			input = new ObjectInputStream(fis);

			r = (Recording) input.readObject();

			input.close();
		} catch (StreamCorruptedException e) {
			/* the metadata file could not be decoded */
			Log.e(LOG_TAG, "StreamCorruptedException!" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(LOG_TAG,
					"IOException! For metaData file: "
							+ recordingMetadata.getName() + ", "
							+ e.getMessage());
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			/*
			 * the class of the stored object could not be resolved, return
			 * null for this record
			 */
			Log.e(LOG_TAG, "ClassNotFoundException!" + e.getMessage());
			e.printStackTrace();
		} finally {
			// The file stream is closed even when the object stream could not be opened on it.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return r;
	}

	/**
	 * createTempFile inserts a unique part between prefix and suffix, so each call yields a new
	 * empty file in the records directory. IO failures become a ServiceException.
	 */
	public File getNewRecordFile(int recType) throws ServiceException {
		File newFile = null;
		try {
			newFile = File.createTempFile(
					context.getString(R.string.rec_file_prefix),
					context.getString(R.string.rec_file_suffix),
					getRecordsDirectory(recType));
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage());
			throw new ServiceException(
					context.getString(R.string.exc_storage_unavail), 0);
		}
		return newFile;
	}

	/**
	 * Lazily creates the single instance; the context is overwritten on every call, even after the
	 * instance exists.
	 */
	public static RecordManager getInstance(Context context) {
		RecordManager.context = context;
		if (instance == null) {
			instance = new RecordManager();
		}
		return instance;
	}

	/**
	 * Tries every recording even after failures, then throws once with the number that failed; two
	 * failures out of five give a message containing 2.
	 */
	public void deleteRecordings(List<Recording> recs) throws ServiceException {
		int notDeletedCount = 0;
		for (Recording r : recs) {
			try {
				deleteRecording(r);
			} catch (ServiceException e) {
				notDeletedCount++;
			}
		}

		if (notDeletedCount > 0) {
			throw new ServiceException(context.getString(R.string.exc_cannot_delete_some_recordings)
					+ " "
					+ notDeletedCount
					+ " "
					+ context.getString(R.string.text_sing_or_multi_recordings), 1);
		}

	}

	/**
	 * Needs an audio path and a start time. Both files must exist and be deleted for success,
	 * which drops the cache and stores the current time under LAST_REC_DELETE_MILIS. If only the
	 * audio is gone, the leftover metadata is deleted and the method still throws as not valid.
	 */
	public boolean deleteRecording(Recording r) throws ServiceException {
		if (r != null && !TextUtils.isEmpty(r.getPathToRecord())
				&& r.getRecordingStart() != null) {
			File recFile = new File(r.getPathToRecord());
			File metaFile = new File(r.getPathToMetadata());
			if (recFile.exists() && metaFile.exists()) {
				boolean recDeleted = recFile.delete();
				boolean metaDeleted = metaFile.delete();
				if (recDeleted && metaDeleted) {
					Cache.invalidateList(r.isOnExternalStorage(),
							r.getRecType(), r.getState());

					Settings.setLongPref("LAST_REC_DELETE_MILIS",
							System.currentTimeMillis(), context);
					return true;
				} else {
					throw new ServiceException(
							!recDeleted ? context.getString(R.string.exc_cannot_delete_recording_recfile_unavail)
									: context
											.getString(R.string.exc_cannot_delete_recording_metafile_unavail), 0);
				}
			} else if (!recFile.exists() && metaFile.exists()) {
				metaFile.delete();
			}
		}

		throw new ServiceException(
				context.getString(R.string.exc_cannot_delete_recording_notvalid), 0);
	}

	/**
	 * Returns false for null, missing or undeletable files instead of throwing.
	 */
	public boolean deleteFile(File file) {
		boolean deleted = false;
		if (file != null && file.exists()) {
			deleted = file.delete();
		}

		return deleted;
	}

	/**
	 * Rereads the metadata from disk, so the new name is applied to the stored copy rather than
	 * the passed object, then rewrites it in place.
	 */
	public boolean renameRecording(Recording rec, String newName)
			throws ServiceException {
		Recording loadedRecording = loadRecording(new File(
				rec.getPathToMetadata()));
		if (loadedRecording != null) {
			loadedRecording.setName(newName);
			return updateRecordingMetadata(loadedRecording);
		}
		return false;
	}

	/**
	 * External paths are the external storage root plus the application folder and a type folder;
	 * internal ones come from Context.getDir. Missing folders are created with the mkdirs result
	 * ignored, and an unknown type returns null.
	 */
	private static File getDirectory(int type, int recType) {
		File dir = null;
		switch (type) {
		case DIR_EXT_META:
			dir = new File(getExternalStore()
					+ metadataRelativeDirectory(recType));
			break;
		case DIR_EXT_FILES:
			dir = new File(getExternalStore()
					+ recordsRelativeDirectory(recType));
			break;
		case DIR_INT_META:
			dir = getInternalStoreDir(type, recType);
			break;
		case DIR_INT_FILES:
			dir = getInternalStoreDir(type, recType);
			break;
		}

		if (dir != null) {
			if (!dir.exists()) {
				dir.mkdirs();
			}

			return dir;
		} else {
			return null;
		}
	}

	/**
	 * DIR_INT_FILES picks the records or notes folder, and any other type picks a metadata folder;
	 * Context.getDir creates the folder when it is absent.
	 */
	private static File getInternalStoreDir(int dirType, int recType) {
		File dir;
		String path;
		if (dirType == DIR_INT_FILES) {
			if (recType == RECORD_TYPE_CALL) {
				path = context.getString(R.string.dir_records);
			} else {
				path = context.getString(R.string.dir_notes);
			}
		} else {
			if (recType == RECORD_TYPE_CALL) {
				path = context.getString(R.string.dir_metadata);
			} else {
				path = context.getString(R.string.dir_metadata_notes);
			}
		}
		dir = context.getDir(path, Context.MODE_PRIVATE);

		return dir;
	}

	private static File getInternalStore() {
		return context.getDir(context.getString(R.string.dir_records),
				Context.MODE_PRIVATE);
	}

	private static String getExternalStore() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ applicationStoreRelativeDirectory();
	}

	/**
	 * Adds the bytes under the application folder on external storage to those in the internal
	 * records folder.
	 */
	public long getAllRecordingsSize() {
		File f = new File(getExternalStore());
		return getDirSize(f) + getDirSize(getInternalStore());
	}

	/**
	 * Recurses into subdirectories and adds each plain file's length, so a single file returns
	 * just its own size.
	 */
	public long getDirSize(File f) {
		long size = 0;

		if (f.isDirectory()) {
			for (File file : f.listFiles()) {
				size += getDirSize(file);
			}
		} else {
			size = f.length();
		}

		return size;
	}

	public void exportToZip(List<Recording> recordings) throws ServiceException {
	}

	private static String applicationStoreRelativeDirectory() {
		return "/" + context.getString(R.string.dir_application_data);
	}

	private static String recordsRelativeDirectory(int recType) {
		return "/"
				+ context.getString(recType == RECORD_TYPE_CALL ? R.string.dir_records
						: R.string.dir_notes);
	}

	private static String metadataRelativeDirectory(int recType) {
		return "/"
				+ context.getString(recType == RECORD_TYPE_CALL ? R.string.dir_metadata
						: R.string.dir_metadata_notes);
	}

	private void debugLog(String msg) {
		if (C.debugMode)
			Log.d(LOG_TAG, msg);
	}
}
