/*
 * Plain data holder for one chat message. Firebase deserialization fills it in ChatFragment, and
 * ChatFragment builds one with the four-argument constructor when a message is sent. That
 * constructor never sets the id; the chat adapter's parser copies it from the database key. The
 * status value drives the read-receipt checkmarks.
 */
package com.dorvinex.moves.multiplayer.pojo;

public class FriendlyMessage {
    private String id;
    private String text;
    private String playerId;
    private int status;
    /**
     * Typed Object rather than long so that sending can pass ServerValue.TIMESTAMP as a
     * placeholder; ChatFragment casts the value read back to Long milliseconds.
     */
    Object timestamp;

    public FriendlyMessage() {
    }

    public String getId() {
        return id;
    }

    public String getPlayerId(){
        return this.playerId;
    }

    public int getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    public Object getTimestamp() {
        return timestamp;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTimestamp(Object timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "FriendlyMessage{" +
                "id='" + id + '\'' +
                ", text='" + text + '\'' +
                ", playerId='" + playerId + '\'' +
                ", status=" + status +
                ", timestamp=" + timestamp +
                '}';
    }

    public FriendlyMessage(String text, String playerId, int status, Object timestamp) {
        this.text = text;
        this.playerId = playerId;
        this.status = status;
        this.timestamp = timestamp;
    }
}
