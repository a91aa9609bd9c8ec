/*
 * Renders content as a rounded link to the record's view route when the metadata entry named res
 * allows viewing, and otherwise renders it unchanged.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.Qf

@Composable
fun RefLink(res: String, id: Int, content: @Composable () -> Unit) {
    val meta = rememberMeta()
    val ctx = LocalApp.current
    // This is null when meta is null or no entry matches, so the content renders plain.
    val can = meta?.find { it.name == res }?.can
    if (can?.view == true) {
        Box(Modifier.clip(RoundedCornerShape(4.dp))
            .clickable { ctx.go("/$res/view/$id") }) {
            CompositionLocalProvider(LocalContentColor provides Qf.accent) {
                // Setting both the content color and the text style color tints icons and text
                // alike.
                ProvideTextStyle(LocalTextStyle.current.copy(color = Qf.accent)) { content() }
            }
        }
    } else content()
}
