/*
 * Checks crash report upload against the shared web services. One test raises a silent exception
 * through ACRA and waits until the server holds a report containing a unique marker and the
 * uploader has recorded that report's id. The other makes the crash-report path fail and checks
 * that send throws, sends a single request and records no id.
 */
package com.ellerix.imwebservicessupportandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellerix.mojomasksandroid.AppHost;
import com.ellerix.mojomasksandroid.MojoMasksConstants;
import com.ellerix.webservicesstandin.WebServicesStandIn;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSenderException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.UUID;

/** Error reports go through ACRA to CrashReportUploader and up to the web services. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void reportedErrorIsUploadedAndItsIdRemembered() throws Exception {
        AppHost host = new AppHost();
        WebServicesStandIn server = AppHost.server();
        // The random marker picks this report out among any others the server already holds.
        String marker = "crash report test " + UUID.randomUUID();
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException(marker));

        // A one-element array, because the lambda below may only capture effectively final locals
        // yet must hand back the id.
        String[] reportId = new String[1];
        host.waitFor("upload of the report", 30, () -> {
            for (Map.Entry<String, String> report : server.getCrashReports().entrySet()) {
                if (report.getValue().contains(marker)) {
                    reportId[0] = report.getKey();
                }
            }
            // Both must hold: the server has the report, and the uploader has remembered its id,
            // which may happen after the server answered.
            return reportId[0] != null
                    && CrashReportUploader.getUploadedCrashReports(host.app).contains(reportId[0]);
        });
        JSONObject report = new JSONObject(server.getCrashReports().get(reportId[0]));
        assertTrue(report.getString("STACK_TRACE").startsWith("java.lang.IllegalStateException: " + marker));
        // After a successful upload no report file is left in the folder.
        assertEquals(0, CrashReportUploader.getCrashReportFolder(host.app).list().length);
    }

    @Test
    public void serverErrorThrowsAndRecordsNothing() throws Exception {
        AppHost host = new AppHost();
        WebServicesStandIn server = AppHost.server();
        CrashReportUploader uploader = new CrashReportUploader(host.app,
                MojoMasksConstants.CRASH_REPORT_UPLOAD_URL.toString(), MojoMasksConstants.WEB_SERVICES_ACCESS_KEY_ID);
        CrashReportData data = new CrashReportData();
        data.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: server error test");
        // Counted before the send, so the check below expects exactly one more request: a failed
        // send is not retried.
        int uploads = server.getRequestCount(WebServicesStandIn.CRASH_REPORTS_PATH);
        server.setFailing(WebServicesStandIn.CRASH_REPORTS_PATH, true);
        try {
            uploader.send(data);
            fail("no ReportSenderException");
        } catch (ReportSenderException expected) {
            // The server answered 500.
        } finally {
            // Failing is turned off in finally so later tests get a working server even if the
            // assertion fails.
            server.setFailing(WebServicesStandIn.CRASH_REPORTS_PATH, false);
        }
        assertEquals(uploads + 1, server.getRequestCount(WebServicesStandIn.CRASH_REPORTS_PATH));
        assertTrue(CrashReportUploader.getUploadedCrashReports(host.app).isEmpty());
    }
}
