/*
 * Drives MainViewModel directly, without Compose, from an activity that Robolectric builds for
 * each test; each test logs in through register, then connects and reads the state, the debug log
 * and the service intents the app started. The await helper mixes looper time with real sleeps
 * because the code under test waits in wall-clock time. startedServices drains Robolectric's queue
 * of started intents, so each call sees only those started since the previous call.
 */
package com.galdatix.wanderjoy

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.galdatix.wanderjoy.host.ControlServer
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Connect (server 2 / server 3), disconnect, recheck and the free timer, logged in against the
 * control-server stand-in, with the WireGuard device shadowed (ShadowGoBackend). The host has no
 * VPN network, so each verification ends, after its own wall-clock wait, without a request.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    /**
     * Drops the cached ViewModel factory so that the ViewModel gets this test's Application.
     */
    @get:Rule
    val fresh = FreshViewModelFactory()
    private val server = ControlServer().start()
    private lateinit var app: Application
    private lateinit var prefs: AppPreferences
    private lateinit var vm: MainViewModel
    private val state get() = vm.uiState.value

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        prefs = AppPreferences(app)
        // setup() drives the activity to resumed, and its ViewModelProvider returns the
        // MainViewModel the activity uses.
        vm = ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java).setup().get())[MainViewModel::class.java]
    }

    @After
    fun tearDown() = server.stop()

    /** Runs the main looper, moving its clock on, until [done] holds (the waits in the code are real). */
    private fun await(done: (VpnUiState) -> Boolean) {
        // 45 seconds of real time, which covers the 30-second network wait that the recheck test
        // goes through.
        val deadline = System.nanoTime() + 45_000_000_000L
        while (!done(state)) {
            check(System.nanoTime() < deadline) { "timed out: $state" }
            // Advancing the looper clock by 100 ms fires delayed main-thread work; the short sleep
            // gives background threads real time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun logged(text: String) = state.debugLogLines.any { text in it }

    /**
     * nextStartedService returns null once the queue is empty, which ends the sequence.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.toList()

    private fun logIn() {
        vm.updateApiBaseUrl(server.url)
        vm.updateUsername("ann")
        vm.updatePassword("pw1")
        vm.register()
        // register creates the account and logs in; the premium snapshot line marks the end of
        // that flow.
        await { logged("Premium snapshot (register)") }
    }

    private fun connect(server: WireGuardServer) {
        vm.selectWireGuardServer(server)
        // Drains intents from earlier steps so that later lookups find only this connect's
        // intents.
        startedServices()
        vm.connect(app)
        // Waits until the attempt has finished, in success or in error, and the state has left
        // Disconnected.
        await { !it.isBusy && it.connectionState != ConnectionState.Disconnected }
    }

    private fun assertUpAndVerified(configLine: String) {
        // The tunnel comes up, but with no VPN network on the host verification fails, so the
        // state stays Connected with verificationFailed set.
        await { it.statusMessage == "Connected (verify failed)" }
        assertTrue(logged(configLine))
        assertTrue(logged("WireGuard state changed: UP") && logged("WG connect success: UP"))
        assertTrue(logged("WG verify failed: network not ready"))
        assertEquals(ConnectionState.Connected, state.connectionState)
        assertTrue(state.verificationFailed)
    }

    @Test
    fun server2JsonConfigConnectsStartsTheFreeTimerAndRecheckEndsWithoutAVpnNetwork() {
        logIn()
        val before = System.currentTimeMillis()
        connect(WireGuardServer.SERVER2)
        assertUpAndVerified("WG parsed endpoint=[::1]:51820")
        // This connect must have queued exactly one timer start.
        val timer = startedServices().single { it.action == TimerService.ACTION_START }
        val endAt = timer.getLongExtra(TimerService.EXTRA_END_AT, 0L)
        // Five minutes is 300000 ms, with up to 30 s allowed for connecting and verifying.
        assertTrue(endAt - before in 300_000L..330_000L)
        assertEquals(endAt, state.timerEndAtMillis)
        assertEquals(5, state.timerMinutes)

        // recheck sets Connecting at once; after the network wait it ends in Error and brings the
        // tunnel down.
        vm.recheckConnectivity()
        assertEquals("Verifying connection...", state.statusMessage)
        assertEquals(ConnectionState.Connecting, state.connectionState)
        await { it.connectionState == ConnectionState.Error }
        assertEquals("VPN connect failed (network not ready)", state.statusMessage)
        assertTrue(logged("VPN network not ready within 30s"))
        assertTrue(logged("WireGuard state changed: DOWN"))
    }

    @Test
    fun server3WgQuickConfigConnectsAndDisconnectBringsTheTunnelDown() {
        logIn()
        connect(WireGuardServer.SERVER3)
        assertUpAndVerified("server=server3")
        // Server 3 sends wg-quick text, so the JSON parser's log line never appears.
        assertFalse(logged("WG parsed")) // wg-quick text is parsed as it is

        vm.disconnect(app)
        // The disconnect results are checked right after the call, without waiting.
        assertEquals(ConnectionState.Disconnected, state.connectionState)
        assertEquals("Disconnected", state.statusMessage)
        assertEquals(0L, state.timerEndAtMillis)
        assertNull(state.timerMinutes)
        assertEquals(0L, prefs.timerEndAtMillis)
        assertTrue(logged("WireGuard state changed: DOWN"))
        assertTrue(startedServices().any { it.action == TimerService.ACTION_STOP })
    }

    @Test
    fun aRefusedOrUnparseableConfigEndsInError() {
        logIn()
        // A control server that refuses, then answers what isn't a config; the stored token is kept.
        var reply = 403 to """{"error":"no config for this account"}"""
        // Port 0 takes a free port on IPv6 loopback, and backlog 0 leaves the system default; the
        // handler reads reply on each request, so reassigning reply changes the next answer.
        val other = HttpServer.create(InetSocketAddress(InetAddress.getByName("::1"), 0), 0)
        other.createContext("/") { exchange ->
            val body = reply.second.toByteArray()
            exchange.sendResponseHeaders(reply.first, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        other.start()
        try {
            vm.updateApiBaseUrl("http://[::1]:${other.address.port}")
            connect(WireGuardServer.SERVER2)
            // connect returns once the attempt is no longer busy, and the server's error text
            // becomes the status.
            assertEquals(ConnectionState.Error, state.connectionState)
            assertEquals("Config download failed: no config for this account", state.statusMessage)

            reply = 200 to "not a config"
            connect(WireGuardServer.SERVER2)
            assertEquals(ConnectionState.Error, state.connectionState)
            assertEquals("Config parse failed: invalid JSON response", state.statusMessage)
            // The error state is also stored in the preferences.
            assertEquals(ConnectionState.Error, prefs.connectionState)
        } finally {
            other.stop(0)
        }
    }

    @Test
    fun freeTimerCountsDownThenItsExpiryStopsTheVpnAndReachesTheScreen() {
        logIn()
        // The ad reward queues a timer start intent, which the test then hands to a service it
        // builds itself.
        vm.grantAdReward()
        val intent = startedServices().last { it.action == TimerService.ACTION_START }
        val controller = Robolectric.buildService(TimerService::class.java, intent).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        // A five-minute countdown reads 05:00 or a little under once its first second has begun.
        assertTrue(service.lastForegroundNotification.text().matches(Regex("Disconnect in 0[45]:\\d\\d")))

        // The end time moved into the past: the running countdown is replaced and ends at once.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The same intent with an end time 1 ms in the past, delivered as a second start command.
        controller.withIntent(Intent(intent).putExtra(TimerService.EXTRA_END_AT, System.currentTimeMillis() - 1))
            .startCommand(0, 2)
        // Polls real time for up to 10 seconds, because the service stops itself from its own
        // countdown.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!service.isStoppedBySelf) {
            check(System.nanoTime() < deadline) { "the timer did not end" }
            Thread.sleep(10)
        }
        // The expiry posts notification 1002, and its text also opens the timeout message checked
        // below.
        assertTrue(notifications.getNotification(1002).text().startsWith("5분이 종료되었습니다"))
        assertEquals(0L, prefs.timerEndAtMillis)
        // Expiry also asks the VPN service to stop through the "ACTION_STOP_KEY" action extra.
        assertTrue(startedServices().any { it.getStringExtra("ACTION_KEY") == "ACTION_STOP_KEY" })

        // The expiry broadcast reaches the screen's receiver.
        await { it.showTimeoutDialog }
        assertEquals(ConnectionState.Disconnected, state.connectionState)
        assertEquals("Timed out", state.statusMessage)
        assertTrue(state.timeoutMessage!!.startsWith("5분이 종료되었습니다"))
    }
}
