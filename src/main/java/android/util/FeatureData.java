/*
 * Reports feature usage by broadcasting an Intent with a fixed action and one string extra that
 * carries the id. The public constants are the ids callers pass to onEvent.
 */
package android.util;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts which features the application uses.
 */
public class FeatureData {
    public static final String WORDSEARCH_TEXT = "search_text";
    public static final String WORDSEG_TEXT = "seg_text";
    public static final String MAGNIFIER_TEXT = "mag_text";
    public static final String WORDSEARCH_WEB = "search_web";
    public static final String WORDSEG_WEB = "seg_web";
    public static final String MAGNIFIER_WEB = "mag_web";
    public static final String MULTITHEME = "multitheme";

    private static final String ACTION = "com.baidu.network.action.FeatureData";
    private static final String EXTRAID = "com.baidu.network.extra.id";

    /**
     * ctx must be non-null. id is sent as given, with no check against the listed constants.
     */
    public static void onEvent(Context ctx, String id) {
        Intent i = new Intent(ACTION);
        i.putExtra(EXTRAID, id);
        ctx.sendBroadcast(i);
    }
}
