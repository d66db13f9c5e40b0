package com.ixvabex.imoce.question;

/**
 * Posted on the EventBus when the questions that the user sees may have changed.
 */
public class QuestionEvent {

    public enum EventReason {
        NewQuestion
    }

    public final EventReason reason;

    public QuestionEvent(EventReason reason) {
        this.reason = reason;
    }
}
