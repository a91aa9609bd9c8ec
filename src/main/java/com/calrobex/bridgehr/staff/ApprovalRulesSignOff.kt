/*
 * Composable for sign-off settings: a labelled field holding the levels select, then a checkbox on
 * whether the maker may check their own request.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.bool
import com.calrobex.bridgehr.copyWith
import com.calrobex.bridgehr.ui.Check
import com.calrobex.bridgehr.ui.Field
import kotlinx.serialization.json.JsonObject

internal class ApprovalRulesSignOff(
    private val e: JsonObject,
    private val editState: MutableState<JsonObject?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Field("Sign-off", content = ApprovalRulesLevelSelect(e, editState))
        // The box reflects allow_self as read through bool, matching how the save request reads
        // this key.
        val allowSelf = bool(e, "allow_self")
        Check(allowSelf, { b: Boolean ->
            editState.value = e.copyWith("allow_self" to b)
        }, "Maker may check their own request")
    }
}
