/*
 * Draws one row with a "Gradual:" label, a WizardPager over 10 pages and two links that step back
 * and forward. The page index is remembered state that starts at 0. Each click writes a clamped
 * value back, and that write recomposes the pager with the new page.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.components.WizardPager

import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit

internal val GradualWizardRowContent: @Composable RowScope.() -> Unit = {
    val items = 10

    var selectedIndexState by remember { mutableStateOf(0) }

    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label(text = "Gradual:")
        Spacer(
            modifier = Modifier.width(1.unit)
        )
        // The pager only reads the index and the total. Paging happens solely through the two
        // links below.
        WizardPager(
            currentPage = selectedIndexState,
            pagesTotal = items
        )
        Spacer(
            modifier = Modifier.width(2.unit)
        )
        // coerceAtLeast(0) keeps the index at 0 when "<" is pressed on the first page, so it never
        // becomes -1.
        Link(
            text = "<",
            onClick = {
                selectedIndexState = (selectedIndexState - 1).coerceAtLeast(0)
            }
        )
        Spacer(
            modifier = Modifier.width(1.unit)
        )
        // The upper bound is items - 1 = 9, so pressing ">" on index 9 leaves it at 9.
        Link(
            text = ">",
            onClick = {
                selectedIndexState = (selectedIndexState + 1).coerceAtMost(
                    items - 1
                )
            }
        )
    }
}
