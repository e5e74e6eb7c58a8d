/*
 * Sends the count to HTC launchers as two broadcasts, one naming the launcher activity and one
 * naming the package. Resetting is a count of 0. All failures are swallowed inside setBadge, so
 * this provider never reports itself unsupported.
 */
package com.dordebex.JOBOXS.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * HTC launchers: SET_NOTIFICATION addresses the launcher activity, UPDATE_SHORTCUT the package.
 */
class HtcBadgeProvider extends BadgeProvider {

    public HtcBadgeProvider(Context context) {
        super(context);
    }

    @Override
    public void setBadge(int count) throws UnsupportedOperationException {
        try {
            // If the launcher activity class is null, the ComponentName constructor throws; the
            // catch only prints it, so neither broadcast goes out and the caller is not told.
            ComponentName component = new ComponentName(super.getPackageName(), super.getMainActivityClassName());
            Intent intent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
            // flattenToShortString gives the "package/class" form, shortening the class when it
            // starts with the package name.
            intent.putExtra("com.htc.launcher.extra.COMPONENT", component.flattenToShortString());
            intent.putExtra("com.htc.launcher.extra.COUNT", count);
            super.mContext.sendBroadcast(intent);

            Intent shortcutIntent = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
            shortcutIntent.putExtra("packagename", super.getPackageName());
            shortcutIntent.putExtra("count", count);
            super.mContext.sendBroadcast(shortcutIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resetBadge() throws UnsupportedOperationException {
        this.setBadge(0);
    }
}
