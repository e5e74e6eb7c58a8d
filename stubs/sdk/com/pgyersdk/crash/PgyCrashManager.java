// Stand-in for the Pgyer SDK's crash reporter (com.pgyersdk.crash.PgyCrashManager), which no
// package registry serves. Registering does nothing here: no crash report is collected or sent.
package com.pgyersdk.crash;

import android.content.Context;

public class PgyCrashManager {

	public static void register(Context context) {
	}
}
