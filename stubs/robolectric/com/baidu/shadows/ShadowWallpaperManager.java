/*
 * Stand-in for the host: a Robolectric shadow of android.app.WallpaperManager. Robolectric
 * 4.18.1's own shadow cannot load at SDK 35 (it names android.app.wallpaper.WallpaperDescription,
 * absent from android-all 15), so this one serves what the code calls: getWallpaperInfo, the live
 * wallpaper's info (null while the wallpaper is a static one, as on a device), set as the system's
 * wallpaper picker does, through setWallpaperComponent.
 */
package com.baidu.shadows;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.IOException;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.xmlpull.v1.XmlPullParserException;

@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {

    private static WallpaperInfo sWallpaperInfo;

    @Implementation
    protected boolean setWallpaperComponent(ComponentName name)
            throws IOException, XmlPullParserException {
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent().setComponent(name), PackageManager.GET_META_DATA);
        if (services.size() != 1) {
            throw new IllegalArgumentException("Cannot find wallpaper service " + name);
        }
        sWallpaperInfo = new WallpaperInfo(RuntimeEnvironment.getApplication(), services.get(0));
        return true;
    }

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return sWallpaperInfo;
    }

    @Resetter
    public static void reset() {
        sWallpaperInfo = null;
    }
}
