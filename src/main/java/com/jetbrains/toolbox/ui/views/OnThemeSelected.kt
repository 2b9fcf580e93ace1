package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.settings.Theme

/**
 * Selection callback of the kitchen sink theme sample: stores the chosen [Theme] in [selected].
 */
internal fun onThemeSelected(selected: MutableState<Theme>): (Theme) -> Unit = {
	selected.value = it
}
