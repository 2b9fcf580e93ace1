package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.common.i18n.LocalizableString

class ScreenWithTitle(val screen: Screen, val title: LocalizableString) {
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
        // Uses Screen equality, which for class screens is identity, so only the very same screen
        // instance matches.
        if (screen != other.screen) return false
        if (title != other.title) return false
        return true
    }
}
