/*
 * Exercises AppInfoActivity, a debug screen with a drawer of views shown in a content frame, by
 * launching it directly with an optional view name serialized into the intent. The helpers read
 * what a ListView shows by building each adapter row and joining its texts, then tap rows by that
 * text and step the host. One test reads the AppInfo, MaskInfo and Misc lists after start-up,
 * including copying the push token. The other walks Explorer through the files folder into the
 * text and image viewers and back out.
 */
package com.ellerix.mojomasksandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellerix.miscutilsandroid.EnumUtils;
import com.ellerix.mojomasksandroid.AppHost;
import com.ellerix.mojomasksandroid.MojoMasksApplication;
import com.ellerix.mojomasksandroid.MojoMasksConstants;
import com.ellerix.mojomasksandroid.R;
import com.ellerix.mojomasksandroid.datamodels.MaskModel;
import com.ellerix.webservicesstandin.WebServicesStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** The debug info screens, started directly (the build is Production). */
@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
    /**
     * The host is set by each test before open(), and info is set by open(); every helper reads
     * them.
     */
    private AppHost host;
    private AppInfoActivity info;

    private void open(AppInfoActivity.AvailableViews view) throws Exception {
        Intent intent = new Intent(host.app, AppInfoActivity.class);
        if (view != null) {
            // With no view given, the activity opens on its default, which the first test expects
            // to be AppInfo.
            EnumUtils.serialize(view).to(intent);
        }
        info = host.launch(AppInfoActivity.class, intent);
        // One step after launching, before content() is read.
        host.step();
    }

    private Fragment content() {
        return info.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private ListView list() {
        return ((ListFragment) content()).getListView();
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // Any other row is taken as a group whose first two children are joined with nothing
        // between them, recursing into nested groups.
        ViewGroup row = (ViewGroup) view;
        return text(row.getChildAt(0)) + text(row.getChildAt(1));
    }

    /** The rows the list shows. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so rows off screen
            // are counted too.
            rows.add(text(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** Taps the row of the list showing the text. */
    private void tap(ListView list, String row) throws Exception {
        // If the text is not shown, the test fails with the full row list before any click.
        int position = rows(list).indexOf(row);
        assertTrue(row + " in " + rows(list), position >= 0);
        // The row's position is also passed as its id.
        list.performItemClick(null, position, position);
        host.step();
    }

    private void tap(String row) throws Exception {
        tap(list(), row);
    }

    @Test
    public void appInfoShowsManifestVersionLabelsAndTokenAndCopies() throws Exception {
        host = InfoPanelTest.startedToMain();
        // A later launch of the initialized app wears My Masks' first mask.
        host.launch(MainActivity.class, null);
        // Waits until the token preference is non-empty, because the expected AppInfo rows are
        // built from it.
        host.waitFor("push token", 20, () -> !PreferenceManager.getDefaultSharedPreferences(host.app)
                .getString("GoogleRegistrationId", "").isEmpty());
        open(null);
        ListView drawer = (ListView) info.findViewById(R.id.left_drawer);
        assertEquals(Arrays.asList("AppInfo", "Explorer", "MaskInfo", "Misc"), rows(drawer));
        assertEquals("AppInfo", info.getTitle().toString());

        // The expected ETag is fetched from the same manifest URL at run time, so no fixed value
        // is needed.
        String url = MojoMasksConstants.WEB_SERVICES_BASE_URL + WebServicesStandIn.MANIFEST_PATH;
        HttpURLConnection manifest = (HttpURLConnection) new URL(url).openConnection();
        String etag = manifest.getHeaderField("ETag");
        manifest.disconnect();
        String token = PreferenceManager.getDefaultSharedPreferences(host.app).getString("GoogleRegistrationId", "");
        assertEquals(Arrays.asList("URL: " + url, "Manifest Etag: " + etag, "Version: 2.0.28.40863",
                "Change Set: 409e95ab5129", "Labels:  LiveDriverSDKInternal Production Deployment",
                "Push token: " + token), rows(list()));

        tap("Push token: " + token);
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(token, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Push token:  copied to clipboard", ShadowToast.getTextOfLatestToast());

        tap(drawer, "MaskInfo");
        assertEquals("MaskInfo", info.getTitle().toString());
        MaskModel mask = MojoMasksApplication.getInstance().getMaskManager().getCurrentMask();
        List<String> maskRows = rows(list());
        // Only four of the nine mask rows are checked by value, and containsAll does not depend on
        // their order.
        assertEquals(9, maskRows.size());
        assertTrue(maskRows.containsAll(Arrays.asList("productId: " + mask.productId, "name: " + mask.name,
                "model: " + mask.model, "order: " + mask.order)));

        // A known certificate is placed in the package info before Misc opens, so the key hash can
        // be worked out here: a SHA-1 digest (Java's name "SHA"), then Base64.
        byte[] certificate = "signing certificate".getBytes(StandardCharsets.UTF_8);
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .signatures = new Signature[]{new Signature(certificate)};
        tap(drawer, "Misc");
        assertEquals("Misc", info.getTitle().toString());
        String keyHash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA").digest(certificate));
        assertEquals(Arrays.asList("Orientation: portrait", "Screen size: normal", "Screen density: medium",
                "Key hash: " + keyHash), rows(list()));
    }

    @Test
    public void explorerBrowsesDataDirAndOpensImagesAndJson() throws Exception {
        host = AppHost.startedToCalibration();
        File files = host.app.getFilesDir();
        // Gives Explorer a known text file in the files folder to open.
        Files.write(new File(files, "notes.json").toPath(), "{\"note\": 1}".getBytes(StandardCharsets.UTF_8));
        open(AppInfoActivity.AvailableViews.Explorer);
        assertEquals("Explorer", info.getTitle().toString());
        List<String> dataDir = rows(list());
        // The first row is the parent entry, and folders are shown in brackets.
        assertEquals("[..]", dataDir.get(0));
        assertTrue(dataDir.toString(), dataDir.containsAll(Arrays.asList("[files]", "[shared_prefs]")));

        tap("[files]");
        tap("notes.json");
        View viewer = ((GeneralViewerFragment) content()).getView();
        TextView textView = viewer.findViewById(R.id.textView);
        assertEquals(View.VISIBLE, textView.getVisibility());
        assertEquals("{\"note\": 1}", textView.getText().toString());
        assertEquals(new File(files, "notes.json").getAbsolutePath(),
                ((TextView) viewer.findViewById(R.id.pathLabel)).getText().toString());

        // Back leaves the viewer for the folder listing it was opened from.
        info.onBackPressed();
        host.step();
        assertTrue(rows(list()).contains("notes.json"));
        // Goes down into the unpacked free pack, where the mask images are.
        for (String folder : new String[]{"[Models]", "[v1]", "[com.ellerix.mojomasks.pack.free]"}) {
            tap(folder);
        }
        tap("bear.png");
        ImageView imageView = content().getView().findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, imageView.getVisibility());
        // A decoded bitmap with positive width shows the image really loaded.
        assertTrue(((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth() > 0);

        info.onBackPressed();
        host.step();
        assertTrue(content() instanceof DirectoryExplorerFragment);
        assertTrue(rows(list()).contains("bear.png"));

        // Back from a folder listing finishes the activity instead of going up, even several
        // folders deep.
        info.onBackPressed();
        assertTrue(info.isFinishing());
    }
}
