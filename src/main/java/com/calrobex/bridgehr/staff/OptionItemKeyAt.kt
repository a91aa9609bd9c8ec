package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Option

/**
 * Maps a list index to the key computed for the Option at that index.
 */
class OptionItemKeyAt(
    val key: (Any?) -> Any,
    val items: List<Option>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
