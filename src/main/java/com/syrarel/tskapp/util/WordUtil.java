/*
 * Converts an answer letter to a zero-based option index, ignoring case and surrounding spaces.
 */
package com.syrarel.tskapp.util;

public class WordUtil {
	
	//将字母转换成数字
	public static int getInt(String word){
		String value = word;
		if(value.trim().equalsIgnoreCase("A")){
			value = "0";
		}else if(value.trim().equalsIgnoreCase("B")){
			value = "1";
		}else if(value.trim().equalsIgnoreCase("C")){
			value = "2";
		}else if(value.trim().equalsIgnoreCase("D")){
			value = "3";
		}else if(value.trim().equalsIgnoreCase("E")){
			value = "4";
		}else if(value.trim().equalsIgnoreCase("F")){
			value = "5";
		}else if(value.trim().equalsIgnoreCase("G")){
			value = "6";
		}else if(value.trim().equalsIgnoreCase("H")){
			value = "7";
		}else if(value.trim().equalsIgnoreCase("J")){
			value = "8";
		}else if(value.trim().equalsIgnoreCase("K")){
			value = "9";
		}else if(value.trim().equalsIgnoreCase("L")){
			value = "10";
		}else if(value.trim().equalsIgnoreCase("M")){
			value = "11";
		}else if(value.trim().equalsIgnoreCase("N")){
			value = "12";
		}else if(value.trim().equalsIgnoreCase("O")){
			value = "13";
		}
		return Integer.valueOf(value);
	}
}
