// Stand-in for the Bridgefy SDK: a mesh message with its content and packet id.
package com.bridgefy.sdk.client;

import java.util.HashMap;
import java.util.UUID;

public class Message {
    private final HashMap<String, Object> content;
    private final String receiverId;
    private final String senderId;
    private final String uuid = UUID.randomUUID().toString();

    Message(HashMap<String, Object> content, String receiverId, String senderId) {
        this.content = content;
        this.receiverId = receiverId;
        this.senderId = senderId;
    }

    public HashMap<String, Object> getContent() {
        return content;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getUuid() {
        return uuid;
    }

    public static class Builder {
        private HashMap<String, Object> content;
        private String receiverId;

        public Builder setContent(HashMap<String, Object> content) {
            this.content = content;
            return this;
        }

        public Builder setReceiverId(String receiverId) {
            this.receiverId = receiverId;
            return this;
        }

        public Message build() {
            return new Message(content, receiverId, null);
        }
    }
}
