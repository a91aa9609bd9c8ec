/*
 * Builds a JSON body from the casual payment form's current values and posts it through app.act.
 * The form closes and the data reloads only when act reports success; otherwise the form stays
 * open with its values.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

class CasualPaymentsAdd(val app: Ctx, val d: DataState, val fFrom: MutableState<String>, val fTo: MutableState<String>, val fPayee: MutableIntState, val fDesc: MutableState<String>, val fDays: MutableState<String>, val fRate: MutableState<String>, val fGross: MutableState<String>, val add: MutableState<Boolean>): suspend () -> Unit {

    override suspend fun invoke() {
        // Days, rate and gross arrive as text and pass through jsNumber and then jsonNum before
        // going into the body, while payee_id is the int held in fPayee.
        val body = jo("work_from" to fFrom.value, "work_to" to fTo.value, "payee_id" to fPayee.intValue, "description" to fDesc.value, "days" to jsonNum(jsNumber(fDays.value)), "rate" to jsonNum(jsNumber(fRate.value)), "gross" to jsonNum(jsNumber(fGross.value)))
        if (app.act("Payment added.", CasualPaymentsPost(app, body))) { add.value = false; d.reload() }
    }
}
