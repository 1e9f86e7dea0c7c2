/*
 * Builds an SQL create-table statement for a model class by reflection. The table takes the
 * class's simple name, starts with an autoincrement id column, then adds one column for each
 * non-static field declared on the class and then on its direct superclass. Column types come from
 * the TYPES lookup.
 */
package com.syrarel.tskapp.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @ClassName: TableBuilder
 * @Description: 根据定义要使用的Model，参照规则产生建表语句
 * 
 */
public class TableBuilder {
	
	/**
	 * Lookup is by exact class, so a field whose type has no entry, including primitives such as
	 * int, has TYPES.get return null, and append writes the word null as its column type.
	 */
	public static final Map<Class<?>, String> TYPES = new HashMap<Class<?>, String>();
	
	static {
		TYPES.put(Byte.class, "integer");
		TYPES.put(Long.class, "integer");
		TYPES.put(Integer.class, "integer");
		TYPES.put(Short.class, "integer");

		// Booleans are stored as integer columns, like the whole-number types.
		TYPES.put(Boolean.class, "integer");
		TYPES.put(String.class, "text");
		TYPES.put(Date.class, "timestamp");
	}
	
	private static String getCreateTableSql(Class<?> clazz) {
		Field[] fields = clazz.getDeclaredFields();
		StringBuffer sb = new StringBuffer("create table if not exists ");
		sb.append(clazz.getSimpleName());
		// 表名与类名相同
		Class<?> superClazz = clazz.getSuperclass();
		// For example, a class Note with String title and Long time yields "create table if not
		// exists Note(id integer primary key autoincrement,title text,time integer)".
		sb.append("(id integer primary key autoincrement");
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			
			// 去掉静态属性
			int modifier = field.getModifiers();
			if (Modifier.isStatic(modifier)) {
				continue;
			}
			
			Class<?> type = field.getType();
			sb.append(",");
			sb.append(field.getName() + " ");
			sb.append(TYPES.get(type));
		}
		
		// Only one level of superclass is read, and its columns follow the class's own.
		if (!(superClazz == Object.class)) {
			fields = superClazz.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				
				// 去掉静态属性
				int modifier = field.getModifiers();
				if (Modifier.isStatic(modifier)) {
					continue;
				}
				
				Class<?> type = field.getType();
				sb.append(",");
				sb.append(field.getName() + " ");
				sb.append(TYPES.get(type));
			}
		}
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Gives the same name that the create statement uses for the table.
	 */
	public static String getTableName(Class<?> clazz) {
		return clazz.getSimpleName();
	}
	
	public static String getCreateSql(Class<?> clazz) {
		return getCreateTableSql(clazz);
	}

}
