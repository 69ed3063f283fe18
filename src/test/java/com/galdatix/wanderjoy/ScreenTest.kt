/*
 * Exercises MainActivity's Compose screen end to end under Robolectric, covering settings and
 * language switching, messages and dialogs driven by broadcasts, and the account, VPN-permission,
 * connect, disconnect and log-out flow against a local ControlServer. Every test begins in English
 * through the EN button and finds nodes by their exact text. Results are checked on screen and in
 * MainViewModel's uiState or in the intents the activity starts.
 */
package com.galdatix.wanderjoy

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.galdatix.wanderjoy.host.ControlServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The main screen, driven through the Compose tree of the real MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @get:Rule(order = 0)
    val fresh = FreshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    /**
     * onNodeWithText must match exactly one node, and scrolling to it first brings buttons below
     * the visible area into view before the click.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Before
    fun english() {
        // Switches the screen to English so the texts the tests search for match.
        click("EN")
    }

    @Test
    fun settingsLanguageAndStorePage() {
        // Replaces the field's whole text, and the next line checks that the value reached the
        // view model's apiBaseUrl.
        rule.onNodeWithText("Server URL").performTextReplacement("http://[::1]:9")
        assertEquals("http://[::1]:9", vm.uiState.value.apiBaseUrl)

        click("CN")
        rule.onNodeWithText("登录").assertExists()
        // The language is set through the view model rather than a button, and the next assertion
        // only checks that the login label is still the one CN showed.
        rule.runOnIdle { vm.setLanguage("JP") }
        rule.onNodeWithText("登录").assertExists()
        click("KR")
        rule.onNodeWithText("로그인").assertExists()

        // The store button is found by its Korean label because KR is now the active language.
        click("구글 버전 다운로드")
        // nextStartedActivity returns and removes the most recent intent the activity started.
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.galdatix.wanderjoy", intent.dataString)
    }

    @Test
    fun broadcastsReachTheScreen() {
        val app = rule.activity.application
        // setPackage limits the broadcast to the app's own receivers, and runOnIdle sends it on
        // the main thread once Compose is idle.
        fun send(intent: Intent) = rule.runOnIdle { app.sendBroadcast(intent.setPackage(app.packageName)) }

        send(Intent(OpenVpnProcessProbeService.ACTION_OPENVPN_EVENT).putExtra(OpenVpnProcessProbeService.EXTRA_EVENT, "onCreate"))
        rule.onNodeWithText("OpenVPN process event: onCreate", substring = true).assertExists()
        click("Clear")
        rule.onNodeWithText("OpenVPN process event", substring = true).assertDoesNotExist()

        send(Intent(TimerService.ACTION_TIMER_EXPIRED))
        // The expiry text is matched in Korean even though the screen is set to English.
        rule.onNodeWithText("5분이 종료되었습니다", substring = true).assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("5분이 종료되었습니다", substring = true).assertDoesNotExist()
    }

    @Test
    fun createAccountConnectAndLogOut() {
        val server = ControlServer().start()
        try {
            rule.onNodeWithText("Server URL").performTextReplacement(server.url)
            rule.onNodeWithText("Username").performTextReplacement("ann")
            rule.onNodeWithText("Password").performTextReplacement("pw1")
            // Create account switches the form to registration, which adds the Confirm password
            // field filled next.
            click("Create account")
            rule.onNodeWithText("Confirm password").performTextReplacement("pw1")
            click("Register")
            rule.waitUntil(10_000) { vm.uiState.value.isLoggedIn }
            for (text in listOf("Connection: Disconnected", "Free user", "Traffic", "Disconnect",
                    "Recheck connection", "Buy 30 days (\$0.99)", "Watch an ad: +5 minutes")) {
                rule.onNodeWithText(text).assertExists()
            }

            // The system asks for the VPN permission first; the connection starts once it is given.
            val ask = Intent("ask-vpn-permission")
            // Makes VpnService.prepare return this intent, which means permission has not been
            // given yet.
            ShadowVpnService.setPrepareResult(ask)
            click("Server 3")
            rule.onNodeWithText("✓ Server 3").assertExists()
            rule.onNodeWithText("Server 2").assertExists()
            fun connectRequested() = vm.uiState.value.debugLogLines.any { "Connect requested" in it }
            // Until the permission result arrives, choosing a server must not request a
            // connection.
            assertFalse(connectRequested())
            val asked = shadowOf(rule.activity).nextStartedActivityForResult
            assertEquals(ask, asked.intent)
            // Hands RESULT_OK back to the activity for the permission request, after which the
            // connect request should appear in the log.
            rule.runOnIdle { shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, null) }
            rule.waitUntil(5_000) { connectRequested() }
            click("Disconnect")
            rule.onNodeWithText("Connection: Disconnected").assertExists()

            click("Log out")
            rule.onNodeWithText("Log in").assertExists()
            assertFalse(vm.uiState.value.isLoggedIn)
        } finally {
            // The server is stopped in finally so that a failed assertion does not leave it
            // running.
            server.stop()
        }
    }
}
