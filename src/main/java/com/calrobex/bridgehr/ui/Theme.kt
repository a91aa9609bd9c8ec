/*
 * Sets up the app's look: a light Material colour scheme built from the Qf palette, and a
 * typography whose title styles and small headline use the display family. Screens take on this
 * look by being placed inside QfTheme.
 */
package com.calrobex.bridgehr.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.calrobex.bridgehr.R

/** Fira Sans: headings and figures. */
val display = FontFamily(
    Font(R.font.fira_sans_medium, FontWeight.Medium),
    Font(R.font.fira_sans_semibold, FontWeight.SemiBold),
    Font(R.font.fira_sans_bold, FontWeight.Bold),
)

/** Codes, ids and references. */
val mono: FontFamily = FontFamily.Monospace

/** The app's Material theme on the [Qf] colours and the Fira fonts. */
@Composable
fun QfTheme(content: @Composable () -> Unit) {
    // Starts from Material's default typography and replaces only four styles, so body and label
    // text keep the default font.
    val base = Typography()
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Qf.brand, onPrimary = Qf.surface, secondary = Qf.accent, onSecondary = Qf.surface,
            background = Qf.paper, onBackground = Qf.ink, surface = Qf.surface, onSurface = Qf.ink,
            surfaceVariant = Qf.surface2, onSurfaceVariant = Qf.inkSoft, outline = Qf.line,
            error = Qf.danger, onError = Qf.surface,
        ),
        typography = base.copy(
            titleLarge = base.titleLarge.fira(), titleMedium = base.titleMedium.fira(),
            titleSmall = base.titleSmall.fira(), headlineSmall = base.headlineSmall.fira(),
        ),
        content = content,
    )
}

/**
 * Forces SemiBold whatever weight the base style had, and display supplies that weight.
 */
private fun TextStyle.fira() = copy(fontFamily = display, fontWeight = FontWeight.SemiBold)
