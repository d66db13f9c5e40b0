package com.ixvabex.imoce.question;

/**
 * Posted on the EventBus when the unread messages changed.
 */
public class MessageEvent {
}
