/*
 * Extracts a ZIP archive, given either as a File or as an InputStream, into an output directory
 * and then runs a callback. A decompress overload records the source, context and target, and
 * creates the target directory. unzip must be called after it. setCallback must also come before
 * unzip, because unzip runs the callback whether extraction ends normally or fails. Entries whose
 * names resolve outside the target directory are skipped.
 */
package com.galvalor.tv.gp.mbl.components;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipManager {

	private static final String TAG = "MOOVI";

	private File _zipFile;
	private InputStream _zipFileStream;
	private Context context;

	private String _outputLocation = "/sdcard";
	private Runnable mCallback;

	public ZipManager() {
	}

	public void decompress(Context context, File zipFile, String outputDir) {

		_zipFile = zipFile;
		this.context = context;

		_outputLocation = outputDir;
		Log.d(TAG, "Set output location = " + outputDir);
		_dirChecker("");
	}

	public void decompress(Context context, InputStream zipFileStream, String outputDir) {

		_zipFileStream = zipFileStream;
		this.context = context;

		_outputLocation = outputDir;
		Log.d(TAG, "Set output location = " + outputDir);
		_dirChecker("");
	}

	public void unzip() {
		try {
			Log.i(TAG, "Starting to unzip");

			// A stream supplied through the InputStream overload takes precedence. Otherwise the
			// stored File is opened. Once a stream has been set, the field is never cleared, so
			// that stream stays preferred on later calls.
			InputStream _zipFileStream = this._zipFileStream == null ? new FileInputStream(
					_zipFile) : this._zipFileStream;
			ZipInputStream zin = new ZipInputStream(_zipFileStream);
			ZipEntry ze = null;

			while ((ze = zin.getNextEntry()) != null) {
				Log.v(TAG, "Unzipping " + ze.getName());

				// Compares canonical paths, so names such as "../x" that climb out of the target
				// are dropped instead of written.
				if (!isInsideOutputLocation(ze.getName())) {
					Log.w(TAG, "Skipping entry outside output location: " + ze.getName());
					zin.closeEntry();
					continue;
				}

				if (ze.isDirectory()) {
					_dirChecker(_outputLocation + "/" + ze.getName());
				} else {
					// Creates missing parent folders first, because an archive may list a file
					// before its directory entry, or without one at all.
					_dirChecker(new File(_outputLocation, ze.getName()).getParent());
					FileOutputStream fout = new FileOutputStream(new File(
							_outputLocation, ze.getName()));
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];

					int size;
					// Each chunk of up to 1024 bytes is written to the file before the next read.
					while ((size = zin.read(buffer)) != -1) {
						baos.write(buffer, 0, size);
						fout.write(baos.toByteArray());
						baos.reset();
					}

					fout.close();
					zin.closeEntry();
				}
			}
			zin.close();

			Log.i(TAG, "Finished unzip");
		} catch (Exception e) {
			Log.e(TAG, "Unzip Error", e);
		}
		// Runs after both success and failure, so the callback cannot tell the two apart.
		mCallback.run();
	}

	// Rejects entry names that would resolve outside the output directory
	private boolean isInsideOutputLocation(String entryName) throws IOException {
		// Both paths are canonical, so ".." segments and symbolic links are resolved before the
		// prefix test. Appending the separator keeps a sibling such as "/out2" from matching
		// "/out".
		String outputPath = new File(_outputLocation).getCanonicalPath();
		String entryPath = new File(_outputLocation, entryName).getCanonicalPath();
		return entryPath.equals(outputPath) || entryPath.startsWith(outputPath + File.separator);
	}

	private void listDir(String d) {
		File dir = new File(d);
		File lst[] = dir.listFiles();
		Log.d(TAG, "List dir " + d + "; size: " + lst.length);
		for (int i = 0; i < lst.length; i++) {
			Log.d(TAG, "FileName #" + i + ": " + lst[i].getName());
		}
	}

	/**
	 * Creates the directory, plus any missing parents, when it is not already a directory. The
	 * result of mkdirs is ignored.
	 */
	private void _dirChecker(String dir) {
		File f = new File(dir);

		Log.i(TAG, "creating dir " + dir);

		if (dir.length() >= 0 && !f.isDirectory()) {
			f.mkdirs();
		}
	}

	public void setCallback(Runnable callback) {
		mCallback = callback;
	}

	public void downloadArchive(String url) {
	}
}
