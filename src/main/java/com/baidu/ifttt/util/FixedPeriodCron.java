package com.baidu.ifttt.util;

import org.springframework.scheduling.support.CronSequenceGenerator;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class FixedPeriodCron {
    private CronSequenceGenerator mCron;

    public FixedPeriodCron(String cronExp) {
        try {
            mCron = new CronSequenceGenerator(cronExp, TimeZone.getDefault());
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Returns the first matching time after the given one, or null when the cron yields no match.
     */
    public Calendar getClosestDateAfter(Calendar after) {
        if (mCron == null) {
            return null;
        }
        Date next;
        try {
            next = mCron.next(after.getTime());
        } catch (IllegalArgumentException e) {
            return null;
        }
        Calendar result = (Calendar) after.clone();
        result.setTime(next);
        return result;
    }

    /**
     * Returns the first matching time after the given one in epoch millis, or -1 with no match.
     */
    public long nextMatchInMillis(Calendar after) {
        Calendar next = getClosestDateAfter(after);
        return next == null ? -1 : next.getTimeInMillis();
    }
}
