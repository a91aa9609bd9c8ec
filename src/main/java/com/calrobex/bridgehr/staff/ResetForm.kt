/*
 * Restores the payment entry form's shared states to their defaults: payee 0, empty description,
 * both dates set to today and add switched on.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.today

internal class ResetForm(
    private val payee: MutableIntState,
    private val desc: MutableState<String>,
    private val from: MutableState<String>,
    private val to: MutableState<String>,
    private val days: MutableState<String>,
    private val rate: MutableState<String>,
    private val gross: MutableState<String>,
    private val add: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        payee.intValue = 0
        desc.value = ""
        from.value = today()
        to.value = today()
        // Days, rate and gross are cleared to empty strings rather than zero, so their inputs show
        // blank.
        days.value = ""
        rate.value = ""
        gross.value = ""
        add.value = true
    }
}
