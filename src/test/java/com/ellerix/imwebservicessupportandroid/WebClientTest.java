package com.ellerix.imwebservicessupportandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellerix.mojomasksandroid.AppHost;
import com.ellerix.mojomasksandroid.MojoMasksConstants;
import com.ellerix.webservicesstandin.WebServicesStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

/** WebClient trusts an answer only when its signature, keyed with the app's package name, matches. */
@RunWith(RobolectricTestRunner.class)
public class WebClientTest {

    @Test
    public void signedAnswerIsTrustedOnlyUnderTheSigningPackage() throws Exception {
        AppHost.server();
        URL url = new URL(MojoMasksConstants.WEB_SERVICES_BASE_URL + WebServicesStandIn.DEVICES_PATH + "webclient-test");
        String body = "{\"deviceToken\": \"webclient-test\"}";

        WebClient app = new WebClient("com.ellerix.mojomasksandroid", MojoMasksConstants.WEB_SERVICES_ACCESS_KEY_ID);
        app.sendRequest(url, WebClient.HttpType.PUT, body);
        assertTrue(app.isSuccess());

        WebClient other = new WebClient("com.example.other", MojoMasksConstants.WEB_SERVICES_ACCESS_KEY_ID);
        other.setRetryOnFailure(false);
        other.sendRequest(url, WebClient.HttpType.PUT, body);
        assertFalse(other.isSuccess());
        assertEquals(200, other.getHttpResponseCode());
    }
}
