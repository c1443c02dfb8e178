/*
 * Static logging helper whose d method discards every message, so debug logging routed through it
 * produces nothing. Exceptions can instead be recorded as full stack-trace text in a static map
 * keyed by tag and read back with getList.
 */
package com.melvinix.securecore.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class PHlog {

	/**
	 * Shared by all callers, with one entry per tag; a later setException with the same tag
	 * replaces the earlier text.
	 */
	static Map<String,String> list = new HashMap<String,String>();
	
	// 日志输出已关闭
	public static void d(String... stringsarray){
    }


	public static void setException(String TAG,Exception e) {
		list.put(TAG,getExceptionAllinformation_01(e));
	}

	public static Map<String, String> getList() {
		// Returns the live map, so changes made by the caller alter what setException stored.
		return list;
	}

	/**
	 * Prints the stack trace into an in-memory buffer and decodes it with the platform default
	 * charset, the same charset PrintStream used to encode it. Any exception yields an empty
	 * string.
	 */
	public static String getExceptionAllinformation_01(Throwable throwable) {
		/**ByteArrayOutputStream：将写入其中的数据转换成String类型*/
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		/**PrintStream：通过传进来的byteArrayOutputStream对象创建一个PrintStream对象*/
		PrintStream printStream = new PrintStream(byteArrayOutputStream);
		try {
			/**通过printStream打印出当前异常栈的所有信息*/
			throwable.printStackTrace(printStream);
			return new String(byteArrayOutputStream.toByteArray());
		} catch (Exception e) {
			return "";
		}finally{
			try {
				/**关闭byteArrayOutputStream*/
				byteArrayOutputStream.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			try {
				/**关闭printStream*/
				printStream.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}
}
