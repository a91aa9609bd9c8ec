/*
 * tabSelected returns a String callback bound to a resource and tab state; each call forwards the
 * chosen value to setTab.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState

internal class SetTabReference(
    private val rs: ResourceDef,
    private val tab: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setTab(rs, tab, value)
    }
}

internal fun tabSelected(rs: ResourceDef, tab: MutableState<String>): (String) -> Unit = SetTabReference(rs, tab)
