package com.jetbrains.toolbox.desktop.hotkeys

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.desktop.input.KeyboardModifiers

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
    val mainKey = keys.singleOrNull { !it.isModifier } ?: error("Hotkey must have exactly one key. Got: ${keys.joinToString()}")

    return Hotkey(modifiers, mainKey, aliases)
}

/**
 * Resolves to Meta on macOS and to Ctrl on every other OS, giving the platform's usual shortcut
 * modifier.
 */
val InputKey.Companion.CtrlOrMeta: InputKey
    get() = if (OS.isMac()) Meta else Ctrl
