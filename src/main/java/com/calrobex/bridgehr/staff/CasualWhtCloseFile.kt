/*
 * Sets the fileOpen state to false each time it is invoked.
 */
package com.calrobex.bridgehr.staff

// Resets the mark-filed flag.
internal class CasualWhtCloseFile(
    private val fileOpen: androidx.compose.runtime.MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        fileOpen.value = false
    }
}
