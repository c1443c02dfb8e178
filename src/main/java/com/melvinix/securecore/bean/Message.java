/*
 * Pairs one header with one content object. Both are created at construction, so the getters
 * return objects unless a setter is given null.
 */
package com.melvinix.securecore.bean;

public class Message {
    Message_Header message_header = new Message_Header();
    Message_Content message_content = new Message_Content();

    public Message_Header getHeader() {
        return message_header;
    }

    public void setHeader(Message_Header message_header) {
        this.message_header = message_header;
    }

    public Message_Content getContent() {
        return message_content;
    }

    public void setContent(Message_Content message_content) {
        this.message_content = message_content;
    }

}
