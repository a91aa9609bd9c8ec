/*
 * Calls the supplied pick callback with IMAGE_TYPES as the accepted types.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.IMAGE_TYPES

internal class PickFilesAction(
    private val pick: (Array<String>) -> Unit,
) {
    suspend operator fun invoke() {
        pick(IMAGE_TYPES)
    }

}
