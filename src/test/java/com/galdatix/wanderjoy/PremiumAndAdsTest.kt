/*
 * Drives the real MainActivity under Robolectric against a local ControlServer. It checks that a
 * cancelled or server-refused purchase leaves the user without premium, that the rewarded ad
 * starts a five-minute timer through TimerService, and that the app's onCreate sets up ads only in
 * its main process. The first three tests sign up a new account before acting. They act through
 * on-screen texts or view-model calls, then read results from uiState, the debug log,
 * BillingClient.owned and the Robolectric shadows.
 */
package com.galdatix.wanderjoy

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.galdatix.wanderjoy.host.ControlServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication

/** Premium purchase through BillingManager and the billing stand-in, the rewarded ad, ads start-up. */
@RunWith(RobolectricTestRunner::class)
class PremiumAndAdsTest {
    /**
     * Order 0 makes this the outer rule, so it is set up before the activity rule launches
     * MainActivity and is torn down after it.
     */
    @get:Rule(order = 0)
    val fresh = FreshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * This runs when the test instance is built, so each test gets its own server on a free port,
     * and tearDown stops it.
     */
    private val server = ControlServer().start()
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    /**
     * Being a getter, every read sees the current state rather than a snapshot, including reads
     * inside waitUntil lambdas.
     */
    private val state get() = vm.uiState.value

    @After
    fun tearDown() {
        server.stop()
        // owned is reached through the class, not the test instance, so without this a purchase
        // would carry into the next test.
        BillingClient.owned.clear()
    }

    private fun signUp() {
        rule.runOnIdle {
            vm.setLanguage("EN")
            vm.updateApiBaseUrl(server.url)
            vm.updateUsername("ann")
            vm.updatePassword("pw1")
            vm.register()
        }
        // Registration finishes asynchronously, so both flags are awaited to be sure the signed-in
        // screen and its buttons exist before the caller clicks.
        rule.waitUntil(10_000) { state.isLoggedIn && !state.isBusy }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun buyingEndsUnpaid() {
        signUp()
        click("Buy 30 days (\$0.99)")
        rule.onNodeWithText("Purchase ended unpaid (code ${BillingClient.BillingResponseCode.USER_CANCELED})")
            .assertExists()
        assertFalse(state.isPremium)
    }

    @Test
    fun handedPurchaseIsRefusedByTheServerAndNotConsumed() {
        signUp()
        val purchase = Purchase("token-1", Purchase.PurchaseState.PURCHASED)
        rule.runOnIdle { BillingClient.handPurchaseForTest(purchase) }
        rule.waitUntil(10_000) { state.debugLogLines.any { "Billing: Purchase not confirmed" in it } }
        assertTrue(state.debugLogLines.any { "Purchase confirm failed" in it })
        assertEquals(listOf(purchase), BillingClient.owned)
        assertFalse(state.isPremium)
    }

    @Test
    fun rewardedAdGrantsFiveMinutes() {
        signUp()
        val before = System.currentTimeMillis()
        click("Watch an ad: +5 minutes")
        rule.onNodeWithText("Ad reward granted!", substring = true).assertExists()
        rule.onNodeWithText("Free time (5 min)", substring = true).assertExists()
        assertEquals(5, state.timerMinutes)

        val app = shadowOf(rule.activity.application)
        // Each call to nextStartedService pops one started intent and returns null when none are
        // left, so this drains them all in start order.
        val started = generateSequence { app.nextStartedService }.toList()
        assertEquals(listOf(TimerService.ACTION_STOP, TimerService.ACTION_START), started.map { it.action }.takeLast(2))
        val endAt = started.last().getLongExtra(TimerService.EXTRA_END_AT, 0L)
        // before is read ahead of the click, so a five-minute end time is at least 300_000 ms
        // after it, and the upper bound allows 10 s of slack. A missing extra reads as 0 and fails
        // the range.
        assertTrue(endAt - before in 300_000L..310_000L)
    }

    @Test
    fun adsStartOnlyInTheMainProcess() {
        val log = mutableListOf<String>()
        val listener: (String, String) -> Unit = { _, message -> log += message }
        DebugLogBus.register(listener)
        val app = rule.activity.application as WanderjoyApp
        fun initializedCount() = log.count { it == "Ads(app): initialized" }

        // The activity launch may already have run onCreate, so counts are compared with this
        // baseline rather than with zero.
        val atStart = initializedCount()
        app.onCreate()
        assertEquals(atStart + 1, initializedCount())

        // With a process name other than the package name, onCreate must skip the ads set-up and
        // log the process it skipped in.
        ShadowApplication.setProcessName("${app.packageName}:vpn")
        app.onCreate()
        assertEquals(atStart + 1, initializedCount())
        assertTrue("Ads(app): skip init in process=${app.packageName}:vpn" in log)
        DebugLogBus.unregister(listener)
    }
}
