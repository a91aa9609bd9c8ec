/*
 * Opens the corrections view by setting the shared open flag to true.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState

suspend fun openCorrections(
    open: MutableState<Boolean>,
) {
    open.value = true
}
