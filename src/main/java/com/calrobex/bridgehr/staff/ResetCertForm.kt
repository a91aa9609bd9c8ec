/*
 * Resets the certificate form: clears the number and prn fields and sets the cert flag to true.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.today

suspend fun resetCertForm(
    certNo: MutableState<String>,
    prn: MutableState<String>,
    certDate: MutableState<String>,
    cert: MutableState<Boolean>
) {
    certNo.value = ""; prn.value = ""
    // The date is refilled with today() rather than cleared, so the form starts with a date.
    certDate.value = today(); cert.value = true
}
