/*
 * Shows a row with a label, a pager over ten steps and previous and next link buttons, all driven
 * by one remembered step index that starts at 0. The pager reads the index, and each handler is
 * built around the same state object.
 */
package com.jetbrains.toolbox.ui.views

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

@Composable
internal fun RowScope.KitchenSinkRowContent() {
    // Passed to both the pager and the next handler, so they share one step count.
    val steps = 10
    // Handler writes to this state recompose the row, so the pager gets the new index.
    val stepState = remember { mutableStateOf(0) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Label(text = "Arbitrary:")
        Spacer(modifier = Modifier.width(1.unit))

        // current step, step count, not animated, page change callback
        WizardPager(
            stepState.value,
            steps,
            false,
            remember(stepState) { KitchenSinkPageChange(stepState) }
        )

        Spacer(modifier = Modifier.width(2.unit))

        // Remembered with the state as key, so recomposition reuses one handler instead of making
        // a new one each time.
        LinkButton(text = "<", onClick = remember(stepState) { KitchenSinkPrevious(stepState) })

        Spacer(modifier = Modifier.width(1.unit))

        LinkButton(
            text = ">",
            onClick = remember(stepState, steps) { KitchenSinkNext(totalSteps = steps, stepIndexState = stepState) }
        )
    }

}
