/*
 * Formats a Unix timestamp given in seconds as a date string, returning an empty string for null,
 * empty or "null" input.
 */
package com.xxx.extrasdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
    public static String TimeStamp2Date(String timestamp, String formats){
        if(timestamp == null || timestamp.isEmpty() || timestamp.equals("null")){
            return "";
        }
        String date = formats;
        if(formats == null || formats.isEmpty()){
            date = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(date);
        // Appending "000" turns seconds into milliseconds: "1" becomes 1000.
        return sdf.format(new Date(Long.valueOf(timestamp+"000")));
    }

}
