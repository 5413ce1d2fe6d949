/*
 * Converts between epoch milliseconds and compact local-time "yyyyMMddHHmmss" strings. It also
 * finds the next firing time of a cron expression by asking FixedPeriodCron for the closest match
 * after now.
 */
package com.baidu.ifttt.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    
    public static String formatMils(long mils) {
        Date date = new Date(mils);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(date);
    }
    
    /**
     * Returns 0 for unparseable input, so 0 also means failure. Because the pattern stops at
     * seconds, formatMils followed by parseMils drops any milliseconds.
     */
    public static long parseMils(String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            Date date = sdf.parse(dateStr);
            return date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
    
    /**
     * Returns the next match in milliseconds, or -1 when the cron yields no match.
     */
    public static long getNextTimer(String cronExp) {
        FixedPeriodCron cron = new FixedPeriodCron(cronExp);
        Date nowDate = new Date();
        Calendar calender = Calendar.getInstance();
        calender.setTime(nowDate);
        Calendar nextDate = cron.getClosestDateAfter(calender);
        cron.nextMatchInMillis(calender);
        // step forward minute by minute until the match lies after now
        for (; nextDate!=null && nowDate.after(nextDate.getTime());) {
            calender.add(Calendar.MINUTE, 1);
            nextDate = cron.getClosestDateAfter(calender);
        }
        if (nextDate != null) {
            return nextDate.getTimeInMillis();
        }
        return -1;
    }
    
    /**
     * Falls back to the current time when getNextTimer returns -1.
     */
    public static Date testGetNextTimer(String cronExp) {
        Date nowDate = new Date();
        long nextTime = getNextTimer(cronExp);
        if (nextTime >= 0) {
            nowDate = new Date(nextTime);
        }
        return nowDate;
    }
    
    public static void test() {
    }

}
