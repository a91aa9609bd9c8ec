package com.calrobex.bridgehr

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrobex.bridgehr.stubs.FakeAndroidKeyStore
import com.calrobex.bridgehr.stubs.HrServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The tests' one helper: the HR stand-in (started once), the app pointed at it, and sign-in as a user would. */
object TestApp {
    /**
     * One server per JVM, started on first use and never stopped, so rows made by one test are
     * seen by the next.
     */
    val server: HrServer by lazy { HrServer().start() }
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun store(): Store {
        // The provider must be registered before Store is built, since Store's encrypted
        // preferences need it.
        FakeAndroidKeyStore.install()
        // Set on every call, before the app is started, so the app talks to this server.
        System.setProperty("bridgehr.api", server.base)
        return Store(context)
    }

    /** A session stored as the app stores it, for tests that start signed in. */
    fun session(login: String, password: String): Store = store().also { runBlocking { Api(it, server.base).login(login, password) } }

    /** State written outside a composition is applied through the main looper (Robolectric can leave Compose's own applier stalled). */
    private val writes by lazy { Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } } }

    /** Starts MainActivity as the launcher does. */
    fun launch(): ActivityScenario<MainActivity> { store(); writes; return ActivityScenario.launch(MainActivity::class.java).also { launched += it } }
    /**
     * Every scenario started since the last close, so close can end them all.
     */
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    /** Closes what the test launched, so that no earlier screen keeps running into the next test. */
    fun close() { launched.forEach { runCatching { it.close() } }; launched.clear() }
}

/** A GPS fix through Robolectric's location shadow, 10 s after the last. */
private var fixes = 0L
/**
 * Each call replaces the shadow's last fix; accuracy 8 m is fixed.
 */
fun at(lat: Double, lng: Double) = shadowOf(TestApp.context.getSystemService(LocationManager::class.java)).simulateLocation(
    Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; accuracy = 8f; time = System.currentTimeMillis()
        // The counter runs for the whole JVM. The first fix reads 10 s after boot and the second
        // 20 s, so each fix is newer than the one before.
        elapsedRealtimeNanos = ++fixes * 10_000_000_000L })

/** Waits for [text]; state written outside a composition is sent on while waiting (after many tests in one JVM, Robolectric may hold the frame that would). */
fun ComposeTestRule.waitForText(text: String, timeout: Long = 15_000) =
    waitUntil(timeout) { Snapshot.sendApplyNotifications(); onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** The button or link showing [text], scrolled into view once it is enabled (a button is off while its last action runs). */
fun ComposeTestRule.button(text: String): SemanticsNodeInteraction {
    // Waits up to 15 s for an enabled match and fails the test after that.
    waitUntil(15_000) { onAllNodes(hasText(text) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    // Matched again without isEnabled, so more than one node showing [text] makes onNode fail. The
    // scroll is tried and a failure is ignored, because a node outside a scrolling container
    // cannot scroll.
    return onNode(hasText(text) and hasClickAction()).also { runCatching { it.performScrollTo() } }
}

/** Taps the node through its click action where it has one (an injected touch can miss a node that is still being laid out); else by touch. */
fun SemanticsNodeInteraction.click(): SemanticsNodeInteraction =
    if (SemanticsActions.OnClick in fetchSemanticsNode().config) also { it.performSemanticsAction(SemanticsActions.OnClick) } else performClick()

/** Taps the [i]th button or link showing [text] through its click action (steadier than an injected touch after typing). */
fun ComposeTestRule.tap(text: String, i: Int = 0) {
    // getOrNull keeps the wait going until at least i + 1 such nodes exist. A node without the
    // Disabled property counts as enabled.
    waitUntil(15_000) { onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().getOrNull(i)?.config?.contains(SemanticsProperties.Disabled) == false }
    onAllNodes(hasText(text) and hasClickAction())[i].also { runCatching { it.performScrollTo() } }.click()
}

/** The [i]th text field of the open dialog. */
fun ComposeTestRule.dialogInput(i: Int) = onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[i]

/** System back; the state it changes outside a composition is sent on at once (Robolectric may hold the main dispatcher's frame). */
fun ActivityScenario<MainActivity>.back() { onActivity { it.onBackPressedDispatcher.onBackPressed() }; Snapshot.sendApplyNotifications() }

/** Launches the app and signs in through the sign-in form. */
fun ComposeTestRule.signIn(login: String, password: String): ActivityScenario<MainActivity> {
    val app = TestApp.launch()
    waitForText("Password or PIN")
    // On the sign-in form, field 0 is the login and field 1 the password or PIN.
    onAllNodes(hasSetTextAction())[0].performTextInput(login)
    onAllNodes(hasSetTextAction())[1].performTextInput(password)
    button("Sign in").click()
    return app
}
