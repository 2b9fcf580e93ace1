/*
 * A dropdown item that only shows text in secondary style; its defaults make it disabled and
 * read-only, so it works as a title rather than a choice.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.SecondaryText

class EnrollButtonDropdownItemTitle(
    text: String,
    override val enabled: Boolean = false,
    override val readOnly: Boolean = true,
    override val unsafe: Boolean = false,
    override val tooltip: String? = null,
    override val accessibleContent: String? = null,
    override val testTag: String? = null
) : EnrollButtonDropdownItem {
    /**
     * The Boolean argument is ignored, so the text looks the same in every state.
     */
    override val content: @Composable (Boolean) -> Unit = { _ -> SecondaryText(text) }
}
