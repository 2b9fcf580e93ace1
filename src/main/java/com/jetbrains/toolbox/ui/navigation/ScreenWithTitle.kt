package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * A screen in the history with its titles: [title] for the window header, [navigationTitle] for the
 * back and forward labels.
 */
data class ScreenWithTitle(
    val screen: Screen,
    val title: LocalizableString,
    val navigationTitle: LocalizableString = title,
) {
    override fun toString(): String = "ScreenWithTitle(screen=$screen, title=$title)"

    /**
     * Combines the same two fields equals compares, keeping equal pairs at equal hashes: screen
     * hash h and title hash t give h * 31 + t.
     */
    override fun hashCode(): Int {
        var result = screen.hashCode()
        result = result * 31 + title.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScreenWithTitle) return false
        // Uses Screen equality: data screens compare by value, the other screens by identity, so
        // for those only the very same screen instance matches. navigationTitle is not compared.
        if (screen != other.screen) return false
        if (title != other.title) return false
        return true
    }
}
