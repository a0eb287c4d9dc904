/*
 * Sends crash reports collected by ACRA to a web service and remembers the IDs the server assigns.
 * Each report is written as JSON to a temporary file under the app's CrashReport folder, wrapped
 * in a multipart body and posted through WebClient, which signs it with the access key ID. A
 * successful response must be JSON with a reportId, which is added to a string set in private
 * SharedPreferences. getUploadedCrashReports reads that set back. The temporary file is deleted
 * whether or not the upload works.
 */
package com.ellerix.imwebservicessupportandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.util.JSONReportBuilder;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

public class CrashReportUploader implements ReportSender
{
    /**
     * Serves as both the preferences file name and the key of the set inside it.
     */
    static String UploadedCrashReportIdKey = "UploadedCrashReportId";
    private final Context context;
    private final String url;
    private final String accessKeyId;

    public CrashReportUploader(Context context, String url, String accessKeyId)
    {
        this.context = context;
        this.url = url;
        this.accessKeyId = accessKeyId;
        // Created here so that File.createTempFile in send has an existing directory to write
        // into.
        File crashReportFolder = getCrashReportFolder(context);
        if (!crashReportFolder.exists()) {
            crashReportFolder.mkdirs();
        }
    }

    public static Set<String> getUploadedCrashReports(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(UploadedCrashReportIdKey, Context.MODE_PRIVATE);
        // Copies the stored set, because Android does not allow changes to the instance
        // getStringSet returns; an empty set comes back when nothing has been saved.
        return new HashSet<>(preferences.getStringSet(UploadedCrashReportIdKey, new HashSet<String>()));
    }

    public static File getCrashReportFolder(Context context)
    {
        return new File(context.getFilesDir(), "CrashReport");
    }

    @Override
    public void send(CrashReportData errorContent) throws ReportSenderException
    {
        File crashReport = null;
        try {
            WebClient webClient = new WebClient(context.getPackageName(), accessKeyId);
            String errorAsString = errorContent.toJSON().toString();
            crashReport = File.createTempFile("CrashReport", ".log", getCrashReportFolder(context));
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(crashReport));
            try {
                bufferedWriter.write(errorAsString);
            } finally {
                bufferedWriter.close();
            }

            // A random number becomes the multipart boundary; the report is attached as part
            // "upload" with a fixed file name.
            String boundary = Integer.toString(Math.abs(new Random().nextInt()));
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setBoundary(boundary);
            builder.addBinaryBody("upload", crashReport, ContentType.TEXT_PLAIN, "somename.log");
            HttpEntity entity = builder.build();

            String responseStr = webClient.sendRequest(new URL(url), WebClient.HttpType.MULTIPARTPOST, entity);
            crashReport.delete();

            // A JSONException from a response without reportId falls to the general handler below
            // and becomes a ReportSenderException.
            if (webClient.isSuccess()) {
                JSONObject responseJson = new JSONObject(responseStr);
                Set<String> crashReports = CrashReportUploader.getUploadedCrashReports(context);
                crashReports.add(responseJson.getString("reportId"));
                putUploadedCrashReports(crashReports);
            } else {
                // This exception is also caught by the Exception handler below, so callers receive
                // it wrapped as "Unknown error", with the server message in its cause.
                throw new ReportSenderException(webClient.getError());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new ReportSenderException("Malformed crash report url", e);
        } catch (JSONReportBuilder.JSONReportException e) {
            e.printStackTrace();
            throw new ReportSenderException("JSONReportException", e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ReportSenderException("Unknown error", e);
        } finally {
            // Covers every path that fails after the file was created; the earlier delete has
            // already run on the normal path.
            if (crashReport != null) {
                crashReport.delete();
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void putUploadedCrashReports(Set<String> reports)
    {
        SharedPreferences preferences = context.getSharedPreferences(UploadedCrashReportIdKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(UploadedCrashReportIdKey, reports);
        // commit writes to storage before it returns, so the ID is saved even if the process ends
        // right after send.
        editor.commit();
    }

}
