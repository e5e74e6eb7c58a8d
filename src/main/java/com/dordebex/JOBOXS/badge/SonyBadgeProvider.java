/*
 * Sends one broadcast carrying the launcher activity, the package, the count and a show flag.
 * Resetting is a count of 0.
 */
package com.dordebex.JOBOXS.badge;

import android.content.Context;
import android.content.Intent;

/**
 * Sony (and Apex) launchers: the count travels as text, and SHOW_MESSAGE false hides the badge.
 */
class SonyBadgeProvider extends BadgeProvider {

    public SonyBadgeProvider(Context context) {
        super(context);
    }

    @Override
    public void setBadge(int count) throws UnsupportedOperationException {
        try {
            Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", super.getMainActivityClassName());
            // resetBadge ends up here with 0, so it sends SHOW_MESSAGE false together with MESSAGE
            // "0"; a count of 5 sends true and "5".
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", count > 0);
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(count));
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", super.getPackageName());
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
