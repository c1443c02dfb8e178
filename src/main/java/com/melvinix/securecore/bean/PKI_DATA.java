/*
 * Wraps a byte buffer with a separately tracked size. It can be built from strings (in the
 * platform default charset, sometimes with an extra UTF-8 copy), from byte arrays, or from a
 * repeated character. Size is not tied to the array length, and emptiness and equality both go by
 * size.
 */
package com.melvinix.securecore.bean;

import java.io.UnsupportedEncodingException;

/**
 * @fn pki数据结构体
 */
public class PKI_DATA {
    private byte[] value;
    private int size;
    private byte[] stringByteUtf8;
    private byte[] bttemp;

    public byte[] getStringByteUtf8() {
        return stringByteUtf8;
    }

    public PKI_DATA() {
        value = null;
        size = 0;
    }

    @SuppressWarnings("deprecation")
    public PKI_DATA(String str, int size) {
        this.size = size;
        // Size is taken from the argument, not from the byte length. The UTF-8 copy is kept apart
        // from value and stays null if encoding fails.
        value = str.getBytes();
        try {
            stringByteUtf8 = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public PKI_DATA(byte[] value) {
        // Boxing and unboxing leave size equal to value.length. A null array throws here.
        this.size = new Integer(value.length);
        this.value = value;
    }

    public PKI_DATA(byte[] value, int size) {
        this.size = new Integer(size);
        this.value = value;
    }

    public PKI_DATA(String string) {
        try {
            stringByteUtf8 = string.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        bttemp = string.getBytes();
        value = bttemp;
        size = bttemp.length;
    }

    @SuppressWarnings("deprecation")
    public PKI_DATA(char ch, int count) {
        // For example, ('0', 3) builds "000" with size 3. A character that encodes to several
        // bytes makes the array longer than size.
        String str = new String();
        for (int i = 0; i < count; i++) {
            str = str.concat((new Character(ch)).toString());
        }
        value = str.getBytes();
        size = count;
    }

    public int getSize() {
        return size;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * A size of 0 returns "" whatever the array holds. Otherwise the whole array is decoded, not
     * just size bytes, and trim strips leading and trailing characters up to space, including NUL
     * padding.
     */
    public String getValueString() {
        if (size == 0)
            return new String("");
        String str = new String(value);
        return str.trim();
    }

    public String getValueStringOrg() {
        if (size == 0)
            return new String("");
        return new String(value);
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setValue(byte[] buffer) {
        value = buffer;
    }

    /**
     * Requires value to be set and bytePos to be inside it, or an exception is thrown.
     */
    public void setValue(byte data, int bytePos) {
        value[bytePos] = data;
    }

    @SuppressWarnings("deprecation")
    public void setValueString(String string) {
        value = string.getBytes();
    }

    @Override
    public boolean equals(Object object) {
        boolean result = true;

        try {
            // Two instances with size 0 are equal whatever their bytes.
            if (isEmpty() && object instanceof PKI_DATA) {
                return ((PKI_DATA) object).isEmpty();
            } else if (object instanceof PKI_DATA) {
                PKI_DATA anotherSt_PKI_DATA = (PKI_DATA) object;
                if (getSize() != anotherSt_PKI_DATA.getSize())
                    return false;
                byte[] anotherByteArray = anotherSt_PKI_DATA.getValue();
                byte[] byteArray = getValue();
                // Only the first size bytes are compared. If either array is shorter, the index
                // exception is caught and the result is false.
                for (int i = 0; i < getSize(); i++) {
                    if (byteArray[i] != anotherByteArray[i])
                        return false;
                }
                return result;
            } else {
                return false;
            }
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    public boolean isEmpty() {
        boolean result = false;
        if (size == 0) {
            result = true;
        }
        return result;
    }
}
