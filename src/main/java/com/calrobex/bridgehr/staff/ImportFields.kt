/*
 * Renders the two import inputs. One is a device selector bound to the device state. The other is
 * a file box that shows the picked file's name or a prompt, and calls pick with ANY_TYPES when
 * tapped.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.Picked
import com.calrobex.bridgehr.ui.ANY_TYPES
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.FieldBox

internal class ImportFields(
    private val app: Ctx,
    private val device: MutableIntState,
    private val pick: (Array<String>) -> Unit,
    private val file: MutableState<Picked?>,
) {
    @Composable
    operator fun invoke() {
        Field("Device") { ImportDeviceSelect(app, device) }
        Field("Log file") {
            // The box never changes file itself. It only calls pick, so the caller's pick decides
            // how file gets filled. placeholder is true only while the prompt text is shown.
            FieldBox(
                text = file.value?.name ?: "Choose a file…",
                placeholder = file.value == null,
                icon = "doc",
                onClick = { pick(ANY_TYPES) },
            )
        }
    }
}
