package com.jetbrains.toolbox.ui.input

import androidx.compose.ui.input.key.Key

/**
 * Holds, per reporting element, the key claims of the text inputs that are focused.
 */
class TextInputFocusTracker {
    private val focused = mutableMapOf<Any, (Key) -> Boolean>()

    fun setFocused(token: Any, claimsKey: ((Key) -> Boolean)?) {
        if (claimsKey == null) focused.remove(token) else focused[token] = claimsKey
    }

    fun claimsKey(key: Key): Boolean = focused.values.any { it(key) }
}
