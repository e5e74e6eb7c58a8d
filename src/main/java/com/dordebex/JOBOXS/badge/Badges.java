/*
 * Single entry point for badges: each call gets a fresh provider from BadgeProviderFactory and
 * turns its refusal into a checked exception.
 */
package com.dordebex.JOBOXS.badge;

import android.content.Context;

public class Badges {

    /**
     * A count of 0 or below clears the badge.
     */
    public static void setBadge(Context context, int count) throws BadgesNotSupportedException {
        BadgeProvider provider = new BadgeProviderFactory(context).getBadgeProvider();
        try {
            if (count > 0) {
                provider.setBadge(count);
            } else {
                provider.resetBadge();
            }
        } catch (UnsupportedOperationException e) {
            throw new BadgesNotSupportedException(e.getMessage());
        }
    }
}
