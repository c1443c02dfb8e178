/*
 * Pairs a ReturnHeader with a ReturnContent, each created at construction and replaceable by
 * setter, and renders both as one string.
 */
package com.melvinix.securecore.bean;

public class returnData {

    ReturnHeader message_header = new ReturnHeader();
    ReturnContent message_content = new ReturnContent();

    public ReturnHeader getMessage_header() {
        return message_header;
    }

    public void setMessage_header(ReturnHeader message_header) {
        this.message_header = message_header;
    }

    public ReturnContent getMessage_content() {
        return message_content;
    }

    public void setMessage_content(ReturnContent message_content) {
        this.message_content = message_content;
    }

    /**
     * Throws NullPointerException if either part was set to null, and the header text runs
     * straight into the message_content label with no separator.
     */
    @Override
    public String toString() {
        return "message_header:" + message_header.toString() + "message_content:" + message_content.toString();
    }
}
