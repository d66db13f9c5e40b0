package com.ixvabex.imoce.user;

/**
 * Posted on the EventBus when the user's data changed.
 */
public class UserEvent {

    public enum EventReason {
        Info
    }

    public final EventReason reason;
    public final Object data;

    public UserEvent(EventReason reason, Object data) {
        this.reason = reason;
        this.data = data;
    }
}
