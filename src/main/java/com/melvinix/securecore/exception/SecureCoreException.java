/*
 * Checked exception carrying an int error code and a text; the one-argument constructor leaves the
 * text empty.
 */
package com.melvinix.securecore.exception;

public class SecureCoreException extends Exception {
    private int mError;
    private String message;

    public SecureCoreException(int error) {
        mError = error;
        message = "";
    }

    public SecureCoreException(int error, String str) {
        mError = error;
        this.message = str;
    }

    public int getError() {
        return mError;
    }

   /**
    * No separator is added, so error 7 with text "bad" yields "7bad".
    */
   public String toString() {
        return Integer.toString(mError)+message;
    }
}
