package com.jetbrains.toolbox.ui.page.components

import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.navigation.FocusNavigationState

/**
 * Bundles the [state] a page registers its navigable focusables against with the [modifier] bound to
 * that same state.
 */
public class PageNavigationBinding internal constructor(
  public val state: FocusNavigationState,
  public val modifier: Modifier,
)
