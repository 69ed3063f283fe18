/*
 * Drives the account screens through Compose under Robolectric, against a ControlServer that each
 * test instance starts and tearDown stops. setUp registers "ann" with password "pw1" directly
 * through ApiClient, so the screen meets an existing account, then picks English and types the
 * server's URL. Each test types, clicks and waits for text, then checks the ViewModel or the
 * preferences.
 */
package com.galdatix.wanderjoy

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.galdatix.wanderjoy.host.ControlServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Log in, create account and log out on the screen, against the control-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Order 0 runs before the activity rule, so the ViewModel is created on this test's
     * Application.
     */
    @get:Rule(order = 0)
    val fresh = FreshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private val server = ControlServer().start()
    /**
     * Looked up on each use, so it returns the activity's current MainViewModel.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    @Before
    fun setUp() {
        // An account that already exists on the server.
        runBlocking { ApiClient().register("${server.url}/api", "ann", "pw1").getOrThrow() }
        click("EN")
        type("Server URL", server.url)
    }

    @After
    fun tearDown() = server.stop()

    private fun type(label: String, value: String) = rule.onNodeWithText(label).performTextReplacement(value)

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Polls for up to 10 seconds for any node containing the text, because results arrive after
     * network calls.
     */
    private fun shows(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * A mismatched confirmation is refused first; with matching passwords the server refuses the
     * taken name "ann", and the user stays logged out.
     */
    @Test
    fun createAccountNeedsAMatchingConfirmationAndAFreeName() {
        type("Username", "ann")
        type("Password", "pw1")
        click("Create account")
        type("Confirm password", "pw2")
        click("Register")
        shows("Passwords do not match")

        type("Confirm password", "pw1")
        click("Register")
        shows("Register failed: username already taken")
        assertFalse(vm.uiState.value.isLoggedIn)
    }

    @Test
    fun logInRefusesBlankFieldsAndAWrongPasswordThenFetchesTheProfileAndLogsOut() {
        click("Log in")
        shows("Enter username and password")

        type("Username", "ann")
        type("Password", "pw0")
        click("Log in")
        shows("Login failed: invalid username or password")

        type("Password", "pw1")
        click("Log in")
        shows("ME_RESPONSE plan=free")
        // The typed URL was normalised to …/api; the token never reaches the log.
        shows("ME_REQUEST url=${server.url}/api/me?username=ann username=ann token=<redacted>")
        shows("Free user")
        assertTrue(vm.uiState.value.isLoggedIn)

        click("Log out")
        shows("Logged out")
        rule.onNodeWithText("Log in").assertExists()
        assertNull(AppPreferences(rule.activity).authToken)
    }
}
