/*
 * Adds and strips padding on hex text in 16-byte groups, working either on byte arrays converted
 * through HextoString or directly on hex strings. Padding is N copies of the byte N, where N is 16
 * minus the byte count mod 16. Decryption reads N back, checks every pad byte, and then cuts them
 * off.
 */
package com.melvinix.securecore.utils;

public class SysDataPading{
	
	/* 根据字节数组的长度来确定填充的长度 */
	static int HexDivideFlag = 16;
	/**
	 * Entry k holds the hex digit for k+1, so index 15-sysCode gives the pad count. For example, 5
	 * bytes give sysCode 5 and index 10, which is "B", so eleven "0B" bytes are appended.
	 */
	String[] HexValue = {"1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
	
	public byte[] DataFormatHex4Encrypt(byte[] buf) {
		//待补码的字节数组转成16进制字符串
		String temp = HextoString.bytes2string(buf);
		//原数据字节数对分组长度取余
		int sysCode = (temp.length()/2)%HexDivideFlag;
		int sysLen = HexDivideFlag - sysCode;
		for(int i=0; i < sysLen; i++ ){
			// A length that is already a multiple of 16 gets a whole extra group of sixteen "10"
			// bytes, so there is always padding to remove.
			if(sysCode ==0){
				temp = temp + "10";
			}else{
				temp = temp + "0" +this.HexValue[(15-sysCode)];
			}
		}
		
		return HextoString.HexString2Bytes(temp);
	}
	/**
	 * 16进制字符串按分组长度补码
	 */
	public String DataFormatHex4Encrypt(String str) {
		
		int sysCode = ( str.length()/2 ) % HexDivideFlag ;
		int sysLen = HexDivideFlag - sysCode ;
		for(int i=0; i < sysLen; i++ ){
			if(sysCode ==0){
				str = str + "10";
			}else{
				str = str + "0" +this.HexValue[(15-sysCode)];
			}
		}
		return str;
	}
	
	
	public byte[] DataFormatHex4Decrypt (byte[] buf){
		//解密之后的数据先转成十六进制字符串
		String temp = HextoString.bytes2string(buf);
		Boolean flag = false ;
		//最后一个字符就是被补位的字节数。
		String ch = temp.substring(temp.length()-1);
		//补码字节数长度
		Integer lenh = Integer.parseInt(ch,16);
		//剥出去补码之后的数据
		String decData = temp.substring(0,(temp.length()-lenh*2));
		//剥出补码的数据
		String charData = temp.substring((temp.length()-lenh*2));
		//多余数据过滤之后为空,说明被补码方式正确
		if(charData.replaceAll("0"+ch,"").equals("") ){
			flag = true;
		}
		//补码数据为空，视为补码异常
		if ( charData.equalsIgnoreCase("") || charData == null ) {
			flag = false;
		} 
		//补码方式正确，将原数据返回
		if (flag) {
			return HextoString.HexString2Bytes(decData.toUpperCase());
		} else {
			//如果数据末尾是10,则按整组补码去除
			if( temp.substring((temp.length()-2)).equals("10")){
				// Drops 32 hex characters, which is one full 16-byte pad group.
				return HextoString.HexString2Bytes(temp.substring(0,(temp.length()-HexDivideFlag*2)).toUpperCase());
			}else{
				return null;
			}
		}
	}
	
	public String DataFormatHex4Decrypt(String str ){
		
		Boolean flag = false ;
		String ch = str.substring(str.length()-1) ;
		//补码字节数
		Integer lenh = Integer.parseInt(ch,16);
		//剥出去补码之后的数据
		String decData = str.substring(0,(str.length()-lenh*2));
		//剥出补码的数据
		String charData = str.substring( str.length() - lenh*2 );
		//多余数据过滤之后为空,说明被补码方式正确（0x10补码剥出为空，按整组补码去除）
		if(!charData.equals("") && charData.replaceAll("0"+ch,"").equals("") ){
			flag = true;
		}
		//补码方式正确，将原数据返回
		if (flag) {
			return decData.toUpperCase();
			
		} else {
			//如果数据末尾是10,则按整组补码去除
			if( str.substring((str.length()-2)).equals("10")){
				return str.substring(0,(str.length()-HexDivideFlag*2)).toUpperCase();
			}else{

				return "";
			}
		}
		
	}
	
	
	
}
