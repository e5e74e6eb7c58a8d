/*
 * Base of the launcher-specific badge writers. Subclasses send the count through their launcher's
 * own channel, using the package name and launcher activity class taken from here. A subclass that
 * cannot show badges throws UnsupportedOperationException.
 */
package com.dordebex.JOBOXS.badge;

import android.content.Context;
import android.content.Intent;

/**
 * Sets the app icon's badge count the way one launcher takes it.
 */
public abstract class BadgeProvider {

    protected Context mContext;

    public BadgeProvider(Context context) {
        this.mContext = context;
    }

    public abstract void setBadge(int count) throws UnsupportedOperationException;

    public abstract void resetBadge() throws UnsupportedOperationException;

    protected String getPackageName() {
        return mContext.getPackageName();
    }

    // class name of this app's launcher activity, or null if the package has none
    protected String getMainActivityClassName() {
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(getPackageName());
        // A package without a launcher activity yields null here, which subclasses pass on
        // unchecked.
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
