/*
 * Formats durations as zero-padded clock text. longTimeToString, lToS and the hour and minute
 * readers take milliseconds, while timeToString and secondToString take seconds. Hours are never
 * wrapped at 24, and lToS folds hours into the minutes.
 */
package com.syrarel.tskapp.util;

public class TimeUtil {
	public static String longTimeToString(long m){
		String time = "";
		// Example: 3725000 ms becomes 3725 s, split into 1 h, 2 min and 5 s, giving 01:02:05.
		m = m/1000;
		int s = (int)(m%60);
		int i = (int)((m/60)%60);
		int h = (int)(m/60/60);
		
		
		if(h>9){
			time += h +":";
		}else{
			time += "0"+h +":";
		}
		
		if(i>9){
			time += i +":";
		}else{
			time += "0"+i +":";
		}
		
		if(s>9){
			time += s;
		}else{
			time += "0"+s;
		}
		return time;
	}
	
	
	public static String timeToString(long m){
		String time = "";
		// Same steps as longTimeToString, but the input is already in seconds.
		int s = (int)(m%60);
		int i = (int)((m/60)%60);
		int h = (int)(m/60/60);
		
		
		if(h>9){
			time += h +":";
		}else{
			time += "0"+h +":";
		}
		
		if(i>9){
			time += i +":";
		}else{
			time += "0"+i +":";
		}
		
		if(s>9){
			time += s;
		}else{
			time += "0"+s;
		}
		return time;
	}
	
    public static int getStudyTimeMinutes(long m) {
    	m = m / 1000;
        // Returns only the minutes within the hour, so 3725000 ms gives 2, not 62.
        int i = (int) ((m / 60) % 60);
        return i;
    }

    public static int getStudyTimeHour(long m) {
    	m = m / 1000;
        int h = (int) (m / 60 / 60);
        return h;
    }
    
    public static String lToS(long m){ 
    	String time = "";
    	m = m/1000;
    	int s = (int)(m%60);
    	// Minutes are not wrapped at 60, so 3725000 ms gives 62:05.
    	int i = (int)(m/60);
    	if(i>9){
    		time += i +":"; 
    	}else{
    		time += "0"+i +":";
    	}
    	
    	if(s>9){
    		time += s;
    	}else{
    		time += "0"+s;
    	}
    	return time;
    }
    
    public static String secondToString(long m){
		String time = "";
		int s = (int)(m%60);
		int i = (int)((m/60)%60);
		int h = (int)(m/60/60);
		
		
		if(h>9){
			time += h +":";
		}else{
			time += "0"+h +":";
		}
		
		if(i>9){
			time += i +":";
		}else{
			time += "0"+i +":";
		}
		
		if(s>9){
			time += s;
		}else{
			time += "0"+s;
		}
		return time;
	}
}
