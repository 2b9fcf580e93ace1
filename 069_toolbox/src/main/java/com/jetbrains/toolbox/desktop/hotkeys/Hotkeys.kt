/*
 * Factory functions build a Hotkey from a flat list of keys: modifier keys become flags, and the
 * single remaining key becomes the main key.
 */
@file:JvmName("HotkeyKt")

package com.jetbrains.toolbox.desktop.hotkeys

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.desktop.input.KeyboardModifiers

internal fun Hotkey(key: InputKey, aliases: List<Hotkey> = emptyList()) = Hotkey(listOf(key), aliases)

internal fun Hotkey(key1: InputKey, key2: InputKey, aliases: List<Hotkey> = emptyList()) = Hotkey(listOf(key1, key2), aliases)

internal fun Hotkey(key1: InputKey, key2: InputKey, key3: InputKey, aliases: List<Hotkey> = emptyList()) = Hotkey(listOf(key1, key2, key3), aliases)

/**
 * Each modifier flag is set by membership, so a repeated modifier is harmless. Exactly one
 * non-modifier key is required: [ctrl, shift, K] gives ctrl+shift with key K, while [ctrl] or [K,
 * L] throw IllegalStateException.
 */
internal fun Hotkey(keys: List<InputKey>, aliases: List<Hotkey> = emptyList()): Hotkey {
    val modifiers = KeyboardModifiers.create(
        ctrl = keys.contains(InputKey.ctrl),
        meta = keys.contains(InputKey.meta),
        alt = keys.contains(InputKey.alt),
        altGraph = keys.contains(InputKey.altGraph),
        shift = keys.contains(InputKey.shift)
    )
    return Hotkey(
        modifiers,
        key = keys.singleOrNull { !it.isModifier } ?: error("Hotkey must have exactly one key. Got: ${keys.joinToString()}"),
        aliases
    )
}

/**
 * Resolves to meta on macOS and to ctrl elsewhere.
 */
internal val InputKey.Companion.CtrlOrMeta get() = if (OS.isMac) meta else ctrl
