package com.baidu.notificationdefense;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class NfLogs implements BaseColumns {
    public static final String TABLE_NAME = "logs";

    public static final String AUTHORITY = "com.baidu.providers.nf";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
            + "/" + TABLE_NAME);

    public static final String NF_ID = "nfId";
    public static final String PKG = "pkg";
    public static final String ICON = "icon";
    public static final String TICKERTEXT = "tickerText";
    public static final String CONTENTTITLE = "contentTitle";
    public static final String CONTENTTEXT = "contentText";
    public static final String WHEN = "time";
    public static final String NUMBER = "number";

    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of notification logs.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/vnd.com.baidu.nf";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single notification log.
     */
    public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/vnd.com.baidu.nf";
}
