// Stand-in for the Facebook Messenger SDK (share service, not served here): the thread parameters Messenger launches the app with.
package com.facebook.messenger;

import java.util.List;

/**
 * The Messenger thread the app was opened from, as read by
 * {@link MessengerUtils#getMessengerThreadParamsForIntent}.
 */
public class MessengerThreadParams {
    /**
     * How the user came from Messenger: replying in a thread or composing a new message.
     */
    public enum Origin {
        REPLY_FLOW,
        COMPOSE_FLOW,
        UNKNOWN
    }

    public final String threadToken;
    public final String metadata;
    public final List<String> participants;
    public final Origin origin;

    MessengerThreadParams(Origin origin, String threadToken, String metadata, List<String> participants) {
        this.origin = origin;
        this.threadToken = threadToken;
        this.metadata = metadata;
        this.participants = participants;
    }
}
