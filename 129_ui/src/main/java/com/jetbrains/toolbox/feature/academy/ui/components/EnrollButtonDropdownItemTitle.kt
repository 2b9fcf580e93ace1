package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.SecondaryText

/**
 * By default this entry is disabled and read-only, acting only as a label.
 */
class EnrollButtonDropdownItemTitle(
    text: String,
    val enabled: Boolean = false,
    val readOnly: Boolean = true,
    val unsafe: Boolean = false,
    val tooltip: String? = null,
    val accessibleContent: String? = null,
    val testTag: String? = null
) : EnrollButtonDropdownItem {
    /**
     * The Boolean argument is ignored, so the title always renders the same.
     */
    val content: @Composable (Boolean) -> Unit = { _ -> SecondaryText(text) }
}
