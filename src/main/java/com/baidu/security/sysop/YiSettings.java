package com.baidu.security.sysop;

import com.baidu.security.bm.YiProtectedBroadcasts;

/**
 ** 进程清理的应用名单
 **
 */
public class YiSettings {

    /**
     * Packages the cleaning leaves alone: the broadcast manager's white list.
     */
    public static final String[] APP_WHITE_LIST = YiProtectedBroadcasts.APP_WHITE_LIST;

    /**
     * White-list packages whose services and background processes a critical clean still stops.
     */
    public static final String[] APP_CRITICAL_LIST = {
        "com.baidu.bsf.service",
    };
}
