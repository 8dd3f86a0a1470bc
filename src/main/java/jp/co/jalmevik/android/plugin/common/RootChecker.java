/*
 * Treats the device as rooted when the build tags contain "test-keys" or when any listed su binary
 * or Superuser package file exists.
 */
package jp.co.jalmevik.android.plugin.common;

import android.app.Activity;
import android.os.Build;

import java.io.File;

/**
 * ルート化の判定
 */
public class RootChecker {
	private static final String[] SU_PATHS = {
		"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
		"/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk"
	};

	public RootChecker(Activity activity) {
	}

	/** @return suがある、またはtest-keysのビルドの場合true */
	public boolean checkRoot() {
		// The tag test runs first and returns at once. Only after it fails are the paths probed,
		// in array order, stopping at the first one that exists.
		if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
			return true;
		}
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
