/*
 * Closes the new-run form by calling the caller's onClose directly.
 */
package com.calrobex.bridgehr.staff

internal suspend fun newRunClose(onClose: () -> Unit) {
    onClose()
}
