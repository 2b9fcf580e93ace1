/*
 * Adapts an AppItem into a function over AppSettings that inserts the item's key and value with
 * the fixed delay.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings

internal class ActionDispatcher(
  private val source: AppItem,
  private val delay: Int
) : (AppSettings) -> Unit {
  override fun invoke(s: AppSettings) {
    dispatchAction(s)
  }

  fun dispatchAction(s: AppSettings) {
    s.insertEntry(source.entryKey(), source.entryValue(), delay)
  }
}
