/*
 * Converts between byte arrays and hex text. bytesToHexString writes lowercase pairs, each
 * followed by a space, and hexStringtoBytes strips separators and rebuilds the bytes, so the
 * output of one feeds the other, as main shows.
 */
package com.melvinix.securecore.utils;

public class hexStringtoByte {

	public static byte[] hexStringtoBytes(String hexString)
	{
		// Removes spaces, commas, semicolons and hyphens, so "0a-1F" becomes "0a1F" and then the
		// bytes {0x0A, 0x1F}.
		if(hexString != null) hexString = hexString.replaceAll(" +", "").replaceAll(",+", "").replaceAll(";+", "").replaceAll("-", "").replaceAll(" ", "");
		if(hexString == null || hexString.equals(""))
		{
			return null;
		}
        hexString = hexString.toUpperCase();
        // Integer division drops a trailing odd character.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++)
        {
            int pos = i * 2;
            // The first digit fills the high nibble, so "AB" gives 10<<4 | 11 = 0xAB.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
	}
	
	private static byte charToByte(char c)
	{
        return (byte) "0123456789ABCDEF".indexOf(c);
	}
	
	public static void main(String[] args) {
		byte[] test = "asdassadasdadsasd".getBytes();
		String s = bytesToHexString(test);
		PHlog.d(s);
		hexStringtoBytes(s);
	}
	public static String bytesToHexString(byte[] src){ 
		   StringBuilder stringBuilder = new StringBuilder("");
		  	  if (src == null || src.length <= 0) { 
		   		 return null; 
		   } 
		  	  for (int i = 0; i < src.length; i++) {
		  	   // Masking stops negative bytes from sign-extending, so -85 prints as "ab" and not
		  	   // "ffffffab".
		  	   int v = src[i] & 0xFF;
		  	   String hv = Integer.toHexString(v);
		  	   if (hv.length() < 2) {
		  		   stringBuilder.append(0); 
		  	   } 
		  	    // Every byte, the last included, is followed by a space, so {0x05} gives "05 ".
		  	    stringBuilder.append(hv+" ");  
		  	  }
		  	  return stringBuilder.toString();
	}
}
