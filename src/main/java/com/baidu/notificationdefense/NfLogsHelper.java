/*
 * Records one notification as a row in the notification-log content provider. It copies the
 * package, id, icon, number and timestamp straight from the notification, then inflates the
 * notification's content view to read the title and body text shown on screen, and inserts
 * everything through the content resolver.
 */
package com.baidu.notificationdefense;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

public class NfLogsHelper {
    /**
     * Each text column is added only when its text is non-empty, so a notification with no ticker
     * text or no readable view text produces a row without those columns.
     */
    public static void savelog(Context context, String pkg, int id,
            Notification notification) {
        ContentValues values = new ContentValues();
        values.put(NfLogs.PKG, pkg);
        values.put(NfLogs.ICON, notification.icon);
        values.put(NfLogs.NF_ID, id);
        values.put(NfLogs.NUMBER, notification.number);
        values.put(NfLogs.WHEN, notification.when);
        CharSequence tickerText = notification.tickerText;
        if (!TextUtils.isEmpty(tickerText)) {
            values.put(NfLogs.TICKERTEXT, tickerText.toString());
        }
        RemoteViews contentView = notification.contentView;
        if (contentView != null) {
            // A throwaway LinearLayout is only the parent passed to apply, so the inflated views
            // get layout params but are never attached to a window.
            LinearLayout parent = new LinearLayout(context);
            View v = contentView.apply(context, parent);
            View titleView = v.findViewById(android.R.id.title);
            if (titleView != null) {
                CharSequence title = ((TextView) titleView).getText();
                if (!TextUtils.isEmpty(title)) {
                    values.put(NfLogs.CONTENTTITLE, title.toString());
                }
            }
            // the framework's internal id: com.android.internal.R here is the project's own
            View textView = v.findViewById(context.getResources().getIdentifier("text", "id", "android"));
            // The body view is found by resolving the platform's "text" id at runtime through
            // getIdentifier; if no view carries that id, textView is null and the column is
            // skipped.
            if (textView != null) {
                CharSequence text = ((TextView) textView).getText();
                if (!TextUtils.isEmpty(text)) {
                    values.put(NfLogs.CONTENTTEXT, text.toString());
                }
            }
        }

        context.getContentResolver().insert(NfLogs.CONTENT_URI, values);
    }
}
