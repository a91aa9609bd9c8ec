/*
 * Renders a primary "Mark reviewed" button that calls reviewAction for run id.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

import kotlinx.serialization.json.JsonObject

/**
 * One open flag is enough to disable the button, and clientApproves is passed through to pick
 * reviewAction's message.
 */
@Composable fun PayrollRunMarkReviewed(openFlags: List<JsonObject>, app: Ctx, id: Int, d: DataState, clientApproves: Boolean) =
    Btn("Mark reviewed", "primary", disabled = openFlags.isNotEmpty()) { reviewAction(app, d, id, clientApproves) }
