/*
 * Uploads the picked log file to the attendance import endpoint, with the chosen device id as a
 * form field, inside app.act. The parsed reply is then stored in res.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.Picked
import com.calrobex.bridgehr.o
import com.calrobex.bridgehr.ui.Ctx
import kotlinx.serialization.json.JsonObject

internal class ImportAct(
    private val app: Ctx,
    private val device: MutableIntState,
    private val file: MutableState<Picked?>,
    private val res: MutableState<JsonObject?>,
) {
    suspend operator fun invoke() {
        app.act("Log imported.") {
            // res is assigned only after upload returns, so if the call throws, the previous reply
            // stays in place.
            res.value = app.api.upload(
                "/v1/attendance/import",
                mapOf("device_id" to "${device.intValue}"),
                file.value,
            ).o()
        }
    }
}
