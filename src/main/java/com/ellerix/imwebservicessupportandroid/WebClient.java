/*
 * Sends signed HTTP requests to a web service and checks that successful responses are signed
 * back. sendRequest builds one Authorization token from the verb, URL, body and time through
 * AuthStringEncoder. It then tries the request up to three times, pausing after failures, and
 * picks a GET, JSON-body or multipart sender by HttpType. The senders share the token, encoder,
 * success, error and response-code fields, so an instance handles one request at a time and the
 * getters describe the latest call. processResponse accepts 200, 201 and 202 only when the
 * x-im-signature header matches.
 */
package com.ellerix.imwebservicessupportandroid;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;

import org.apache.http.HttpEntity;

public class WebClient {
    private static final int NUMBER_OF_RETRIES = 3;
    private static final int RETRY_WAIT_INTERVAL = 3000; // milliseconds
    private static final String TAG = "WebClient";
    private final String accessKeyId;
    /**
     * When true, sendRequest makes up to NUMBER_OF_RETRIES attempts; otherwise it makes one.
     */
    private boolean retryOnFailure = true;
    /**
     * Milliseconds, applied separately to the connect timeout and the read timeout.
     */
    private int timeout = 60000;
    private int httpResponseCode;
    /**
     * Starts true and is set back to true by each sender. After a failed attempt followed by a
     * good one, isSuccess is true while error still holds the earlier message.
     */
    private boolean success = true;
    private String error;
    private String authToken;
    private AuthStringEncoder theEncoder;
    private String packageName;

    public WebClient(final String packageName, final String accessKeyId) {
        this.packageName = packageName;
        this.accessKeyId = accessKeyId;
    }

    public WebClient(final String packageName, final String accessKeyId, int timeout) {
        this(packageName, accessKeyId);
        this.timeout = timeout;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    public String getError() {
        return error;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean getRetryOnFailure() {
        return retryOnFailure;
    }

    public void setRetryOnFailure(boolean retryOnFailure) {
        this.retryOnFailure = retryOnFailure;
    }

    public String sendRequest(URL url, HttpType httpType, String body) throws Exception {
        return sendRequest(url, httpType, body, null);
    }

    public String sendRequest(URL url, HttpType httpType, HttpEntity entity) throws Exception {
        return sendRequest(url, httpType, null, entity);
    }

    public enum HttpType {
        GET,
        POST,
        PUT,
        DELETE,
        /**
         * Signed and sent as POST; this constant only selects the multipart sender.
         */
        MULTIPARTPOST {
            @Override
            public String getVerb() {
                return "POST";
            }
        },
        PATCH;

        public String getVerb() {
            return name();
        }
    }

    public String sendRequest(URL url, HttpType httpType, String body, HttpEntity entity) throws Exception {
        String jsonResult = "";

        Log.i(TAG, "Url: " + url.toString());

        int loopCount;
        if (getRetryOnFailure()) {
            loopCount = NUMBER_OF_RETRIES;
        } else
            loopCount = 1;

        String verb = httpType.getVerb();
        String urlStr = url.toString();
        // The multipart entity is rendered to a string so the signature covers the same bytes that
        // are written later, which means the entity is written twice.
        String data = (entity != null) ? getBodyString(entity) : body;
        Log.v(TAG, "Body: " + data);
        theEncoder = new AuthStringEncoder(accessKeyId);
        // The token is made once before the loop, so every retry reuses the same time stamp and
        // signature.
        authToken = theEncoder.getToken(verb, urlStr, data, packageName);

        int attempt;
        for (attempt = 1; attempt <= loopCount; attempt++) {
            Log.i(TAG, "attempt: " + attempt + " of "
                    + loopCount);

            try {
                switch (httpType) {
                    case GET:
                        jsonResult = sendGet(url);
                        break;

                    case POST:
                        jsonResult = sendString(url, "POST", data);
                        break;

                    case MULTIPARTPOST:
                        jsonResult = sendMultipartPost(url, entity);
                        break;

                    case PUT:
                        jsonResult = sendString(url, "PUT", data);
                        break;

                    // DELETE and PATCH land here. No request is made, success becomes false and
                    // the break below ends the loop without a retry, so the call returns "".
                    default:
                        Log.e(TAG, "Unsupported operation type specified");
                        success = false;
                        error = "Unsupported operation type: " + httpType;
                        break;
                }
                // Reached only when the sender returned normally, so a success skips the pause
                // below.
                break; // bail on the loop
            } catch (FileNotFoundException e) {
                success = false;
                error = e.toString();
                Log.e(TAG, "WebClient::downloadData - File not found");

            } catch (Exception e) {
                success = false;
                // Keeps the first message recorded, such as the text processResponse took from the
                // error stream, instead of the exception text.
                if (error == null || error.isEmpty()) {
                    error = e.toString();
                }
                if (getRetryOnFailure()) {
                    Log.e(TAG, String.format(
                            "WebClient::downloadData - Service call failed - retry %d of %d.",
                            attempt, loopCount));
                } else {
                    Log.e(TAG,
                            "WebClient::downloadData - Service call failed. Retrying set to off. Error details: " + error);
                }
            }
            // wait before the next attempt
            Thread.sleep(RETRY_WAIT_INTERVAL);
        }

        // When every attempt fails, this returns "" instead of throwing, so callers must check
        // isSuccess.
        return jsonResult;
    }

    private String sendGet(URL address) throws IOException {
        Log.i(TAG, "url: " + address);
        // This path reads the body without processResponse(HttpURLConnection), so no response code
        // is stored, no signature is checked and no x-im-date header is sent.
        success = true;
        URLConnection connection = address.openConnection();

        if (connection == null) {
            Log.e(TAG, "Unable to Connect to Server");
            throw new IOException("Unable to Connect to Server");
        }
        connection.setRequestProperty("Authorization", authToken);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        InputStream inStream;
        try {
            inStream = connection.getInputStream();
        } catch (UnknownServiceException uex) {
            Log.e(TAG, uex.getMessage());
            success = false;
            if (uex.getMessage() != null)
                error = uex.getMessage();
            else
                error = "Unknown Service Exception";
            Log.e(TAG, "UnknownServiceException in read stream: " + uex.getMessage());
            throw new IOException("UnknownServiceException in read stream");
        } catch (Exception e) {
            success = false;
            Log.e(TAG, "Other Exception: " + e.getMessage());
            throw new IOException("Other Exception");
        }
        if (inStream == null) {
            success = false;
            Log.e(TAG, "InStream NULL Exception");
            throw new IOException("InStream NULL Exception");
        }
        String outputStr = processResponse(inStream);
        Log.i(TAG, "JSON: " + outputStr);
        return outputStr;
    }

    private String sendString(URL url, String method, String body) throws Exception {
        Log.i(TAG, "url: " + url);
        success = true;
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Headers must be set before getOutputStream opens the connection, because
        // HttpURLConnection rejects header changes once it is connected.
        setupConnection(method, connection);
        connection.addRequestProperty("Content-Type", "application/json");
        // A null body throws here, and sendRequest treats that as a failed attempt.
        connection.getOutputStream().write(body.getBytes("UTF-8"));
        return processResponse(connection);
    }

    private String sendMultipartPost(URL url, HttpEntity entity) throws Exception {
        Log.i(TAG, "url: " + url);
        success = true;
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        setupConnection("POST", connection);
        connection.setRequestProperty("Connection", "Keep-Alive");
        // The entity's Content-Type carries the boundary the server needs to split the parts.
        connection.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
        entity.writeTo(connection.getOutputStream());
        return processResponse(connection);
    }

    private void setupConnection(String method, HttpURLConnection connection) throws ProtocolException {
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.addRequestProperty("Authorization", authToken);
        // Relies on the encoder that sendRequest created, whose getToken has already set this
        // date.
        connection.addRequestProperty("x-im-date", theEncoder.getIso8601Date());
        connection.setDoOutput(true);
        connection.setRequestMethod(method);
    }

    private String processResponse(HttpURLConnection connection) throws Exception {
        // Get the response data
        httpResponseCode = connection.getResponseCode();

        if (httpResponseCode == HttpURLConnection.HTTP_OK || httpResponseCode == HttpURLConnection.HTTP_CREATED
                || httpResponseCode == HttpURLConnection.HTTP_ACCEPTED) {
            InputStream inputStream = connection.getInputStream();
            String response = processResponse(inputStream);
            Log.i(TAG, "JSON: " + response);
            // The expected value is HMAC-SHA256 of "<x-im-date> <body>", keyed by the package
            // name. A missing or different header throws, and sendRequest then retries.
            String xImSignature = connection.getHeaderField("x-im-signature");
            if (xImSignature != null) {
                String xImDate = connection.getHeaderField("x-im-date");
                String payload = String.format("%s %s", xImDate, response);
                String signature = AuthStringEncoder.hmacSha256(payload, packageName);
                if (signature.equals(xImSignature)) {
                    Log.v(TAG, "Trusted response from server!");
                } else {
                    Log.e(TAG, "Signature mismatch :" + signature);
                    throw new IOException("Untrusted response");
                }
            } else {
                Log.e(TAG, "unsigned response");
                throw new IOException("Untrusted response");
            }
            connection.disconnect();
            return response;

        } else if (httpResponseCode == HttpURLConnection.HTTP_NO_CONTENT) {
            Log.i(TAG, "statusCode == HttpStatus.SC_NO_CONTENT");
            return "";
        } else {

            String strHeader;
            InputStream inputStream = connection.getErrorStream();

            success = false;

            // Process the response data
            if (inputStream != null) {
                error = processErrorResponse(inputStream);
                inputStream.close();
            }

            int headerCount = 0;
            strHeader = connection.getHeaderField(headerCount);
            while (strHeader != null) {
                Log.v(TAG, "strHeader: " + strHeader);
                strHeader = connection.getHeaderField(++headerCount);
            }

            // 400, 404 and 500 return "" with success false and no exception, so they are not
            // retried; any other status, for example 503, throws and leads to another attempt.
            switch (httpResponseCode) {
                case HttpURLConnection.HTTP_BAD_REQUEST:
                case HttpURLConnection.HTTP_NOT_FOUND:
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    Log.e(TAG, "server could not understand request: " + error);
                    break;

                default:
                    Log.w(TAG, connection.getResponseMessage());
                    throw new IOException(String.format("received error from server: %d (%s)", httpResponseCode, connection.getResponseMessage()));
            }
        }
        connection.disconnect();
        return "";
    }

    private String processResponse(InputStream inStream) throws IOException {
        // Reads in chunks of 4096 chars with the platform default charset, then closes both the
        // reader and the stream.
        BufferedReader responseReader = new BufferedReader(new InputStreamReader(inStream));
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        int read;
        while ((read = responseReader.read(buffer)) != -1) {
            sb.append(buffer, 0, read);
        }

        responseReader.close();
        inStream.close();
        String strOutput = sb.toString();
        Log.v(TAG, "Response: " + strOutput);
        return strOutput;
    }

    /**
     * Keeps only lines containing "ERROR:" (from that marker on) or "id=" (the whole line), each
     * after a newline. For example, "x ERROR: bad" adds "\nERROR: bad", and all other lines are
     * dropped.
     */
    private String processErrorResponse(InputStream inputStream)
            throws IOException {

        StringBuilder sb = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));

        String inputLine = rd.readLine();

        while (inputLine != null) {
            int start;

            Log.v(TAG, "inputLine: " + inputLine);

            if (inputLine.contains("ERROR:")) {
                start = inputLine.indexOf("ERROR:");
            } else if (inputLine.contains("id=")) {
                sb.append("\n");
                sb.append(inputLine);
                inputLine = rd.readLine();
                continue;
            } else {
                inputLine = rd.readLine();
                continue;
            }
            sb.append("\n");
            sb.append(inputLine.substring(start));
            inputLine = rd.readLine();
        }

        rd.close();

        return sb.toString();
    }

    private String getBodyString(HttpEntity entity) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        entity.writeTo(outputStream);
        // Decoded as UTF-8 for signing; the entity must allow repeated writes, because
        // sendMultipartPost writes it again.
        String bodyString = outputStream.toString("UTF-8");
        Log.v(TAG, "getBodyString " + bodyString);
        return bodyString;
    }

}
