package com.jetbrains.toolbox.ui.components

/**
 * What the content of [CopyToClipboard] can do: put a text on the clipboard.
 */
interface CopyToClipboardScope {
    fun copy(value: String)
}
