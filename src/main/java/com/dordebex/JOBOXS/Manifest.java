/*
 * Exposes the app's JPush message permission name as a constant.
 */
package com.dordebex.JOBOXS;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE="com.dordebex.JOBOXS.permission.JPUSH_MESSAGE";
    }
}
