/*
 * Checks strings for real content and for Chinese characters, and builds replacement file names
 * from the current time and the logged-in user's ID. changeString joins the two by replacing any
 * name that contains Chinese.
 */
package com.syrarel.tskapp.util;

import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    public static boolean valid(String str) {
        // Null, the empty string and the literal texts "null" and "[]" all count as invalid, while
        // whitespace-only text still counts as valid.
        return str != null && !str.equals("") && !str.equals("null") && !str.equals("[]");
    }
    
    /** 
     * 判断字符串是否包含汉字
    */  
    public static boolean containsChinese(String source){
    	 // The class covers ideographs U+4E00 to U+9FA5, and find succeeds on the first match
    	 // anywhere, so one such character is enough.
    	 String reg_charset = "([\u4e00-\u9fa5])";
         Pattern p = Pattern.compile(reg_charset);
         Matcher m = p.matcher(source);
         return m.find();
    }
    
    /** 
     * 获取新的文件名称 
    */  
    public static String getFileName() {
    	SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
    	UserInfo user = ManagerFactory.managerFactory().accountManager().getUser();
    	// The result is 14 digits of local time down to the second, an underscore and the user ID,
    	// so two calls in the same second for one user give the same name; getUser's result is
    	// used without a null check.
    	String newFileName =  sdf.format(new Date()) + "_"+ user.getUserID();
    	return newFileName;
    }
    
    /**
     * 判断是否包含中文，如果包含中文则修改文件名称
    */  
    public static String changeString(String oldFileName) {
    	 boolean hasChinese = containsChinese(oldFileName);
    	 if(hasChinese){
    		// The generated name carries no extension, so one present in oldFileName is lost.
    		return StringUtil.getFileName();
    	 } 
    	 return  oldFileName;
    }
}
