package com.calrobex.bridgehr

import android.content.Context
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrobex.bridgehr.stubs.FakeAndroidKeyStore
import com.calrobex.bridgehr.stubs.HrServer
import kotlinx.coroutines.runBlocking

/** The tests' one helper: the HR stand-in (started once), the app pointed at it, and sign-in as a user would. */
object TestApp {
    val server: HrServer by lazy { HrServer().start() }
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun store(): Store {
        FakeAndroidKeyStore.install()
        System.setProperty("bridgehr.api", server.base)
        return Store(context)
    }

    /** A session stored as the app stores it, for tests that start signed in. */
    fun session(login: String, password: String): Store = store().also { runBlocking { Api(it, server.base).login(login, password) } }

    /** Starts MainActivity as the launcher does. */
    fun launch(): ActivityScenario<MainActivity> { store(); return ActivityScenario.launch(MainActivity::class.java) }
}

/** Waits for [text]; state written outside a composition is sent on while waiting (after many tests in one JVM, Robolectric may hold the frame that would). */
fun ComposeTestRule.waitForText(text: String, timeout: Long = 15_000) =
    waitUntil(timeout) { Snapshot.sendApplyNotifications(); onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** The button or link showing [text], scrolled into view. */
fun ComposeTestRule.button(text: String): SemanticsNodeInteraction =
    onNode(hasText(text) and hasClickAction()).also { runCatching { it.performScrollTo() } }

/** Launches the app and signs in through the sign-in form. */
fun ComposeTestRule.signIn(login: String, password: String): ActivityScenario<MainActivity> {
    val app = TestApp.launch()
    waitForText("Password or PIN")
    onAllNodes(hasSetTextAction())[0].performTextInput(login)
    onAllNodes(hasSetTextAction())[1].performTextInput(password)
    button("Sign in").performClick()
    return app
}
