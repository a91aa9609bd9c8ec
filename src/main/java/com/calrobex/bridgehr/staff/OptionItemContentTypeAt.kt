package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Option

class OptionItemContentTypeAt(
    val contentType: (Any?) -> Any?,
    val items: List<Option>
) : (Int) -> Any? {
    /**
     * Index must be within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
