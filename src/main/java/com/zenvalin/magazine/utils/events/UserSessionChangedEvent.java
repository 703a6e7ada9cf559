package com.zenvalin.magazine.utils.events;

/**
 * Posted on the EventBus when the reader signs in, out, or changes profile.
 */
public class UserSessionChangedEvent {
}
