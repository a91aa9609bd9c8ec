/*
 * Sets the given sim flag to false, with no other work.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState

private suspend fun clearSim(sim: MutableState<Boolean>) {
    sim.value = false
}
