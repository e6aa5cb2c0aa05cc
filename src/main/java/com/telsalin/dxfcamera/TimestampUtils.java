package com.telsalin.dxfcamera;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimestampUtils {

    /**
     * Returns a String with the current timestamp
     * @return String Format day-hours-minutes-seconds
     */
    public static String currentTimestamp() {
        // The format runs from day of month to seconds with no month or year, for example
        // "05-14-03-09", so names repeat across months.
        Calendar calendar = Calendar.getInstance();
        String timeFormat = "dd-HH-mm-ss";
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
        return sdf.format(calendar.getTime());
    }

}
