/*
 * Chooses a BadgeProvider for the device's current default launcher. The constructor maps each
 * known launcher package name to a provider instance built with the same context. getBadgeProvider
 * resolves the home activity each time it is called and looks up that package in the map,
 * returning a new NullBadgeProvider when nothing matches. Because resolution happens on every
 * call, a change of default launcher takes effect without rebuilding the factory.
 */
package com.dordebex.JOBOXS.badge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashMap;

public class BadgeProviderFactory {

    private Context context;
    /**
     * Keyed by launcher package name; keys that share a provider class still get separate
     * instances.
     */
    private HashMap<String, BadgeProvider> providers;

    public BadgeProviderFactory(Context context) {
        this.context = context;
        this.providers = new HashMap<String, BadgeProvider>();
        this.providers.put(SamsungBadgeProvider.HOME_PACKAGE_SAMSUNG1, new SamsungBadgeProvider(context));
        this.providers.put(SamsungBadgeProvider.HOME_PACKAGE_SAMSUNG2, new SamsungBadgeProvider(context));
        this.providers.put("com.lge.launcher", new LGBadgeProvider(context));
        this.providers.put("com.lge.launcher2", new LGBadgeProvider(context));
        this.providers.put("com.sonyericsson.home", new SonyBadgeProvider(context));
        this.providers.put("com.anddoes.launcher", new SonyBadgeProvider(context));
        this.providers.put("com.htc.launcher", new HtcBadgeProvider(context));
        this.providers.put("com.huawei.android.launcher", new HuaweiBadgeProvider(context));
        //MIUI
        this.providers.put(MiuiBadgeProvider.HOME_PACKAGE_MIUI_3, new MiuiBadgeProvider(context));
        this.providers.put(MiuiBadgeProvider.HOME_PACKAGE_MIUI_2S, new MiuiBadgeProvider(context));
        this.providers.put(MiuiBadgeProvider.HOME_PACKAGE_MIUI_4, new MiuiBadgeProvider(context));
        this.providers.put(MiuiBadgeProvider.HOME_PACKAGE_MIUI_5, new MiuiBadgeProvider(context));
        this.providers.put(MiuiBadgeProvider.HOME_PACKAGE_MIUI_6, new MiuiBadgeProvider(context));
        this.providers.put(MiuiBadgeProvider.HOME_PACKAGE_MIUI_7, new MiuiBadgeProvider(context));
        this.providers.put(MiuiBadgeProvider.HOME_PACKAGE_MIUI_8, new MiuiBadgeProvider(context));
    }

    public BadgeProvider getBadgeProvider() {
        String currentPackage = getHomePackage(this.context);

        // An unmatched package gets a fresh NullBadgeProvider on each call; this includes this
        // app's own package, which getHomePackage returns when resolution fails.
        return this.providers.containsKey(currentPackage) ? this.providers.get(currentPackage) : new NullBadgeProvider();
    }

    // package of the current default launcher, or this app's package if none resolves
    private String getHomePackage(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY limits the result to activities in the default category. With several
        // launchers and no default chosen, the platform may resolve to its chooser, whose package
        // matches no key.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return ((resolveInfo == null) || (resolveInfo.activityInfo == null) || (resolveInfo.activityInfo.packageName == null)) ? context.getPackageName() : resolveInfo.activityInfo.packageName;
    }
}
