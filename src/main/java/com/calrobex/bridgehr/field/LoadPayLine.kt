package com.calrobex.bridgehr.field

import androidx.compose.runtime.MutableState

import com.calrobex.bridgehr.Api
import com.calrobex.bridgehr.o
import com.calrobex.bridgehr.int

import kotlinx.serialization.json.JsonObject

/** Loads a payroll line by id into the open state; null when the request fails. */
internal suspend fun loadPayLine(api: Api, r: JsonObject, openState: MutableState<JsonObject?>) {
  // Any failure, whether from the request or from reading the reply as an object, becomes null
  // instead of being thrown.
  // A failed load also clears whatever payslip was open before.
  openState.value = runCatching {
    o(api.get("/v1/payroll/lines/" + int(r, "id")))
  }.getOrNull()
}
