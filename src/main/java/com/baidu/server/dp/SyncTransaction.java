/*
 * Passes a permission decision back to a client: trans forwards the grant value to the client's
 * ISyncTransport.localTrans, and a RemoteException there, taken as the client being gone, is only
 * logged.
 */
package com.baidu.server.dp;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

public class SyncTransaction implements Transaction {

    private static final String TAG = "DynamicPermissionService";

    private ISyncTransport mTransport;

    public SyncTransaction(ISyncTransport it) {
        mTransport = it;
    }

    @Override
    public void trans(int grant, Context context) {
        try {
            mTransport.localTrans(grant);
        } catch (RemoteException e) {
            Log.e(TAG, "Client may be dead.");
        }
    }

}
