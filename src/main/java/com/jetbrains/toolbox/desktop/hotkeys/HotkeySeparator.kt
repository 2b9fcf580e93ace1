/*
 * Text placed between keys when a hotkey is formatted.
 */
package com.jetbrains.toolbox.desktop.hotkeys

internal enum class HotkeySeparator(val text: String) {
    Plus("+"), Space(" "), None("")
}
