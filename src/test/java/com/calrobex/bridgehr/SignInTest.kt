/*
 * Signs in through the app's own form against the test HR server and checks what ends up in the
 * stored session (role and token). It covers password and PIN sign-in, the disabled button and the
 * server's error message, the MFA code step with resend and abandon, and a stored session that is
 * reopened, refreshed near its expiry or refused. Each test either calls signIn, which launches
 * the app, or prepares a Store with TestApp.session and then launches. The Store is read again
 * after each flow.
 */
package com.calrobex.bridgehr

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Sign in, the MFA step, and the stored session. */
@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun closeApp() = TestApp.close()
    private val server get() = TestApp.server

    /**
     * Staff use an email and password, while an employee uses a phone number and PIN in the same
     * two fields, and the role stored after each sign-in tells the two apart.
     */
    @Test fun staffSignsInWithPasswordAndEmployeeWithPin() {
        rule.signIn("olivia@savanna.example", "officer-pass")
        rule.waitForText("Sign out")
        assertEquals("payroll_officer", TestApp.store().role)
        rule.button("Sign out").click()
        rule.waitForText("Password or PIN")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("0712000202")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("2468")
        rule.button("Sign in").click()
        rule.waitForText("This week")
        assertEquals("employee", TestApp.store().role)
    }

    @Test fun wrongPasswordShowsTheServersMessageAndBlankFieldsKeepTheButtonOff() {
        TestApp.launch()
        rule.waitForText("Password or PIN")
        // The button stays disabled while both fields are blank and again while only the login is
        // filled. It enables only once both fields hold text.
        rule.onNode(hasText("Sign in") and hasClickAction()).assertIsNotEnabled()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("carol@acme.example")
        rule.onNode(hasText("Sign in") and hasClickAction()).assertIsNotEnabled()
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("not-her-password")
        rule.button("Sign in").assertIsEnabled().click()
        // The match is on a substring, so any server message containing "password" passes. No
        // token may be stored after the refusal.
        rule.waitForText("password")
        rule.onNodeWithText("Password or PIN").assertExists()
        assertNull(TestApp.store().token)
    }

    @Test fun mfaCodeIsCheckedResentAndCanBeAbandoned() {
        val login = "felix@savanna.example"
        rule.signIn(login, "finance-pass")
        rule.waitForText("Enter your code")
        rule.onNodeWithText("We sent a code to", substring = true).assertExists()
        val first = server.sentCode(login)!!
        // The wrong code is picked so it can never equal the one the server sent: "111111" if the
        // real code is "000000", otherwise "000000".
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(if (first == "000000") "111111" else "000000")
        rule.button("Sign in").click()
        rule.waitForText("match")
        assertNull(TestApp.store().token)

        rule.onNodeWithText("Send a new code").click()
        rule.waitForText("We sent a new code to")
        assertTrue(server.requests.any { it.startsWith("POST /api/v1/auth/mfa/resend") })
        rule.onNodeWithText("Use another account").click()
        rule.waitForText("Password or PIN")

        // Only the password is typed again; the login field is expected to keep the earlier
        // address after "Use another account".
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("finance-pass")
        rule.button("Sign in").click()
        rule.waitForText("Enter your code")
        // sentCode is read again here, so the latest code the server sent is used, not the first
        // one.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(server.sentCode(login)!!)
        rule.button("Sign in").click()
        rule.waitForText("Sign out")
        assertEquals("bridge_finance", TestApp.store().role)
    }

    @Test fun storedSessionReopensAndIsRefreshedNearItsExpiry() {
        val store = TestApp.session("martin@savanna.example", "manager-pass")
        val old = store.token
        // exp is in epoch seconds, so the session looks valid for 30 more seconds. The app must
        // refresh it within the 15 s wait, and the changed token and the refresh request both show
        // that it did.
        store.exp = System.currentTimeMillis() / 1000 + 30
        TestApp.launch()
        rule.waitForText("Sign out")
        rule.waitUntil(15_000) { store.token != old }
        assertTrue(server.requests.any { it.startsWith("POST /api/v1/auth/refresh") })
        assertNotEquals(old, store.token)
    }

    @Test fun aRejectedSessionReturnsToSignIn() {
        val store = TestApp.session("ada@savanna.example", "admin-pass")
        // The token's last four characters are replaced, so the server refuses it on launch. The
        // app must then drop the token and show the sign-in form.
        store.token = store.token!!.dropLast(4) + "AAAA"
        TestApp.launch()
        rule.waitForText("Password or PIN")
        assertNull(store.token)
    }
}
