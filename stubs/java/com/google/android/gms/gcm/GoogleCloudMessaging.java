// Stand-in for Google Cloud Messaging in Play services (host app on the device, not served here): registration and reading an incoming message's type.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Registration ids are made per install: a random id kept in this stand-in's own private
 * preferences, hashed (SHA-256, hex) together with the sender ids. An incoming message intent
 * names its type in the "message_type" extra; a normal message has "gcm" or no extra.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private static final String PREFERENCES_NAME = "com.google.android.gms.gcm";
    private static final String INSTALLATION_ID_KEY = "installationId";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Blocking; the same install and senders always get the same id.
     *
     * @throws IOException when the install id cannot be stored.
     */
    public String register(String... senderIds) throws IOException {
        StringBuilder source = new StringBuilder(getInstallationId());
        for (String senderId : senderIds) {
            source.append(':').append(senderId);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(source.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder registrationId = new StringBuilder();
            for (byte b : digest) {
                registrationId.append(String.format("%02x", b));
            }
            return registrationId.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }

    private synchronized String getInstallationId() throws IOException {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String installationId = preferences.getString(INSTALLATION_ID_KEY, null);
        if (installationId == null) {
            installationId = UUID.randomUUID().toString();
            if (!preferences.edit().putString(INSTALLATION_ID_KEY, installationId).commit()) {
                throw new IOException("Could not store the installation id");
            }
        }
        return installationId;
    }
}
