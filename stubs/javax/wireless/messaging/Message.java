package javax.wireless.messaging;

/** Stand-in for WMA's Message, which no package registry serves: the member the game calls. */
public interface Message {
    void setAddress(String address);
}
