/*
 * Builds a toggle callback that takes a permission id and passes it, with the given state holders,
 * to toggle.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState

internal fun roleToggle(
    canEdit: Boolean,
    sel: MutableState<Set<String>>,
    dirty: MutableState<Boolean>,
): (String) -> Unit = { id -> toggle(canEdit, sel, dirty, id) }
