package com.calrobex.bridgehr.staff

import kotlinx.serialization.json.JsonObject

/**
 * Maps a list index to the key computed for the JsonObject there.
 */
class JsonItemKeyAt(
    val key: (Any?) -> Any,
    val items: List<JsonObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
