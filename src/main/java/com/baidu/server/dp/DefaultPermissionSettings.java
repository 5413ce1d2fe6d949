/*
 * Looks up a package's preset permission rows in a read-only SQLite file and returns each row as a
 * Bundle. Each Bundle holds the signature bytes under "signature" and the permission value as an
 * int under "permissions". A null result means no matching rows, a missing column or a database
 * that cannot be opened, and callers cannot tell these apart.
 */
package com.baidu.server.dp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;

public class DefaultPermissionSettings {
	
	private static final String TAG = "DynamicPermissionService";
	private static final boolean DEBUG = true;
	
    private static final String DEFAULT_PERMISSION = "default_permission";
    static final String PKGNAME = "pkgname";
    static final String SIGNATURE = "signature";
    static final String PERMISSIONS = "permissions";
    
    private static final String[] sProjection = new String[] {
            SIGNATURE, PERMISSIONS
    };
    private static final String sSelection = "pkgname=?";
    
    private static String mDatabasePath = "/system/etc/dp.db";
    
    public static Bundle[] getDefaultPermission(String pkgName) {
    	String[] selectArgs = new String[] {pkgName};
    	
    	try {
    		SQLiteDatabase db = SQLiteDatabase.openDatabase(mDatabasePath, null, SQLiteDatabase.OPEN_READONLY);
    		Cursor cursor = null;
    		try {
    			cursor = db.query(DEFAULT_PERMISSION,
    					sProjection, sSelection, selectArgs, null, null, null);
    			// An empty result returns null rather than an empty array, and the finally block
    			// still closes the cursor and the database.
    			if (cursor == null || cursor.getCount() == 0) {
    				return null;
    			}
    			
    			int signatureIndex = cursor.getColumnIndexOrThrow(SIGNATURE);
    			int permissionsIndex = cursor.getColumnIndexOrThrow(PERMISSIONS);
    			// Sized from getCount and filled in cursor order by the do-while, so three
    			// matching rows give Bundles at indexes 0 to 2.
    			Bundle[] bundleArray = new Bundle[cursor.getCount()];

    			int cnt = 0;
    			cursor.moveToFirst();
    			do {
    				Bundle pkgBundle = new Bundle();
    				pkgBundle.putByteArray(SIGNATURE, cursor.getBlob(signatureIndex));
    				pkgBundle.putInt(PERMISSIONS, (int)cursor.getInt(permissionsIndex));
    				bundleArray[cnt++] = pkgBundle;
    			}while(cursor.moveToNext());
    			return bundleArray;
    		} finally {
    			if (cursor != null)
    				cursor.close();
    			db.close();
    		}
    	} catch (IllegalArgumentException e) {
    		// Thrown by getColumnIndexOrThrow when the table lacks either projected column.
    		Log.i(TAG, "Illegal column name");
    	} catch (SQLiteException e) {
    		Log.i(TAG, "Can't open defaultpermission database");
    	}
    	return null;
    }
    
}
