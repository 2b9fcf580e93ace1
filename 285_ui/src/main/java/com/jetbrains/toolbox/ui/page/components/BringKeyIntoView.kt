package com.jetbrains.toolbox.ui.page.components

/**
 * Brings the item registered under [key] in the focus state of [navigation]
 * into view, if there is one.
 */
internal suspend fun bringKeyIntoView(
    navigation: PageNavigation?,
    key: Any?
) {
    // Returns quietly when there is no navigation, no state, or no requester for the key.
    val state = navigation?.state ?: return
    val requester = state.bringIntoViewRequesterFor(key) ?: return
    requester.bringIntoView()
}
