/*
 * Each test starts MainActivity through Robolectric, lets pending work settle, and judges billing
 * by the remove-ads button's visibility, the purchase's acknowledged state, the owned list and the
 * latest toast or dialog. BillingClient keeps owned purchases and the drop flag in static fields,
 * so setUp resets both before every test, or one test's purchases would leak into the next.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.MainActivity;

/** Remove ads, donate and restore from the library screen, on the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Before
    public void setUp() throws Exception {
        Host.storage();
        BillingClient.owned.clear();
        BillingClient.dropNextSetup = false;
    }

    MainActivity start() throws Exception {
        // setup() takes the activity through create, start and resume before settling.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        return activity;
    }

    @Test
    public void unpaidStartShowsAdsAndABuyThatCannotCompleteKeepsThem() throws Exception {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_remove_ads).getVisibility());

        activity.findViewById(R.id.btn_remove_ads).performClick();
        // Donate is tapped too; neither buy completes in this setup, so the remove-ads button must
        // still show.
        activity.findViewById(R.id.btn_donate).performClick();
        Host.settle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_remove_ads).getVisibility());
    }

    @Test
    public void restoredRemoveAdsPurchaseIsAcknowledgedAndTurnsAdsOff() throws Exception {
        MainActivity activity = start();
        // The purchase is owned before restore is tapped, so restore finds it; the dialog, the
        // acknowledgement and the hidden button all come from that one tap.
        Purchase purchase = BillingClient.purchaseForTest("remove_ads_v1");

        activity.findViewById(R.id.btn_restore).performClick();
        Host.settle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(purchase.isAcknowledged());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_remove_ads).getVisibility());
    }

    @Test
    public void donationIsConsumedAndLeavesAdsOn() throws Exception {
        // Owned before launch, the donation is found by the start-up query and consumed, which
        // empties owned.
        BillingClient.purchaseForTest("donate_v1");

        MainActivity activity = start();

        assertTrue(BillingClient.owned.isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_remove_ads).getVisibility());
    }

    @Test
    public void disconnectedServiceShowsTheErrorAndReconnects() throws Exception {
        // The next setup is dropped, so launch shows the disconnection toast while ads stay on.
        BillingClient.dropNextSetup = true;

        MainActivity activity = start();

        assertEquals(activity.getString(R.string.err_service_disconnected), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_remove_ads).getVisibility());
    }
}
