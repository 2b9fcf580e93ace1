package com.jetbrains.toolbox.ui.page.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.navigation.FocusNavigationState
import com.jetbrains.toolbox.ui.navigation.navigationTarget

/**
 * Holds the focus navigation state of a page together with its navigation sections.
 */
class PageNavigation internal constructor(
    val state: FocusNavigationState,
    internal val sections: List<PageNavSection>,
) {
    /**
     * Registers [key] as a focus navigation target in [state].
     */
    @Composable
    fun navigationTarget(key: Any): Modifier =
        navigationTarget(state, key)
}
