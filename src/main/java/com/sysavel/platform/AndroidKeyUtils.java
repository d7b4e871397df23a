package com.sysavel.platform;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Keeps the unified device id in one small file in the app's files directory.
 */
public class AndroidKeyUtils {
	private static final String UNIFIED_ID_FILE = "unified_device_id";

	private static AndroidKeyUtils instance_ = null;

	public static AndroidKeyUtils getInstance() {
		// Created lazily, without locking.
		if (instance_ == null)
			instance_ = new AndroidKeyUtils();
		return instance_;
	}

	private File getFile() {
		Context context = Cocos2dxActivity.getContext();
		// The file lives in the files directory of Cocos2dxActivity's context.
		return new File(context.getFilesDir(), UNIFIED_ID_FILE);
	}

	/** The stored id, or null when none was written. */
	public String readUnifiedDeviceIdFile() {
		File file = getFile();
		if (!file.exists())
			return null;
		try (FileInputStream in = new FileInputStream(file)) {
			// The buffer is sized from the file length. If the stream ends early, only the bytes
			// actually read are decoded.
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0)
					break;
				read += n;
			}
			return new String(data, 0, read, StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A read failure returns null, the same as a missing file.
			return null;
		}
	}

	public void writeUnifiedDeviceIdFile(String unifiedId) {
		// Overwrites any earlier id. A failed write is only printed, and the caller is not told.
		try (FileOutputStream out = new FileOutputStream(getFile())) {
			out.write(unifiedId.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
