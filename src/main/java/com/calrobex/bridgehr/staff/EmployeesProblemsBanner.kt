/*
 * Shows a heading and a bulleted list of the problem strings held in shared state, capped at
 * fifteen rows. Reading problems.value inside the composable makes the banner redraw whenever that
 * state is replaced.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The import-problems banner body: the first 15 problem rows, then a count
 * of the rest.
 */
class EmployeesProblemsBanner(private val problems: MutableState<List<String>>) {

    /**
     * As a ColumnScope extension, it can only be called inside a column, through with(banner) {
     * invoke() }.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Text("Nothing was imported. Fix these rows and upload again:",
            fontWeight = FontWeight.SemiBold)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start) {
            problems.value.take(15).forEach { p ->
                NumItem("•") { Text(p) }
            }
        }
        // For example, 20 problems show 15 rows and "…and 5 more."; 15 or fewer print no tail
        // line.
        if (problems.value.size > 15) {
            Text("…and ${problems.value.size - 15} more.")
        }
    }
}
