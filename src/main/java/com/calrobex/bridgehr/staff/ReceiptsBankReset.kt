/*
 * Sets the shared bank flag to false each time this is invoked.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState

internal class ReceiptsBankReset(private val bank: MutableState<Boolean>) {
    suspend operator fun invoke() {
        bank.value = false
    }
}
