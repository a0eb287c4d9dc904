/*
 * Checks that WebClient counts an answer as a success only when its x-im-signature header matches
 * an HMAC-SHA256 of the x-im-date header, a space and the body, keyed with the package name the
 * client was built with. The shared server signs for the app's package, and a local HttpServer
 * returns 201 answers with or without a signature. It also checks that DELETE is not a success and
 * that the reachability URL answers JSON with a time.
 */
package com.ellerix.imwebservicessupportandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellerix.mojomasksandroid.AppHost;
import com.ellerix.mojomasksandroid.MojoMasksConstants;
import com.ellerix.webservicesstandin.WebServicesStandIn;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** WebClient trusts an answer only when its signature, keyed with the app's package name, matches. */
@RunWith(RobolectricTestRunner.class)
public class WebClientTest {

    @Test
    public void signedAnswerIsTrustedOnlyUnderTheSigningPackage() throws Exception {
        WebServicesStandIn server = AppHost.server();
        URL url = new URL(MojoMasksConstants.WEB_SERVICES_BASE_URL + WebServicesStandIn.DEVICES_PATH + "webclient-test");
        String body = "{\"deviceToken\": \"webclient-test\"}";

        WebClient app = new WebClient("com.ellerix.mojomasksandroid", MojoMasksConstants.WEB_SERVICES_ACCESS_KEY_ID);
        String answer = app.sendRequest(url, WebClient.HttpType.PUT, body);
        assertTrue(app.isSuccess());
        // The returned body is the registration the server stored for this device token.
        assertEquals(server.getRegistrations().get("webclient-test"), answer);

        // A client built with another package name gets the same 200 answer but cannot match the
        // signature, so the request is not a success.
        WebClient other = new WebClient("com.example.other", MojoMasksConstants.WEB_SERVICES_ACCESS_KEY_ID);
        // Retries are off so the failing signature check ends after one request.
        other.setRetryOnFailure(false);
        other.sendRequest(url, WebClient.HttpType.PUT, body);
        assertFalse(other.isSuccess());
        assertEquals(200, other.getHttpResponseCode());

        app.sendRequest(url, WebClient.HttpType.DELETE, body);
        assertFalse("DELETE sends nothing", app.isSuccess());
        // The null body is cast to String to pick that sendRequest overload.
        String ping = app.sendRequest(MojoMasksConstants.REACHABILITY_URL, WebClient.HttpType.GET, (String) null);
        assertTrue(new JSONObject(ping).has("time"));
    }

    /** A 201 answer is taken as sent, line breaks and all, when signed; an unsigned one is not trusted. */
    @Test
    public void createdAnswerIsReturnedWhenSignedOnly() throws Exception {
        String answer = "{\n  \"id\": 7\n}\n";
        // Port 0 lets the system choose a free port, read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", exchange -> {
            try {
                String date = exchange.getRequestHeaders().getFirst("x-im-date");
                // Only the signed path echoes the request's date and signs the date, a space and
                // the exact body with the app's package name; the plain path sends no such
                // headers.
                if (exchange.getRequestURI().getPath().endsWith("/signed")) {
                    exchange.getResponseHeaders().set("x-im-date", date);
                    exchange.getResponseHeaders().set("x-im-signature",
                            AuthStringEncoder.hmacSha256(date + " " + answer, "com.ellerix.mojomasksandroid"));
                }
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(201, bytes.length);
                exchange.getResponseBody().write(bytes);
            } catch (Exception e) {
                // The handler may throw only IOException, so errors from signing are wrapped.
                throw new java.io.IOException(e);
            } finally {
                // Closing in finally ends each exchange even when signing fails, so the client is
                // not left waiting.
                exchange.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
            WebClient client = new WebClient("com.ellerix.mojomasksandroid", MojoMasksConstants.WEB_SERVICES_ACCESS_KEY_ID);
            client.setRetryOnFailure(false);
            // The body comes back unchanged, newlines included, as long as the signature matches.
            assertEquals(answer, client.sendRequest(new URL(base + "signed"), WebClient.HttpType.POST, "{}"));
            assertTrue(client.isSuccess());
            client.sendRequest(new URL(base + "plain"), WebClient.HttpType.POST, "{}");
            assertFalse(client.isSuccess());
        } finally {
            // Stops the server with no delay for open exchanges.
            server.stop(0);
        }
    }
}
