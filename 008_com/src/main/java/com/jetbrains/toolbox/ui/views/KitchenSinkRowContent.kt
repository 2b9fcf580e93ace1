/*
 * Renders a labeled row with a ten-page wizard pager and two link buttons that step the selected
 * page back or forward. The selected index lives in remembered state that the pager reads and both
 * click handlers write, so each click recomposes the pager at the new page.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.WizardPager
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.geometry.unit

/**
 * A kitchen sink row: a gradual wizard pager plus `<` / `>` buttons to step through its pages.
 */
@Composable
fun RowScope.KitchenSinkRowContent() {
    val count = 10
    // Starts at page 0, and both handlers keep it within 0 to count - 1.
    val selectedIndexState = remember { mutableStateOf(0) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Label(text = "Gradual:")
        Spacer(Modifier.width(1.unit))
        WizardPager(selectedIndexState.value, count)
        Spacer(Modifier.width(2.unit))
        // Remembering the handler keyed on the state keeps the same instance across recompositions
        // instead of building a new one each time.
        LinkButton(text = "<", onClick = remember(selectedIndexState) { KitchenSinkPrevPage(selectedIndexState) })
        Spacer(Modifier.width(1.unit))
        LinkButton(text = ">", onClick = remember(selectedIndexState, count) { KitchenSinkNextPage(count, selectedIndexState) })
    }
}
