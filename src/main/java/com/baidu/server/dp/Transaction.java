package com.baidu.server.dp;

import android.content.Context;

/**
 * A pending action held until the user or a stored decision answers it.
 */
public interface Transaction {
    /**
     * @param grant 0 to carry the action out, 1 to deny it
     */
    void trans(int grant, Context context);
}
