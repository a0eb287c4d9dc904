/*
 * Drives in-app purchases from the masks screen through IabHelper's static hooks: ownedPurchases,
 * listedSkuDetails and nextPurchase set what the store owns, lists and sells next, and they are
 * reset before and after each test. Tests that need a paid purchase put PaidWebServices on the
 * shared server's port; it accepts every receipt and records the product id of each. restore stops
 * it and brings the shared server back. Screens are driven with MaskBrowserTest's helpers, and
 * checks read alert messages, price cells, the buy button and MaskManager's state.
 */
package com.ellerix.iabmanagerandroid;

import static com.ellerix.mojomasksandroid.activities.MaskBrowserTest.cell;
import static com.ellerix.mojomasksandroid.activities.MaskBrowserTest.connectivity;
import static com.ellerix.mojomasksandroid.activities.MaskBrowserTest.lastAlertMessage;
import static com.ellerix.mojomasksandroid.activities.MaskBrowserTest.maskManager;
import static com.ellerix.mojomasksandroid.activities.MaskBrowserTest.masks;
import static com.ellerix.mojomasksandroid.activities.MaskBrowserTest.openMasks;
import static com.ellerix.mojomasksandroid.activities.MaskBrowserTest.packs;
import static com.ellerix.mojomasksandroid.activities.MaskBrowserTest.pick;
import static com.ellerix.mojomasksandroid.activities.MaskBrowserTest.shown;
import static com.ellerix.mojomasksandroid.activities.MaskBrowserTest.startedToMasks;
import static com.ellerix.mojomasksandroid.activities.MaskBrowserTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;

import com.ellerix.mojomasksandroid.AppHost;
import com.ellerix.mojomasksandroid.MojoMasksApplication;
import com.ellerix.mojomasksandroid.MojoMasksConstants;
import com.ellerix.mojomasksandroid.R;
import com.ellerix.mojomasksandroid.activities.MainActivity;
import com.ellerix.mojomasksandroid.activities.MaskBrowserTest;
import com.ellerix.mojomasksandroid.activities.MasksActivity;
import com.ellerix.mojomasksandroid.maskmanager.MaskManager;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.webservicesstandin.WebServicesStandIn;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Buying from the masks screen through the billing stand-in. This package reaches the
 * stand-in's test hooks, which make the store report a purchase as paid.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyingTest {
    /**
     * The alert text for any purchase that does not complete; all three failing paths below expect
     * it.
     */
    private static final String PURCHASE_FAILED = "The purchase did not go through.";

    /** The web services, answering every receipt valid and keeping the product ids they saw. */
    static class PaidWebServices extends WebServicesStandIn {
        /**
         * Product ids in the order their receipts arrived; the tests compare it with a one-item
         * list, so a second receipt for the same purchase fails them.
         */
        final List<String> receipts = new CopyOnWriteArrayList<>();

        @Override
        protected boolean isReceiptValid(JsonObject receipt) {
            receipts.add(receipt.get("productId").getAsString());
            return true;
        }
    }

    private PaidWebServices paid;
    private AppHost host;

    @Before
    public void freshProcess() throws Exception {
        MaskBrowserTest.forgetLastShow();
        IabHelper.ownedPurchases.clear();
        IabHelper.listedSkuDetails.clear();
        IabHelper.nextPurchase = null;
    }

    /** Puts the paid web services in place of the plain ones, on the same port, before the app starts. */
    private void servePaid() throws Exception {
        // The shared server is stopped first because two servers cannot listen on the same port;
        // this must come before startedToMasks so the app reaches PaidWebServices.
        AppHost.server().stop();
        paid = new PaidWebServices();
        paid.listen(MojoMasksConstants.WEB_SERVICES_BASE_URL.getPort());
    }

    @After
    public void restore() throws Exception {
        // Resets the hooks again, and only when paid was started swaps the shared server back onto
        // the port for the other tests.
        freshProcess();
        if (paid != null) {
            paid.stop();
            AppHost.server().listen(MojoMasksConstants.WEB_SERVICES_BASE_URL.getPort());
        }
    }

    /** The store's record of a paid purchase of the product, sold with the next purchase flow for it. */
    private static void storeSellsNext(String productId) throws Exception {
        // A purchase record of type inapp whose JSON holds only the product id; the next purchase
        // flow for that product returns it.
        IabHelper.nextPurchase = new Purchase("inapp", "{\"productId\":\"" + productId + "\"}", "signature");
    }

    private Button buyButton() {
        return host.front().findViewById(R.id.masksBuyButton);
    }

    /**
     * With nextPurchase left null, every purchase fails: a pack, an unowned mask, and a pack
     * bought while a mask is tapped.
     */
    @Test
    public void unpaidPurchaseFailsAndASecondWhileOneIsPendingIsRefused() throws Exception {
        host = startedToMasks();
        pick(host, packs(host), "Animals");
        buyButton().performClick();
        host.step();
        assertEquals(PURCHASE_FAILED, lastAlertMessage());
        ShadowAlertDialog.reset();

        pick(host, masks(host), "Tiger");
        assertEquals(PURCHASE_FAILED, lastAlertMessage());
        ShadowAlertDialog.reset();
        // No receipt request reached the server, so a failed purchase never gets as far as
        // validation.
        assertEquals(0, AppHost.server().getRequestCount(WebServicesStandIn.RECEIPT_PATH));

        // A tap on a mask before the store has answered for the pack.
        buyButton().performClick();
        // Tapped before host.step lets the store answer for the pack, so this second purchase is
        // refused at once.
        masks(host).performItemClick(cell(masks(host), "Wolf"), 1, 0);
        assertEquals("Another purchase is still in progress.", lastAlertMessage());
        host.step();
        assertEquals(PURCHASE_FAILED, lastAlertMessage());
        // Wolf keeps its price, so neither purchase was recorded as owned.
        assertEquals("$0.99", text(cell(masks(host), "Wolf"), R.id.maskPriceTextView));
        assertTrue(host.front() instanceof MasksActivity);
    }

    @Test
    public void paidPackIsValidatedOwnedJoinsMyMasksAndItsMaskBecomesCurrent() throws Exception {
        // The paid purchase is validated once, disables the buy button as Installed, and clears
        // the price of every mask in the pack.
        servePaid();
        storeSellsNext("com.ellerix.mojomasks.pack.animals");
        host = startedToMasks();
        pick(host, packs(host), "Animals");
        buyButton().performClick();
        host.waitFor("the pack installed", 10, () -> !buyButton().isEnabled());
        assertEquals("Installed", buyButton().getText().toString());
        assertEquals(Arrays.asList("com.ellerix.mojomasks.pack.animals"), paid.receipts);
        // An empty price cell is how an owned mask shows.
        assertEquals("", text(cell(masks(host), "Tiger"), R.id.maskPriceTextView));

        host.front().onBackPressed();
        host.step();
        // My Masks lists all the pack's masks once the pack is owned.
        pick(host, packs(host), "My Masks");
        assertTrue(shown(masks(host)).containsAll(Arrays.asList("Bear", "Tiger", "Wolf")));

        // Its files are not there yet: the pack downloads, then the mask is worn.
        pick(host, masks(host), "Tiger");
        // Picking an owned mask closes the masks screen once its files are downloaded; the mask is
        // current and its model file exists.
        host.waitFor("masks screen to close", 10, () -> host.front() instanceof MainActivity);
        assertEquals("mask-tiger", maskManager().getCurrentMask().id);
        assertTrue(maskManager().getMaskModelFile(maskManager().getCurrentMask()).isFile());
    }

    @Test
    public void paidSingleMaskBecomesCurrentWithItsFilesFromItsPack() throws Exception {
        servePaid();
        storeSellsNext("com.ellerix.mojomasks.mask.zombie");
        host = startedToMasks();
        pick(host, packs(host), "Monsters");
        // The first download of its files fails; the alert's OK downloads the owned products again.
        paid.setFailing("v1/MOJO/packages/", true);
        pick(host, masks(host), "Zombie");
        host.waitFor("the download alert", 10, () -> "Could not reach the internet. Check your connection and try again.".equals(lastAlertMessage()));
        assertEquals(Arrays.asList("com.ellerix.mojomasks.mask.zombie"), paid.receipts);
        assertTrue(host.front() instanceof MasksActivity);

        paid.setFailing("v1/MOJO/packages/", false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor("masks screen to close", 10, () -> host.front() instanceof MainActivity);
        assertEquals("mask-zombie", maskManager().getCurrentMask().id);
        assertTrue(maskManager().getMaskModelFile(maskManager().getCurrentMask()).isFile());
        // Waits until the property tree reports the bulk download finished, so the masks screen
        // below is not opened while downloads are still running.
        host.waitFor("the download chain to end", 10, () -> Integer.valueOf(MaskManager.MESSAGE_BULK_MODELS_DOWNLOAD_FINISHED).equals(
                MojoMasksApplication.getInstance().getPropertyTree().get("/Application/MaskManager/ModelDownload/Status")));

        // Only the mask is owned, not its pack.
        openMasks(host);
        // Zombie shows as owned while Vampire, from the same pack, keeps its price.
        assertEquals("", text(cell(masks(host), "Zombie"), R.id.maskPriceTextView));
        assertEquals("$0.99", text(cell(masks(host), "Vampire"), R.id.maskPriceTextView));
        host.front().onBackPressed();
        host.step();
        pick(host, packs(host), "My Masks");
        assertTrue(shown(masks(host)).contains("Zombie"));
        assertFalse(shown(masks(host)).contains("Vampire"));
    }

    @Test
    public void reconnectionQueriesAnInventoryLeftUndoneOrFailed() throws Exception {
        // A purchase that meets an inventory query in flight leaves that query undone;
        // reconnection must query again, and also after a query that ended in an error.
        host = startedToMasks();
        pick(host, packs(host), "Animals");
        // A new manifest arrives (as a masks screen refreshes it) just as Buy is tapped: its
        // inventory query meets the purchase in flight and is left undone.
        CachedHttpDownloader.putCachedEntry(MojoMasksConstants.WEB_SERVICES_BASE_URL + WebServicesStandIn.MANIFEST_PATH, null);
        PropertyTree tree = MojoMasksApplication.getInstance().getPropertyTree();
        // The subscriber removes itself first, so Buy is tapped once, on the first refresh only.
        tree.subscribe("/Application/DataModel/Refreshed", new PropertyTree.Subscriber() {
            @Override
            public void onValueChanged(String path, Object newValue) {
                tree.unSubscribe(this);
                buyButton().performClick();
            }
        });
        maskManager().refreshManifest();
        host.waitFor("the purchase to fail", 10, () -> PURCHASE_FAILED.equals(lastAlertMessage()));
        // The store now lists the pack at €1.29 with a new title, yet after host.run(300) the
        // price is still $1.49: nothing queries the store again on its own.
        IabHelper.listedSkuDetails.add(new SkuDetails("inapp", "{\"productId\":\"com.ellerix.mojomasks.pack.animals\","
                + "\"price\":\"€1.29\",\"title\":\"Wild Animals (MojoMasks)\",\"description\":\"Two animals\"}"));
        host.run(300);
        assertEquals("$1.49", maskManager().findMaskPackageById("pack-animals").price);

        // Going offline and back online runs the query left undone, and the store's price replaces
        // the old one.
        connectivity(host, false);
        connectivity(host, true);
        host.waitFor("the store's listing", 10, () -> "€1.29".equals(maskManager().findMaskPackageById("pack-animals").price));
        host.front().onBackPressed();
        host.front().onBackPressed();
        host.step();
        openMasks(host);
        // The pack list shows the store's title without its parenthesised suffix.
        assertTrue(shown(packs(host)).contains("Wild Animals"));

        // The store answers a query with an error: reconnection queries again.
        maskManager().onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), null);
        // The old price is put back so the wait below proves that a new query ran.
        maskManager().findMaskPackageById("pack-animals").price = "$1.49";
        connectivity(host, false);
        connectivity(host, true);
        host.waitFor("the store's listing again", 10, () -> "€1.29".equals(maskManager().findMaskPackageById("pack-animals").price));
    }
}
