package com.calrobex.bridgehr.staff

import kotlinx.serialization.json.JsonObject

class JsonItemContentTypeAt(
    val contentType: (Any?) -> Any?,
    val items: List<JsonObject>
) : (Int) -> Any? {
    /**
     * Index must be within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
