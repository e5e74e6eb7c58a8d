/*
 * Adds nothing to SamsungBadgeProvider; its setBadge and resetBadge are used unchanged.
 */
package com.dordebex.JOBOXS.badge;

import android.content.Context;

/**
 * LG launchers take the same BADGE_COUNT_UPDATE broadcast as Samsung's.
 */
class LGBadgeProvider extends SamsungBadgeProvider {

    public LGBadgeProvider(Context context) {
        super(context);
    }
}
