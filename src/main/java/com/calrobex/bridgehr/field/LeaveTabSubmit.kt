/*
 * Sends a leave request built from the form fields. On success it shows a confirmation, clears the
 * form and reloads the tab's data; any exception instead becomes a message tagged danger.
 */
package com.calrobex.bridgehr.field

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.calrobex.bridgehr.Api
import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.jo

import kotlinx.serialization.json.JsonObject

internal suspend fun leaveTabSubmit(
    api: Api,
    type: MutableIntState,
    fromDate: MutableState<String>,
    toDate: MutableState<String>,
    reason: MutableState<String>,
    msg: MutableState<Pair<String, String>?>,
    balances: MutableState<JsonObject?>,
    reqs: MutableState<List<JsonObject>?>,
    types: MutableState<List<JsonObject>?>,
) {
    try {
        // Unset fields are sent as null.
        val body = jo(
            "leave_type_id" to type.intValue.takeIf { it != 0 },
            "start_date" to fromDate.value.takeIf { it.isNotEmpty() },
            "end_date" to toDate.value.takeIf { it.isNotEmpty() },
            "reason" to reason.value.takeIf { it.isNotEmpty() },
        )
        api.post("/v1/leave/requests", body)
        msg.value = "Sent to your supervisor for approval." to "ok"
        // Fields are cleared only after the post returns, so a failed request keeps the user's
        // input.
        type.intValue = 0
        fromDate.value = ""
        toDate.value = ""
        reason.value = ""
        // Failures while reloading are caught below too and replace the success message.
        leaveTabLoad(api, balances, reqs, types)
    } catch (e: Exception) {
        msg.value = errorText(e) to "danger"
    }
}
