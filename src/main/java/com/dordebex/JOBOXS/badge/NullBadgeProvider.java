/*
 * Holds a null context, so the base helpers must never be called on it. Both methods throw before
 * touching the context, and Badges turns that into BadgesNotSupportedException.
 */
package com.dordebex.JOBOXS.badge;

/**
 * For launchers without badge support: every call throws UnsupportedOperationException.
 */
class NullBadgeProvider extends BadgeProvider {

    public NullBadgeProvider() {
        super(null);
    }

    @Override
    public void setBadge(int count) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("当前桌面不支持角标");
    }

    @Override
    public void resetBadge() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("当前桌面不支持角标");
    }
}
