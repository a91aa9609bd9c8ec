/*
 * Draws a record's photo box: the class captures the row, photo field, title and routing values,
 * and recordPicBox builds one and calls it at once during composition.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Ctx

import kotlinx.serialization.json.JsonObject

internal class PicBoxContent(
    private val row: JsonObject,
    private val pic: FieldDef,
    private val title: String,
    private val rs: ResourceDef,
    private val archived: Boolean,
    private val app: Ctx,
    private val base: String,
    private val id: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Empty field text becomes null, so SheetPic gets no URL at all.
        val photoUrl = str(row, pic.name).ifEmpty { null }
        val initials = initials(title)
        // Tapping opens the edit route, such as base/edit/7, only when editing is allowed and the
        // record is not archived; otherwise the handler is null.
        val onTap =
            if (rs.can.edit && !archived) {
                { app.go("$base/edit/$id") }
            } else {
                null
            }
        SheetPic(photoUrl, initials, onTap)
    }
}

@Composable
internal fun recordPicBox(row: JsonObject, pic: FieldDef, title: String, rs: ResourceDef, archived: Boolean, app: Ctx, base: String, id: Int) =
    PicBoxContent(row, pic, title, rs, archived, app, base, id)()
