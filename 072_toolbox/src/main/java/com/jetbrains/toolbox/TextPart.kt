/*
 * Wraps a text segment, compared lexically and ranked below non-text segments.
 */
package com.jetbrains.toolbox

class TextPart(private val value: String) : SettingValue() {
    override fun compareTo(other: SettingValue) = if (other is TextPart) value.compareTo(other.value) else -1

    override fun toString() = value
}
