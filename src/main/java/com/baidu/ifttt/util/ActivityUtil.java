/*
 * Resolves an Intent to the activity that would handle it and keeps that activity's label, icon
 * and a bitmap drawing of the icon in public fields. Callers pass the intent to
 * resolveInfo(Intent), or set mIntent and call resolveInfo(), and should read the fields only
 * after it returns true.
 */
package com.baidu.ifttt.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class ActivityUtil {
    
    public Intent mIntent;
    public int mIconId;
    public Drawable mIcon;
    public String mLabel;
    public String mPackageName;
    public Bitmap mBm;
    private Context mContext;
    
    public ActivityUtil(Context context) {
        mContext = context;
    }
    
    public boolean resolveInfo(Intent i) {
        mIntent = i;
        return resolveInfo();
    }
    
    public boolean resolveInfo() {
        // The flag is added to the stored intent itself, so the caller's Intent object is changed
        // too.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager pm = mContext.getPackageManager();
        ResolveInfo resolveInfo = pm.resolveActivity(mIntent, 0);
        if (resolveInfo != null) {
            ActivityInfo actInfo = resolveInfo.activityInfo;
            mLabel = actInfo.loadLabel(pm).toString();
            mIcon = actInfo.loadIcon(pm);
            // The bitmap takes the icon's intrinsic width and height, and the drawable is then
            // drawn into it at that size.
            mBm = Bitmap.createBitmap(mIcon.getIntrinsicWidth(), mIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            mIcon.setBounds(0, 0, mBm.getWidth(), mBm.getHeight());
            mIcon.draw(new Canvas(mBm));
            return true;
        }
        // No fields are cleared here, so values from an earlier successful call stay in place.
        return false;
    }
    
}
