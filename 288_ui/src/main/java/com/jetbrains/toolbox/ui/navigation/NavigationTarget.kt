/*
 * Holds one navigation key's focus and bring-into-view requesters, plus the columns and layout key
 * that FocusNavigationState reads when grouping keys; attachment is counted rather than flagged.
 */
package com.jetbrains.toolbox.ui.navigation

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.focus.FocusRequester

class NavigationTarget(private val key: Any) {
  val focusRequester: FocusRequester = FocusRequester()
  val bringIntoViewRequester: BringIntoViewRequester = BringIntoViewRequester()

  var columns: Int = 1
    internal set

  var layoutKey: Any = DefaultNavigationLayoutKey
    internal set

  var scrollPosition: TargetScrollPosition? = null
    internal set

  private var attachCount: Int = 0

  val isAttached: Boolean
    get() = attachCount > 0

  internal fun onAttach() {
    attachCount++
  }

  internal fun onDetach() {
    // Guarded so extra detaches never push the count below zero.
    if (attachCount > 0) attachCount--
  }
}
