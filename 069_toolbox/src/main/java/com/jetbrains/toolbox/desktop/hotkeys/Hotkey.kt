/*
 * Hotkey holds one non-modifier key, its modifier flags and a list of alternative hotkeys.
 * Equality and hashing use only the modifiers and the key, so aliases never affect whether two
 * hotkeys are equal.
 */
package com.jetbrains.toolbox.desktop.hotkeys

import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.desktop.input.KeyboardModifiers

class Hotkey internal constructor(
    val modifiers: KeyboardModifiers,
    val key: InputKey,
    val aliases: List<Hotkey>
) {

    @Suppress("DEPRECATION_ERROR")
    @Deprecated(
        message = "Use Hotkey.present() instead",
        replaceWith = ReplaceWith("Hotkey.present(this, useSeparator = true)"),
        level = DeprecationLevel.ERROR,
    )
    /**
     * Calling this from source is a compile error; it formats with the plus separator.
     */
    override fun toString(): String {
        return format(this, HotkeySeparator.Plus)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Hotkey

        if (modifiers != other.modifiers) return false
        if (key != other.key) return false

        return true
    }

    /**
     * Combines only the fields that equals compares, so equal hotkeys share a hash.
     */
    override fun hashCode(): Int {
        var result = modifiers.hashCode()
        result = 31 * result + key.hashCode()
        return result
    }

    companion object
}
