/*
 * Sets resolve to null, which drops the selected flag without sending any request.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal suspend fun cancelResolve(resolve: MutableState<JsonObject?>) { resolve.value = null }
