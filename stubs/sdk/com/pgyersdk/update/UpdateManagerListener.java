// Stand-in for the Pgyer SDK's update helper (com.pgyersdk.update.UpdateManagerListener), which no
// package registry serves. The download is handed to the system: the apk URL is opened with an
// ACTION_VIEW intent.
package com.pgyersdk.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UpdateManagerListener {

	public static void startDownloadTask(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
