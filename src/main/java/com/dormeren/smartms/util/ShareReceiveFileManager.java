package com.dormeren.smartms.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.dormeren.smartms.data.item.FileAttachment;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.exception.UnknowPathException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class ShareReceiveFileManager {
	private static final String URI_CONTENT_KEY = "content://";
	private static final String URI_FILE_KEY = "file://";
	private static final String MIME_TYPE = "mime_type";

	/**
	 * Classification codes returned by getUriType and switched on in retrieveFileAttachment.
	 */
	private static final int URI_WITH_VALID_PATH = 0;
	private static final int URI_WITH_OPENABLE_CONTENT_PROVIDER = 1;
	private static final int URI_WITH_LOCAL_MEDIA = 2;
	private static final int URI_UNKNOWN_PATH = 3;
	
	private static final Uri EXTERNAL_IMAGE_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static final Uri EXTERNAL_VIDEO_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	private static final String TAG = Logger.getTagForClass(ShareReceiveFileManager.class);
	private String mMimeType;
    private Uri mUri;
    private Context mContext;
    
	public ShareReceiveFileManager(Context context, Uri uri, String mimeType) {
		mUri = uri;
		mContext = context;
		mMimeType = mimeType;
	}

	/**
	 * Returns null when a provider's cursor is null or empty, and throws UnknowPathException for
	 * the unknown case or a failed copy.
	 */
	public FileAttachment retrieveFileAttachment() throws UnknowPathException {
		FileAttachment fileAttachement = null;
		int uriType = getUriType();
		switch (uriType) {
		case URI_WITH_VALID_PATH:
			File file = new File(mUri.getPath());
			fileAttachement = retrieveFileAttachmentFromFile(file);
			break;
		case URI_WITH_OPENABLE_CONTENT_PROVIDER:
			fileAttachement = retrieveFileAttachmentFromContentProvider();
			break;
		case URI_WITH_LOCAL_MEDIA:
			fileAttachement = retrieveFileAttachmentFromLocalMediaContentProvider();
			break;
		case URI_UNKNOWN_PATH:
			throw new UnknowPathException();
		}
		return fileAttachement;
	}

	/**
	 * Copies the stream in 1 KB blocks into a new file at the given path; failing to open or write
	 * the destination becomes UnknowPathException. The caller owns and closes fIn.
	 */
	private void uploadFileToLocalStorage(String fileNameWithPath,
			InputStream fIn) throws UnknowPathException {
		File destinationFile = new File(fileNameWithPath);

		BufferedOutputStream buffer = null;
		try {
			buffer = new BufferedOutputStream(
					new FileOutputStream(destinationFile));
			long total = 0;
			byte[] data = new byte[1024];
			int count;
			while ((count = fIn.read(data)) != -1) {
				total += count;
				buffer.write(data, 0, count);
			}
			// Closing inside the try lets a failed final flush surface as UnknowPathException; the
			// finally block covers paths that leave early.
			buffer.close();
		} catch (FileNotFoundException e) {
			throw new UnknowPathException();
		} catch (IOException e) {
			throw new UnknowPathException();
		} finally {
			if (buffer != null) {
				try {
					buffer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private int getUriType() {

		String uriString = mUri.toString();

		if (uriString.startsWith(URI_FILE_KEY)) {
			File file = new File(mUri.getPath());
			// A missing file, or one under the app's own data directory, is classed as unknown, so
			// such paths are rejected rather than attached.
			if (file.exists() && !isInsideAppDataFolder(file)) {
				return URI_WITH_VALID_PATH;
			} else {
				return URI_UNKNOWN_PATH;
			}
		} else if (uriString.startsWith(EXTERNAL_IMAGE_CONTENT_URI.toString())
				|| uriString.startsWith(EXTERNAL_VIDEO_CONTENT_URI.toString())) {
			return URI_WITH_LOCAL_MEDIA;
		} else if (uriString.startsWith(URI_CONTENT_KEY)) {
			return URI_WITH_OPENABLE_CONTENT_PROVIDER;
		} else {
			return URI_UNKNOWN_PATH;
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first; the
	 * appended separator keeps a sibling such as "/data/data/app2" from matching "/data/data/app".
	 * If a canonical path cannot be computed, the file counts as inside.
	 */
	private boolean isInsideAppDataFolder(File file) {
		try {
			String dataDir = new File(mContext.getApplicationInfo().dataDir)
					.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir)
					|| path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * The mime type is looked up from the name's extension, so an extension MimeTypeMap does not
	 * know yields a null mime type.
	 */
	private FileAttachment retrieveFileAttachmentFromFile(File file) {

		String path = file.getAbsolutePath();
		String fileName = file.getName();
		String extension = FileUtil.getExtensionFromFile(fileName);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		FileAttachment fileAttachment = new FileAttachment();
		fileAttachment.setAttachmentPath(path);
		fileAttachment.setFileName(fileName);
		fileAttachment.setMimeType(mimeType);
		fileAttachment.setAttachmentSize(FileUtil.getFileSize(path));
		return fileAttachment;
	}

	private FileAttachment retrieveFileAttachmentFromContentProvider()
			throws UnknowPathException {
		FileAttachment fileAttachement = null;
		final String ATTACHMENT_META_COLUMNS[] = {
				OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		Cursor cursor;
		// All columns are requested first; if that query throws, it is retried with only the
		// display name and size, and a second failure propagates to the caller.
		try {
			cursor = mContext.getContentResolver().query(mUri, null, null, null,
					null);
		} catch (Exception e) {
			cursor = mContext.getContentResolver().query(mUri,
					ATTACHMENT_META_COLUMNS, null, null, null);
		}
		try {
		if (cursor != null && cursor.moveToFirst()) {

			String name = cursor.getString(cursor
					.getColumnIndex(OpenableColumns.DISPLAY_NAME));
			// The mime_type column is optional; when it is absent or empty, the constructor's mime
			// type is kept and also decides the copy's extension.
			int mimeType_index = cursor.getColumnIndex(MIME_TYPE);
			if (mimeType_index != -1) {
				String mimeType = cursor.getString(mimeType_index);
				if (StringUtil.isEmpty(mimeType) == false) {
					mMimeType = mimeType;
				}
			}
			InputStream fIn = null;
			try {
				fIn = mContext.getContentResolver()
						.openInputStream(mUri);

				String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mMimeType);

				String path = constructAbsoluteFileNamePath(name, extension);

				uploadFileToLocalStorage(path, fIn);

				fileAttachement = new FileAttachment();
				fileAttachement.setAttachmentPath(path);
				fileAttachement.setFileName(name);
				fileAttachement.setMimeType(mMimeType);
				fileAttachement.setAttachmentSize(FileUtil.getFileSize(path));
				cursor.close();
			} catch (FileNotFoundException e) {
				// A Uri that cannot be opened, or whose provider denies access, is reported like
				// an unknown path.
				throw new UnknowPathException();
			} catch (SecurityException se) {
				throw new UnknowPathException();
			} finally {
				if (fIn != null) {
					try {
						fIn.close();
					} catch (IOException e) {
					}
				}
			}
		}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return fileAttachement;
	}

	private FileAttachment retrieveFileAttachmentFromLocalMediaContentProvider()
			throws UnknowPathException {
		FileAttachment fileAttachement = null;
		Cursor cursor;
		cursor = mContext.getContentResolver().query(mUri, null, null, null,
				null);
		// Media items are not copied: the attachment points at the path in the DATA column, with
		// name and mime type from the same row.
		if (cursor != null && cursor.moveToFirst()) {
			String name = cursor.getString(cursor
					.getColumnIndex(OpenableColumns.DISPLAY_NAME));
			String mimeType = cursor.getString(cursor
					.getColumnIndex(MIME_TYPE));

			String path = cursor.getString(cursor
					.getColumnIndex(MediaStore.MediaColumns.DATA));

			fileAttachement = new FileAttachment();
			fileAttachement.setAttachmentPath(path);
			fileAttachement.setFileName(name);
			fileAttachement.setMimeType(mimeType);
			fileAttachement.setAttachmentSize(FileUtil.getFileSize(path));
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		return fileAttachement;
	}

	/**
	 * Builds "<own international number>_<current millis>_<random UUID>.<extension>" inside the
	 * attachments folder; the shared file's original name is not used, so repeated copies of one
	 * file get distinct names.
	 */
	private String constructAbsoluteFileNamePath(String originalFileName, String extension) {

		String uniqueId = UUID.randomUUID().toString();
		PhoneItem myPhone = PhoneDataProvider.getInstance(mContext).getMyPhone();
		String phoneNumber = myPhone.getInternationalNumber();
		String dateTime = String.valueOf(System.currentTimeMillis());
		
		StringBuffer fileNamePatternBuffer = new StringBuffer();
		fileNamePatternBuffer.append(phoneNumber);
		fileNamePatternBuffer.append("_");
		fileNamePatternBuffer.append(dateTime);
		fileNamePatternBuffer.append("_");
		fileNamePatternBuffer.append(uniqueId);
		fileNamePatternBuffer.append(".");
		fileNamePatternBuffer.append(extension);
		return FileUtil.getAttachmentsHideFolderPath()
				+ "/" + fileNamePatternBuffer.toString();
	}
}
