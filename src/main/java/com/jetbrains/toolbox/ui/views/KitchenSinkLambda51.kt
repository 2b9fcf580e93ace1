/*
 * Shows a labelled row with a WizardPager of ten pages and two link buttons that step one shared
 * selected index back and forward.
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

internal object KitchenSinkLambda51 {

	@Composable
	fun RowScope.Content() {
		val count = 10
		// Remembered across recompositions and starts at 0; the pager and both buttons read and
		// write this one state.
		val selectedIndexState = remember { mutableStateOf<Int>(0) }
		Row(Modifier, Arrangement.Start, Alignment.CenterVertically) {
			Label("Arbitrary:")
			Spacer(Modifier.width(1.unit))
			// The callback is remembered per state object, so the pager gets the same lambda on
			// each recomposition.
			WizardPager(selectedIndexState.component1(), count, false, remember(selectedIndexState) { { index: Int -> selectedIndexState.value = index } })
			Spacer(Modifier.width(2.unit))
			// Stops at 0, so a press on the first page changes nothing.
			LinkButton("<", remember(selectedIndexState) { { if (selectedIndexState.value > 0) selectedIndexState.value -= 1 } })
			Spacer(Modifier.width(1.unit))
			// The upper bound is count - 1, which is 9, so a press at index 9 is ignored.
			LinkButton(">", remember(selectedIndexState, count) { { if (selectedIndexState.value < count - 1) selectedIndexState.value += 1 } })
		}
	}
}
