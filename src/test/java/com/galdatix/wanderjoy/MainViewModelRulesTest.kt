/*
 * Checks MainViewModel's rules on a ViewModel that a real MainActivity creates under Robolectric:
 * token reuse and refresh, premium day arithmetic, start-up clean-up, the WireGuard config parser,
 * language choice and the log limit. Tests write preferences first and then call start, which
 * builds a new activity and so a new ViewModel that reads them. Network calls go to a
 * ControlServer per test instance, and await polls the main looper with real sleeps until the
 * state matches.
 */
package com.galdatix.wanderjoy

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.galdatix.wanderjoy.host.ControlServer
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MainViewModel's rules, through the ViewModel as MainActivity creates it. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelRulesTest {
    /**
     * A new AppPreferences on each access, built on the current test's Application.
     */
    private val prefs get() = AppPreferences(RuntimeEnvironment.getApplication())
    private val server = ControlServer().start()
    private val hour = 3_600_000L

    @get:Rule
    val fresh = FreshViewModelFactory()

    @After
    fun tearDown() = server.stop()

    /** Starts the screen, which creates the ViewModel from what the preferences hold. */
    private fun start(): MainViewModel {
        // A new activity has its own ViewModelStore, so each call creates a new MainViewModel from
        // the current preferences.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets start-up work queued on the main looper run before the ViewModel is returned.
        idle()
        return ViewModelProvider(activity)[MainViewModel::class.java]
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun MainViewModel.await(done: (VpnUiState) -> Boolean): VpnUiState {
        // Ten seconds of real time; idle runs posted main-thread work, and the sleep lets network
        // threads progress.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done(uiState.value)) {
            check(System.currentTimeMillis() < deadline) { "timed out: ${uiState.value}" }
            idle()
            Thread.sleep(20)
        }
        return uiState.value
    }

    private fun VpnUiState.logged(text: String) = debugLogLines.any { text in it }

    private fun MainViewModel.signUp(name: String) {
        updateApiBaseUrl(server.url)
        updateUsername(name)
        updatePassword("pw")
        register()
        // register creates the account and logs in; the premium snapshot line shows that its
        // profile has been applied.
        await { it.logged("Premium snapshot (register)") }
    }

    /**
     * Each call here expects the callback to report failure, and returns the status message that
     * explains it.
     */
    private fun MainViewModel.confirm(): String {
        var done: Boolean? = null
        confirmPurchase("purchase-1", "wj_30days_099") { done = it }
        await { done != null }
        assertFalse(done!!)
        return uiState.value.statusMessage
    }

    @Test
    fun storedTokenIsReusedUntilItExpiresThenRefreshedWithTheStoredCredentials() {
        val vm = start()
        vm.signUp("ann")
        // Unexpired: sent as it is, and this one the server doesn't know.
        prefs.authToken = "not-a-server-token"
        // An expiry an hour ahead counts as valid, so no refresh runs and the unknown token
        // reaches the server.
        prefs.authTokenExpMillis = System.currentTimeMillis() + hour
        assertEquals("Purchase confirm failed: invalid token", vm.confirm())
        // The refused token is left in the preferences.
        assertEquals("not-a-server-token", prefs.authToken)

        // Expired: the stored credentials (the typed ones are blank) log in again and the new token
        // reaches the server, whose purchase confirmation always refuses.
        prefs.authTokenExpMillis = System.currentTimeMillis() - 1
        // Blank typed fields make the refresh fall back to the credentials stored at sign-up.
        vm.updateUsername("")
        vm.updatePassword("")
        assertEquals("Purchase confirm failed: purchase could not be verified", vm.confirm())
        assertTrue(vm.uiState.value.logged("Auth token expired, refreshing session"))
        // The refresh stored a new token with a future expiry.
        assertTrue(prefs.authToken != "not-a-server-token" && prefs.authTokenExpMillis > System.currentTimeMillis())

        // Expired with no credentials stored.
        prefs.authTokenExpMillis = System.currentTimeMillis() - 1
        prefs.lastUsername = ""
        prefs.lastPassword = ""
        // With no credentials to log in with, the refresh cannot run, and the status reads Login
        // required.
        assertEquals("Login required", vm.confirm())
    }

    @Test
    fun premiumSnapshotRoundsDaysUpExtendsTheStoredEndAndFollowsTheServersPlan() {
        // 25 hours left rounds up to 2 days.
        val until = System.currentTimeMillis() + 25 * hour
        prefs.isPremium = true
        prefs.premiumUntilMillis = until
        val vm = start()
        assertEquals(2, vm.uiState.value.premiumRemainingDays)

        vm.activatePremiumPass()
        // The pass adds 30 days to the stored end, not to now: 25 h + 720 h = 745 h, about 31.04
        // days, shown as 32.
        assertEquals(until + 30 * 24 * hour, prefs.premiumUntilMillis)
        with(vm.uiState.value) {
            assertTrue(isPremium)
            assertEquals(32, premiumRemainingDays)
            // Premium users get no timer minutes.
            assertNull(timerMinutes)
            assertEquals("Premium active", statusMessage)
        }

        // The server's profile says "free" with no expiry: premium ends, a free user gets 5 minutes.
        vm.signUp("bea")
        // Signing up as "bea" applies the server's free profile over the local premium.
        with(vm.uiState.value) {
            assertFalse(isPremium)
            assertEquals(0, premiumRemainingDays)
            assertEquals(5, timerMinutes)
        }
        // The stored premium end is cleared as well.
        assertEquals(0L, prefs.premiumUntilMillis)
    }

    @Test
    fun startUpEndsAnExpiredTimerAnExpiredPremiumAndASessionWithoutAValidToken() {
        val now = System.currentTimeMillis()
        prefs.authToken = "t"
        prefs.authTokenExpMillis = now + hour
        // A timer that ended a second ago, together with a stored Connected state.
        prefs.timerEndAtMillis = now - 1_000
        prefs.timerMinutes = 5
        prefs.connectionState = ConnectionState.Connected
        // Start-up clears both the timer and the connection state, in the ViewModel and in the
        // preferences.
        with(start().uiState.value) {
            assertEquals(ConnectionState.Disconnected, connectionState)
            assertEquals(0L, timerEndAtMillis)
            assertNull(timerMinutes)
        }
        assertEquals(0L, prefs.timerEndAtMillis)
        assertEquals(ConnectionState.Disconnected, prefs.connectionState)

        prefs.isPremium = true
        // A premium that ended a second ago is switched off at start-up, and the status says so.
        prefs.premiumUntilMillis = now - 1_000
        with(start().uiState.value) {
            assertFalse(isPremium)
            assertEquals("Premium expired", statusMessage)
        }
        assertFalse(prefs.isPremium)

        // Logged in, a running timer, no stored credentials; the token missing, then expired.
        prefs.isLoggedIn = true
        // First with no token, then with an expired "t"; both make the start-up profile fetch fail
        // with Login required, because no credentials are stored to refresh with.
        for (token in listOf(null, "t")) {
            prefs.authToken = token
            prefs.authTokenExpMillis = now - 1
            prefs.timerEndAtMillis = now + hour
            prefs.connectionState = ConnectionState.Connected
            // The failed fetch keeps the user logged in but ends the running timer and the
            // connection.
            with(start().await { it.logged("Profile fetch failed (startup): Login required") }) {
                assertTrue(isLoggedIn)
                assertEquals(ConnectionState.Disconnected, connectionState)
                assertEquals(0L, timerEndAtMillis)
            }
            // The stored token, or its absence, is left as it was.
            assertEquals(token, prefs.authToken)
        }
    }

    @Test
    fun wireGuardConfigParserReadsWgQuickAndJsonAndNamesTheMissingPart() {
        val vm = start()
        // Found by name prefix through reflection, because the function is private.
        val parse = MainViewModel::class.java.declaredMethods.first { it.name.startsWith("parseWireGuardConfig") }
        parse.isAccessible = true
        // The private function returns its Result unboxed: the Config, or a failure holding the exception.
        fun parsed(body: Any): String {
            val result = parse.invoke(vm, body.toString())
            return (result as? Config)?.toWgQuickString()
                ?: "error: " + (result.javaClass.getField("exception").get(result) as Throwable).message
        }
        val key = KeyPair().privateKey.toBase64()
        val peer = KeyPair().publicKey.toBase64()
        val text = "[Interface]\nPrivateKey = $key\nAddress = 10.0.0.2/32\n\n" +
            "[Peer]\nPublicKey = $peer\nEndpoint = vpn.example:51820\nAllowedIPs = 0.0.0.0/0\n"
        // wg-quick text is accepted as it is, and the same text under data.wgConfig parses to
        // identical output.
        assertTrue("Endpoint = vpn.example:51820" in parsed(text))
        assertEquals(parsed(text), parsed(JSONObject().put("data", JSONObject().put("wgConfig", text))))

        // Nested form: snake_case and camelCase keys, an address list with a blank entry, and the
        // host and port given separately.
        val nested = JSONObject().put(
            "data",
            JSONObject()
                .put("interface", JSONObject().put("private_key", key).put("address", JSONArray(listOf("10.0.0.3/32", " ")))
                    .put("dns", "10.0.0.1"))
                .put("peer", JSONObject().put("publicKey", peer).put("endpointHost", "vpn.example").put("endpointPort", 51820)),
        )
        parsed(nested).let {
            // The blank address is dropped, and the given DNS server is followed by four defaults.
            assertTrue(it, "Address = 10.0.0.3/32\nDNS = 10.0.0.1, 1.1.1.1, 8.8.8.8, 1.0.0.1, 8.8.4.4" in it)
            // With no AllowedIPs given, all IPv4 and IPv6 traffic is routed, and keepalive
            // defaults to 25.
            assertTrue(it, "AllowedIPs = 0.0.0.0/0, 0:0:0:0:0:0:0:0/0\nEndpoint = vpn.example:51820\nPersistentKeepalive = 25" in it)
        }
        val flat = JSONObject().put("privateKey", key).put("address", "10.0.0.4/32").put("serverPublicKey", peer)
            .put("endpoint", "vpn.example:51820").put("keepalive", 0)
        parsed(flat).let {
            assertTrue(it, "Address = 10.0.0.4/32" in it && "Endpoint = vpn.example:51820" in it)
            // Keepalive 0 writes no PersistentKeepalive line, and this form gets no DNS line at
            // all.
            assertFalse(it, "DNS" in it || "PersistentKeepalive" in it)
        }

        val noPort = JSONObject().put("privateKey", key).put("address", "10.0.0.5/32").put("publicKey", peer)
            .put("host", "vpn.example")
        // Failures in input order: blank text, non-JSON text, then JSON missing each required part
        // in turn; the privateKey message lists the keys found, here "a", and noPort has a host
        // but no port, so the endpoint counts as missing.
        assertEquals(
            listOf(
                "empty response",
                "invalid JSON response",
                "privateKey missing (keys=a)",
                "address missing",
                "publicKey missing",
                "endpoint missing",
            ).map { "error: $it" },
            listOf(
                " ",
                "not json",
                JSONObject().put("a", 1),
                JSONObject().put("privateKey", key),
                JSONObject().put("privateKey", key).put("address", "10.0.0.5/32"),
                noPort,
            ).map(::parsed),
        )
    }

    @Test
    fun languageTakesKrCnEnOnlyAndTheLogKeepsItsNewest300Lines() {
        val vm = start()
        // Input is trimmed and upper-cased, so " cn " gives CN; "JP" is not KR, CN or EN and
        // leaves CN in place.
        vm.setLanguage(" cn ")
        vm.setLanguage("JP")
        assertEquals("CN", vm.uiState.value.languageCode)
        assertEquals("CN", prefs.languageCode)

        repeat(305) { vm.logDebug("I", "line $it") }
        val lines = vm.uiState.value.debugLogLines
        assertEquals(300, lines.size)
        assertTrue(lines.first().endsWith("| I | line 5") && lines.last().endsWith("| I | line 304"))
    }
}
