package com.privaria.community.event;

/** Posted on the EventBus when a live screen asks the user to sign in to a platform. */
public class LiveLoginRequestEvent {
}
