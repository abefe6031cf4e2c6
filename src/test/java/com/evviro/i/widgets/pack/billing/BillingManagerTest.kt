/*
 * Checks BillingManager when no product details have loaded: getFormattedPrice falls back to fixed
 * strings, and makeDonation sets purchaseState to an Error rather than starting a purchase.
 */
package com.evviro.i.widgets.pack.billing

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** With no store reachable, prices fall back and a donation cannot start. */
@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {

    @Test
    fun pricesFallBackAndDonationIsRefusedWithoutProducts() {
        val manager = BillingManager(ApplicationProvider.getApplicationContext())
        // The premium fallback is compared with a literal price, so changing that fallback also
        // means changing this test.
        assertEquals(BillingManager.DEFAULT_LUNCH_PRICE, manager.getFormattedPrice(BillingManager.DONATION_LUNCH))
        assertEquals("$19.99", manager.getFormattedPrice(BillingManager.DONATION_PREMIUM))

        manager.makeDonation(Robolectric.buildActivity(Activity::class.java).setup().get(), BillingManager.DONATION_COFFEE)
        assertEquals(PurchaseState.Error("Product not available"), manager.purchaseState.value)
    }
}
