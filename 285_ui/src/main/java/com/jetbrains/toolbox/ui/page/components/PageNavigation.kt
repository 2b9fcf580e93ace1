package com.jetbrains.toolbox.ui.page.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.navigation.FocusNavigationState
import com.jetbrains.toolbox.ui.navigation.navigationTarget

/**
 * The arrow-key focus navigation of a page: the [state] its focusables register against, together
 * with the page's [sections].
 */
public class PageNavigation internal constructor(
  public val state: FocusNavigationState,
  /**
   * Each section's `itemKeys`, in navigation order — see [PageNavSection].
   */
  internal val sections: List<PageNavSection>,
) {
  /**
   * Returns the modifier that registers the element identified by [key] as a navigation target of
   * [state].
   */
  @Composable
  public fun navigationTarget(key: Any): Modifier = state.navigationTarget(key)

  /** Brings the element identified by [key] into view. */
  public suspend fun reveal(key: Any) {
    state.bringIntoViewRequesterFor(key).bringIntoView()
  }
}
