package com.jetbrains.toolbox.desktop.hotkeys

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.desktop.input.KeyboardModifiers

class Hotkey internal constructor(
    val modifiers: KeyboardModifiers,
    val key: InputKey,
    val aliases: List<Hotkey>
) {

    /**
     * The suppression lets this class keep overriding toString while callers get a compile error
     * for using it.
     */
    @Suppress("DEPRECATION_ERROR")
    @Deprecated(
        message = "Use Hotkey.present() instead",
        replaceWith = ReplaceWith("Hotkey.present(this, useSeparator = true)"),
        level = DeprecationLevel.ERROR,
    )
    override fun toString(): String {
        return format(this, HotkeySeparator.Plus)
    }

    /**
     * Only modifiers and key take part in equality, so hotkeys differing only in aliases are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Hotkey

        if (modifiers != other.modifiers) return false
        if (key != other.key) return false

        return true
    }

    override fun hashCode(): Int {
        var result = modifiers.hashCode()
        result = 31 * result + key.hashCode()
        return result
    }

    companion object
}

/**
 * Convenient way to create a [Hotkey] with primary [key] and optional [aliases].
 *
 * @see [Hotkey].
 */
fun Hotkey(
    key: InputKey,
    aliases: List<Hotkey> = emptyList(),
): Hotkey = Hotkey(listOf(key), aliases)

/**
 * Convenient way to create a [Hotkey] with key combination and optional [aliases].
 *
 * @see [Hotkey].
 */
fun Hotkey(
    key1: InputKey,
    key2: InputKey,
    aliases: List<Hotkey> = emptyList(),
): Hotkey = Hotkey(listOf(key1, key2), aliases)

/**
 * Convenient way to create a [Hotkey] with key combination and optional [aliases].
 *
 * @see [Hotkey].
 */
fun Hotkey(
    key1: InputKey,
    key2: InputKey,
    key3: InputKey,
    aliases: List<Hotkey> = emptyList(),
): Hotkey = Hotkey(listOf(key1, key2, key3), aliases)

/**
 * Convenient way to create a [Hotkey] with key combination and optional [aliases].
 *
 * @see [Hotkey].
 */
fun Hotkey(
    key1: InputKey,
    key2: InputKey,
    key3: InputKey,
    key4: InputKey,
    aliases: List<Hotkey> = emptyList(),
): Hotkey = Hotkey(listOf(key1, key2, key3, key4), aliases)

/**
 * Creates a [Hotkey] instance from a list of [InputKey]s and optional aliases.
 *
 * The modifier keys in [keys] make up the hotkey's modifiers; exactly one non-modifier key is required
 * and becomes the main key.
 */
fun Hotkey(keys: List<InputKey>, aliases: List<Hotkey> = emptyList()): Hotkey {
    // Modifiers are detected by presence only, so key order and repeated modifiers do not matter.
    val modifiers =
        KeyboardModifiers.create(
            keys.contains(InputKey.Ctrl),
            keys.contains(InputKey.Meta),
            keys.contains(InputKey.Alt),
            keys.contains(InputKey.AltGraph),
            keys.contains(InputKey.Shift),
        )
    // Throws when there is no non-modifier key or more than one. For example, Ctrl+A+B fails, and
    // Ctrl+Shift alone also fails.
    val mainKey = keys.singleOrNull { !it.isModifier() } ?: error("Hotkey must have exactly one key. Got: ${keys.joinToString()}")

    return Hotkey(modifiers, mainKey, aliases)
}

/**
 * Resolves to Meta on macOS and to Ctrl on every other OS, giving the platform's usual shortcut
 * modifier.
 */
val InputKey.Companion.CtrlOrMeta: InputKey
    get() = if (OS.isMac) Meta else Ctrl
