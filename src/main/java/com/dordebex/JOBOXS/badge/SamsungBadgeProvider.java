/*
 * Sets the icon badge by broadcasting a badge-count update that carries the count, this app's
 * package and its main activity class. An exception from building or sending the broadcast is
 * printed and not rethrown. resetBadge sends a count of 0.
 */
package com.dordebex.JOBOXS.badge;

import android.content.Context;
import android.content.Intent;

class SamsungBadgeProvider extends BadgeProvider {

    /**
     * Launcher package names that BadgeProviderFactory maps to this provider.
     */
    public static final String HOME_PACKAGE_SAMSUNG1 = "com.sec.android.app.launcher";
    public static final String HOME_PACKAGE_SAMSUNG2 = "com.sec.android.app.twlauncher";

    public SamsungBadgeProvider(Context context) {
        super(context);
    }

    @Override
    public void setBadge(int count) throws UnsupportedOperationException {
        try {
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", count);
            intent.putExtra("badge_count_package_name", super.getPackageName());
            intent.putExtra("badge_count_class_name", super.getMainActivityClassName());
            super.mContext.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resetBadge() throws UnsupportedOperationException {
        this.setBadge(0);
    }
}
