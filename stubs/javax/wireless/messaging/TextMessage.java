package javax.wireless.messaging;

/** Stand-in for WMA's TextMessage, which no package registry serves: the member the game calls. */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
