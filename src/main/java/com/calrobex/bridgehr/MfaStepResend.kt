package com.calrobex.bridgehr

import androidx.compose.runtime.MutableState

// Requests a new MFA code and shows where it was sent, or the error.
internal suspend fun mfaStepResend(
    api: Api,
    token: String,
    note: MutableState<String>,
) {
    // Exactly one message always lands in note: success, API error or a generic failure.
    note.value = try {
        "We sent a new code to " + str(api.resendMfa(token), "sent_to") + "."
    } catch (e: ApiError) {
        // Falls back to fixed text when the ApiError has no message.
        e.message ?: "Couldn't send a new code."
    } catch (e: Exception) {
        errorText(e)
    }
}
