/*
 * Drives the mask browser screen under Robolectric through AppHost, from app start-up through
 * calibration and the main screen's masks button. The public static helpers reach the screen, read
 * its pack and mask grids, tap cells, read the toolbar title and alerts, and toggle connectivity.
 * The tests cover several areas: picking a pack and then an owned mask, sort order and its
 * persistence, the new overlay and prices, the side-by-side tablet layout, and re-downloading a
 * pack whose files are gone. MasksActivity keeps its last pack and grid mode in statics that
 * outlive a test, so they are cleared before each test.
 */
package com.ellerix.mojomasksandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.ellerix.miscutilsandroid.Reachability;
import com.ellerix.mojomasksandroid.AppHost;
import com.ellerix.mojomasksandroid.MojoMasksApplication;
import com.ellerix.mojomasksandroid.R;
import com.ellerix.mojomasksandroid.datamodels.MaskModel;
import com.ellerix.mojomasksandroid.maskmanager.MaskManager;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The mask browser, opened with the main screen's masks button. */
@RunWith(RobolectricTestRunner.class)
public class MaskBrowserTest {
    /**
     * Expected pack order, newest first: My Masks and Mystery Masks stay at the head, and only the
     * two premium packs follow the chosen order.
     */
    static final List<String> BY_DATE_DESCENDING = Arrays.asList("My Masks", "Mystery Masks", "Monsters", "Animals");
    /**
     * Same head as above; only Animals and Monsters trade places, which is all the sort tests can
     * observe.
     */
    static final List<String> BY_DATE_ASCENDING = Arrays.asList("My Masks", "Mystery Masks", "Animals", "Monsters");

    /**
     * Set by each test to the host it started, so the private sortBy can reach the front activity.
     */
    private AppHost host;

    @Before
    public void freshProcess() throws Exception {
        // Without this, a test would reopen whichever pack an earlier test in the same process
        // left selected, as the first test shows the screen does on return.
        forgetLastShow();
    }

    /** As in a fresh process: what the last MasksActivity left in its statics is gone. */
    public static void forgetLastShow() throws Exception {
        // The grid flag is reached by reflection with setAccessible, while the selected package
        // below is assigned directly.
        java.lang.reflect.Field gridVisible = MasksActivity.class.getDeclaredField("masksGridVisibleOnLastShow");
        gridVisible.setAccessible(true);
        // Static field, so the receiver passed to set is null.
        gridVisible.set(null, false);
        MasksActivity.selectedPackageOnLastShow = null;
    }

    /** Start-up, calibration, then the masks button of the main screen. */
    public static AppHost startedToMasks() throws Exception {
        // Reaches the calibration screen, taps calibrate, waits for the main screen, then opens
        // the browser.
        AppHost host = AppHost.startedToCalibration();
        ((CalibrationActivity) host.front()).onCalibrateClick(null);
        host.waitFor("main screen", 30, () -> host.front() instanceof MainActivity);
        openMasks(host);
        return host;
    }

    public static MasksActivity openMasks(AppHost host) throws Exception {
        ((MainActivity) host.front()).onMasksClick(null);
        // Waits for the new activity to be in front, then steps once more so its grids are laid
        // out before callers look up cells.
        host.waitFor("masks screen", 10, () -> host.front() instanceof MasksActivity);
        host.step();
        // Callers must look up grids again after each call, because the grids of an earlier
        // MasksActivity instance are stale.
        return (MasksActivity) host.front();
    }

    public static GridView packs(AppHost host) {
        // Looks up the current front activity on every call.
        return host.front().findViewById(R.id.masksPacksGridView);
    }

    public static GridView masks(AppHost host) {
        return host.front().findViewById(R.id.masksMasksGridView);
    }

    public static String text(View view, int id) {
        CharSequence text = ((TextView) view.findViewById(id)).getText();
        // A TextView with no text reads as "", so an empty price can be compared with
        // assertEquals.
        return text == null ? "" : text.toString();
    }

    /** The names the grid's cells (packs or masks) show, in order, scrolled into view or not. */
    public static List<String> shown(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Asks the adapter for a fresh view per position instead of reading the grid's
            // children, so items outside the laid-out area are included too.
            View cell = grid.getAdapter().getView(i, null, grid);
            // Pack cells and mask cells keep their name in different views, chosen by the grid's
            // id.
            names.add(text(cell, grid.getId() == R.id.masksPacksGridView ? R.id.packNameTextView : R.id.maskNameTextView));
        }
        return names;
    }

    /** The laid out cell showing the name. */
    public static View cell(GridView grid, String name) {
        int position = shown(grid).indexOf(name);
        // Only laid-out cells are children, counted from the first visible position. For example,
        // item 5 with first visible position 4 is child 1.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        // Fails with the whole list of names when the name is absent (indexOf gives -1) or its
        // cell is not laid out (null child).
        assertTrue(name + " in " + shown(grid), position >= 0 && cell != null);
        return cell;
    }

    /** Taps the cell showing the name. */
    public static void pick(AppHost host, GridView grid, String name) throws Exception {
        // Passes the laid-out cell and its adapter position, with item id 0, then steps so the
        // click's posted work runs.
        grid.performItemClick(cell(grid, name), shown(grid).indexOf(name), 0);
        host.step();
    }

    public static String title(AppHost host) {
        // The title is read from the window's decor view, where the toolbar title lives.
        return text(host.front().getWindow().getDecorView(), R.id.masksToolbarTitle);
    }

    public static MaskManager maskManager() {
        return MojoMasksApplication.getInstance().getMaskManager();
    }

    public static String lastAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Sends the connectivity broadcast and waits until the app's reachability reports the state. */
    public static void connectivity(AppHost host, boolean connected) throws Exception {
        AtomicReference<Reachability.State> state = new AtomicReference<>();
        // The handler runs on the main looper, so the state it stores is the one the app's
        // reachability reported there.
        Handler watcher = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                state.set((Reachability.State) msg.obj);
            }
        };
        // Registered before the broadcast, so the resulting state change cannot be missed.
        Reachability.addReachabilityHandler(watcher);
        try {
            host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
            Reachability.State expected = connected ? Reachability.State.Connected : Reachability.State.NotConnected;
            host.waitFor("reachability " + expected, 15, () -> state.get() == expected);
        } finally {
            // Removed even when the wait fails, so the handler does not keep recording for later
            // tests.
            Reachability.removeReachabilityHandler(watcher);
        }
    }

    @Test
    public void packsThenMasksThenAnOwnedMaskBecomesCurrent() throws Exception {
        host = startedToMasks();
        GridView packs = packs(host);
        // On open, packs are newest first and the title reads "Packs".
        assertEquals(BY_DATE_DESCENDING, shown(packs));
        assertEquals("Packs", title(host));
        // Each thumbnail comes from the web services through the image loader, then its spinner hides.
        host.waitFor("thumbnails", 10, () -> {
            // Only laid-out pack cells are checked; each needs its spinner gone and a bitmap
            // drawable in its thumbnail.
            for (int i = 0; i < packs.getChildCount(); i++) {
                View cell = packs.getChildAt(i);
                CustomNetworkImageView thumbnail = cell.findViewById(R.id.packThumbnailImageView);
                if (cell.findViewById(R.id.packProgressBar).getVisibility() != View.GONE
                        || !(thumbnail.getDrawable() instanceof BitmapDrawable)) {
                    return false;
                }
            }
            return true;
        });
        assertTrue(AppHost.server().getRequestCount("v1/MOJO/thumbnails/mystery.png") > 0);

        // Phone: one grid at a time.
        pick(host, packs, "Mystery Masks");
        GridView masks = masks(host);
        // Picking a pack hides the packs grid with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, packs.getVisibility());
        assertEquals(View.VISIBLE, masks.getVisibility());
        assertEquals("Mystery Masks", title(host));
        assertEquals(Arrays.asList("Ghost"), shown(masks));
        // An owned mask shows no price.
        assertEquals("", text(cell(masks, "Ghost"), R.id.maskPriceTextView));

        pick(host, masks, "Ghost");
        host.waitFor("masks screen to close", 5, () -> host.front() instanceof MainActivity);
        // Picking an owned mask closes the screen and makes it the current mask.
        assertEquals("mask-ghost", maskManager().getCurrentMask().id);

        // Returning, the screen reopens the last pack; Back goes to the packs, then closes.
        openMasks(host);
        assertEquals("Mystery Masks", title(host));
        assertEquals(View.VISIBLE, masks(host).getVisibility());
        assertEquals(Arrays.asList("Ghost"), shown(masks(host)));
        // The first Back returns from masks to packs inside the same screen; the second leaves to
        // the main screen.
        host.front().onBackPressed();
        host.step();
        assertEquals("Packs", title(host));
        assertEquals(View.VISIBLE, packs(host).getVisibility());
        assertEquals(View.INVISIBLE, masks(host).getVisibility());
        host.front().onBackPressed();
        host.step();
        assertTrue(host.front() instanceof MainActivity);
    }

    /** Picks the sort dialog's entry with the label's text. */
    private void sortBy(String label) throws Exception {
        // Opens the sort dialog, requires its four entries, and clicks the entry with the given
        // label.
        host.front().findViewById(R.id.masksSortButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        assertEquals(4, items.size());
        shadowOf(dialog).clickOnItem(items.indexOf(label));
        host.step();
    }

    @Test
    public void sortOrdersResortPremiumPacksAfterMyMasksAndMysteryAndPersist() throws Exception {
        host = startedToMasks();
        // Each ascending order yields BY_DATE_ASCENDING and each descending one yields
        // BY_DATE_DESCENDING, because Animals is both the older pack and first by name.
        sortBy("Oldest first");
        assertEquals(BY_DATE_ASCENDING, shown(packs(host)));
        sortBy("Name Z to A");
        assertEquals(BY_DATE_DESCENDING, shown(packs(host)));
        sortBy("Name A to Z");
        assertEquals(BY_DATE_ASCENDING, shown(packs(host)));

        // A new masks screen keeps the order chosen last.
        host.front().onBackPressed();
        host.step();
        openMasks(host);
        assertEquals(BY_DATE_ASCENDING, shown(packs(host)));
        sortBy("Newest first");
        assertEquals(BY_DATE_DESCENDING, shown(packs(host)));
    }

    private static Date daysAgo(int days) {
        // The 24L makes the product long. In int arithmetic, 25 days would already be
        // 2,160,000,000 ms, past the int maximum.
        return new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000);
    }

    @Test
    public void premiumPackShowsPricesAndNewOverlayForFourteenDays() throws Exception {
        host = startedToMasks();
        // Dates are changed while on the main screen, so reopening builds cells from the new
        // values.
        host.front().onBackPressed();
        host.step();
        // 13 days falls inside the 14-day new window and 15 days falls outside it, for both packs
        // and masks.
        maskManager().findMaskPackageById("pack-monsters").dateModified = daysAgo(13);
        maskManager().findMaskPackageById("pack-animals").dateModified = daysAgo(15);
        maskManager().findMaskById("mask-tiger").dateModified = daysAgo(13);
        maskManager().findMaskById("mask-wolf").dateModified = daysAgo(15);
        openMasks(host);

        GridView packs = packs(host);
        assertEquals(View.VISIBLE, cell(packs, "Monsters").findViewById(R.id.packNewOverlayImageView).getVisibility());
        assertEquals(View.GONE, cell(packs, "Animals").findViewById(R.id.packNewOverlayImageView).getVisibility());
        // My Masks shows no overlay.
        assertEquals(View.GONE, cell(packs, "My Masks").findViewById(R.id.packNewOverlayImageView).getVisibility());

        pick(host, packs, "Animals");
        GridView masks = masks(host);
        assertEquals(Arrays.asList("Tiger", "Wolf"), shown(masks));
        // Each mask of the unowned pack shows its price, and the buy button shows its own amount.
        assertEquals("$0.99", text(cell(masks, "Tiger"), R.id.maskPriceTextView));
        assertEquals("$0.99", text(cell(masks, "Wolf"), R.id.maskPriceTextView));
        assertEquals(View.VISIBLE, cell(masks, "Tiger").findViewById(R.id.maskNewOverlayImageView).getVisibility());
        assertEquals(View.GONE, cell(masks, "Wolf").findViewById(R.id.maskNewOverlayImageView).getVisibility());
        Button buy = host.front().findViewById(R.id.masksBuyButton);
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals("Buy $1.49", buy.getText().toString());
    }

    @Test
    public void tabletShowsPacksAndMasksSideBySide() throws Exception {
        host = AppHost.startedToCalibration();
        ((CalibrationActivity) host.front()).onCalibrateClick(null);
        host.waitFor("main screen", 30, () -> host.front() instanceof MainActivity);
        // The qualifier is set after the main screen is reached, so only the browser opened next
        // is built with large-screen resources.
        RuntimeEnvironment.setQualifiers("large");
        MasksActivity screen = openMasks(host);
        assertTrue(screen.isTablet());
        assertEquals(View.VISIBLE, packs(host).getVisibility());
        assertEquals(View.VISIBLE, masks(host).getVisibility());

        pick(host, packs(host), "Animals");
        // On a tablet, picking a pack leaves the packs grid visible and fills the masks grid
        // beside it.
        assertEquals(View.VISIBLE, packs(host).getVisibility());
        assertEquals(Arrays.asList("Tiger", "Wolf"), shown(masks(host)));
        assertEquals("Animals", title(host));
        // Back leaves at once: there is no packs mode to go back to.
        screen.onBackPressed();
        host.step();
        assertTrue(host.front() instanceof MainActivity);
    }

    @Test
    public void ownedMaskWithMissingFilesDownloadsItsPackFirstAndFailsOffline() throws Exception {
        host = startedToMasks();
        File free = maskManager().getPackageDirectory(maskManager().findMaskPackageById("pack-free"));
        // Removing the free pack's directory leaves its owned masks without files.
        FileUtils.deleteDirectory(free);
        pick(host, packs(host), "My Masks");

        connectivity(host, false);
        // Offline, picking Bear shows the alert and the screen stays open.
        pick(host, masks(host), "Bear");
        assertEquals("The mask could not be changed.", lastAlertMessage());
        assertTrue(host.front() instanceof MasksActivity);

        connectivity(host, true);
        // Counts the zip requests so far, so exactly one new download can be checked.
        int zips = AppHost.server().getRequestCount("v1/MOJO/packages/free.zip");
        // Clicked without host.step, so the status read next is the one set by the click itself,
        // before the pack arrives.
        masks(host).performItemClick(cell(masks(host), "Bear"), 0, 0);
        assertEquals(MaskManager.MESSAGE_CURRENT_MASK_CHANGE_PENDING,
                MojoMasksApplication.getInstance().getPropertyTree().get("/Application/MaskManager/Mask/Status"));
        host.waitFor("masks screen to close", 10, () -> host.front() instanceof MainActivity);
        MaskModel bear = maskManager().getCurrentMask();
        assertEquals("mask-bear", bear.id);
        assertTrue(maskManager().getMaskModelFile(bear).isFile());
        // The missing files were restored by one download of the pack zip.
        assertEquals(zips + 1, AppHost.server().getRequestCount("v1/MOJO/packages/free.zip"));
    }
}
