/*
 * Passes the package, the launcher activity class and the count to the Huawei launcher's content
 * provider in one call. Resetting sends 0.
 */
package com.dordebex.JOBOXS.badge;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Huawei launchers take the count through their settings provider's "change_badge" call.
 */
class HuaweiBadgeProvider extends BadgeProvider {

    public HuaweiBadgeProvider(Context context) {
        super(context);
    }

    @Override
    public void setBadge(int count) throws UnsupportedOperationException {
        try {
            Bundle extras = new Bundle();
            extras.putString("package", super.getPackageName());
            extras.putString("class", super.getMainActivityClassName());
            extras.putInt("badgenumber", count);
            // Any exception, including one from a device that lacks this provider, is printed and
            // swallowed, so setBadge returns normally even when no badge was set.
            super.mContext.getContentResolver().call(
                    Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, extras);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resetBadge() throws UnsupportedOperationException {
        this.setBadge(0);
    }
}
