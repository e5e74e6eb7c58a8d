/*
 * Checked exception, so callers of Badges.setBadge must handle launchers without badges.
 */
package com.dordebex.JOBOXS.badge;

/**
 * Thrown when the current launcher shows no badge count.
 */
public class BadgesNotSupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    public BadgesNotSupportedException(String message) {
        super(message);
    }
}
