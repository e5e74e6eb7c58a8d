/*
 * Sets the app icon badge count for the launchers mapped to this provider. setBadge first creates
 * a notification object through reflection and writes count into its messageCount field, ignoring
 * any failure. In every case it then broadcasts an update that names this app's component and the
 * count. resetBadge is setBadge(0).
 */
package com.dordebex.JOBOXS.badge;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;

/**
 * Tries the MiuiNotification class through reflection first, then sends a broadcast.
 */
public class MiuiBadgeProvider extends BadgeProvider {

    /**
     * Launcher package names that BadgeProviderFactory uses as lookup keys for this provider.
     */
    public static final String HOME_PACKAGE_MIUI_2S = "com.miui.miuilite";
    public static final String HOME_PACKAGE_MIUI_3  = "com.secretlisa.beidanci";
    public static final String HOME_PACKAGE_MIUI_4  = "com.miui.home";
    public static final String HOME_PACKAGE_MIUI_5  = "com.miui.miuihome";
    public static final String HOME_PACKAGE_MIUI_6  = "com.miui.miuihome2";
    public static final String HOME_PACKAGE_MIUI_7  = "com.miui.mihome";
    public static final String HOME_PACKAGE_MIUI_8  = "com.miui.mihome2";
    public MiuiBadgeProvider(Context context) {
        super(context);
    }

    @Override
    public void setBadge(int count) throws UnsupportedOperationException {
        try {
            Class<?> notificationClass = Class.forName("android.app.MiuiNotification");
            Object miuiNotification = notificationClass.newInstance();
            Field field = miuiNotification.getClass().getDeclaredField("messageCount");
            // Needed because the declared field may not be public; without it field.set can throw
            // IllegalAccessException, which the catch would swallow.
            field.setAccessible(true);
            field.set(miuiNotification, count);
        } catch (Exception e) {
            // the class or its field is missing on this system
        } finally {
            // the object above is posted nowhere, so the broadcast used by older MIUI launchers
            // always runs
            Intent intent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
            // The component is sent as package/activity, with both parts taken from the base
            // class.
            intent.putExtra("android.intent.extra.update_application_component_name", super.getPackageName() + "/" + super.getMainActivityClassName());
            intent.putExtra("android.intent.extra.update_application_message_text", count);
            super.mContext.sendBroadcast(intent);
        }
    }
    @Override
    public void resetBadge() throws UnsupportedOperationException {
        this.setBadge(0);
    }
}
