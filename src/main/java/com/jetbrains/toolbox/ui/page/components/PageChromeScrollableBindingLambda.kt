/*
 * Brings the item for a key into view, and does nothing if any link is null.
 */
package com.jetbrains.toolbox.ui.page.components

internal class PageChromeScrollableBindingLambda(private val navigation: PageNavigation?) {
  suspend operator fun invoke(key: Any) {
    navigation?.state?.bringIntoViewRequesterFor(key)?.bringIntoView()
  }
}
