// Stand-in for the Facebook Messenger SDK (share service, not served here): reads Messenger's launch parameters and hands media to Messenger.
package com.facebook.messenger;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Messenger opens the app with these string extras on a reply or compose launch:
 * "messenger_thread_token" (required; without it the intent carries no thread params),
 * "messenger_metadata", "messenger_participants" (comma-separated ids) and
 * "messenger_origin" ("reply" or "compose"). A share hands Messenger an ACTION_SEND intent for
 * package com.facebook.orca with the uri as data and EXTRA_STREAM, the mime type, and the
 * metadata in "messenger_metadata".
 */
public final class MessengerUtils {
    private static final String MESSENGER_PACKAGE = "com.facebook.orca";
    private static final String EXTRA_THREAD_TOKEN = "messenger_thread_token";
    private static final String EXTRA_METADATA = "messenger_metadata";
    private static final String EXTRA_PARTICIPANTS = "messenger_participants";
    private static final String EXTRA_ORIGIN = "messenger_origin";
    private static final String ORIGIN_REPLY = "reply";
    private static final String ORIGIN_COMPOSE = "compose";

    private MessengerUtils() {
    }

    /**
     * Returns null when the intent was not a launch from a Messenger thread.
     */
    public static MessengerThreadParams getMessengerThreadParamsForIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        String threadToken = intent.getStringExtra(EXTRA_THREAD_TOKEN);
        if (threadToken == null) {
            return null;
        }

        MessengerThreadParams.Origin origin = MessengerThreadParams.Origin.UNKNOWN;
        String originName = intent.getStringExtra(EXTRA_ORIGIN);
        if (ORIGIN_REPLY.equals(originName)) {
            origin = MessengerThreadParams.Origin.REPLY_FLOW;
        } else if (ORIGIN_COMPOSE.equals(originName)) {
            origin = MessengerThreadParams.Origin.COMPOSE_FLOW;
        }

        List<String> participants = new ArrayList<>();
        String participantList = intent.getStringExtra(EXTRA_PARTICIPANTS);
        if (participantList != null) {
            for (String participant : participantList.split(",")) {
                participant = participant.trim();
                if (!participant.isEmpty()) {
                    participants.add(participant);
                }
            }
        }

        return new MessengerThreadParams(origin, threadToken, intent.getStringExtra(EXTRA_METADATA),
                participants);
    }

    /**
     * Starts Messenger with the media for a result that comes back with requestCode.
     */
    public static void shareToMessenger(Activity activity, int requestCode,
            ShareToMessengerParams shareToMessengerParams) {
        activity.startActivityForResult(createShareIntent(shareToMessengerParams), requestCode);
    }

    /**
     * Hands the media back to the Messenger flow that opened this activity, and closes it.
     */
    public static void finishShareToMessenger(Activity activity,
            ShareToMessengerParams shareToMessengerParams) {
        activity.setResult(Activity.RESULT_OK, createShareIntent(shareToMessengerParams));
        activity.finish();
    }

    private static Intent createShareIntent(ShareToMessengerParams params) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(MESSENGER_PACKAGE);
        intent.setDataAndType(params.uri, params.mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, params.uri);
        intent.putExtra(EXTRA_METADATA, params.metaData);
        return intent;
    }
}
