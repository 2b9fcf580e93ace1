/*
 * Shows a label, a WizardPager given the current index and a count of ten, and "<" and ">" link
 * buttons that step that index. The index lives in one MutableState, read and written through
 * selectedIndex and setSelectedIndex, so changes from either button reach the pager on
 * recomposition.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.WizardPager
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.geometry.unit

@Composable
fun RowScope.KitchenSink40() {
	val count = 10
	// Starts at 0, and remember keeps this state across recompositions so button clicks persist.
	val selectedIndexState = remember { mutableStateOf(0) }

	Row(verticalAlignment = Alignment.CenterVertically) {
		Label("Gradual:")
		Spacer(Modifier.width(1.unit))
		WizardPager(
			selectedIndex(selectedIndexState),
			count,
		)
		Spacer(Modifier.width(2.unit))
		// Clamps at 0, so pressing "<" at index 0 leaves it at 0.
		val decrement: () -> Unit = remember(selectedIndexState) {
			{ setSelectedIndex(selectedIndexState, (selectedIndex(selectedIndexState) - 1).coerceAtLeast(0)) }
		}
		LinkButton("<", decrement)
		Spacer(Modifier.width(1.unit))
		// Keyed on count as well, so a new count rebuilds the lambda with the new upper bound;
		// with count 10, pressing ">" at index 9 keeps 9.
		val increment: () -> Unit = remember(selectedIndexState, count) {
			{ setSelectedIndex(selectedIndexState, (selectedIndex(selectedIndexState) + 1).coerceAtMost(count - 1)) }
		}
		LinkButton(">", increment)
	}
}

// Reads the index held by the selection state.
internal fun selectedIndex(selectedIndexState: MutableState<Int>): Int = selectedIndexState.value

// Stores a new index in the selection state.
internal fun setSelectedIndex(selectedIndexState: MutableState<Int>, value: Int) {
	selectedIndexState.value = value
}
