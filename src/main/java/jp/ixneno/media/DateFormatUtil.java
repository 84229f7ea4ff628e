/*
 * Static helpers that turn stored minute counts and channel numbers into display strings.
 */
package jp.ixneno.media;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtil {

	public static String formatDate(long datetime) {
		String result = "";
		
		// The input counts minutes; zero yields an empty string, and any other value is scaled to
		// milliseconds for Date.
		if ( datetime != 0 ) {
		
			SimpleDateFormat sdf2 = new SimpleDateFormat("M月 d日 (E)");
			Date d = new Date(datetime * 60 * 1000);

			result = sdf2.format(d);
		}

		return result;
	}	
	
	public static String formatTime(int datetime) {
		String result = "";
		if ( datetime != 0 ) {
			// Adds 540 minutes and wraps at 1440, so only the time of day remains; for example
			// 1000 gives 1540 % 1440 = 100, shown as 01:40.
			int _time = (datetime + 9 * 60) % 1440;
			String hour_str = String.format("%02d", _time / 60);
			String minute_str = String.format("%02d", _time % 60);
			
			result = hour_str + ":" +  minute_str;
		}
		
		return result;
	}
	
	public static String formatChannelNo(int type, int channelNo){
		String strChannelNo;
		// For type 0 the last digit is a sub-number: 1011 gives "101-1" and 1010 gives "101";
		// other types pad the whole value, so 5 gives "005".
		if (type == 0){
			if (channelNo % 10 == 0){
				strChannelNo = String.format("%03d", channelNo /10);
			}else{
				strChannelNo = String.format("%03d-%d", channelNo / 10,channelNo % 10);	
			}
		}else{
			strChannelNo = String.format("%03d", channelNo);
		}
		
        return strChannelNo;

	}
}
