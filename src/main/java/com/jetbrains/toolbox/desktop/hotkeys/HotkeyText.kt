package com.jetbrains.toolbox.desktop.hotkeys

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.desktop.input.KeyboardModifiers
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.gettext.Gettext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.awt.event.KeyEvent

/**
 * The names a hotkey is written with when it is stored (settings) or parsed back: fixed English
 * names, the same on every platform and in every language ("Ctrl+Shift+A").
 */
private val plainNames: Map<InputKey, String> = mapOf(
  InputKey.Ctrl to "Ctrl",
  InputKey.Meta to "Win",
  InputKey.Alt to "Alt",
  InputKey.AltGraph to "AltGr",
  InputKey.Shift to "Shift",
  InputKey.Escape to "Escape",
  InputKey.Enter to "Enter",
  InputKey.Tab to "Tab",
  InputKey.Space to "Space",
  InputKey.Backspace to "Backspace",
  InputKey.Delete to "Delete",
  InputKey.CapsLock to "CapsLock",
  InputKey.Left to "Left",
  InputKey.Up to "Up",
  InputKey.Right to "Right",
  InputKey.Down to "Down",
)

/** The symbols macOS shows for its modifier and arrow keys. */
private val macSymbols: Map<InputKey, String> = mapOf(
  InputKey.Meta to "\u2318",
  InputKey.Tab to "\u21E5",
  InputKey.Shift to "\u21E7",
  InputKey.CapsLock to "\u21EA",
  InputKey.Ctrl to "\u2303",
  InputKey.Alt to "\u2325",
  InputKey.Backspace to "\u232B",
  InputKey.Escape to "\u238B",
  InputKey.Left to "\u2190",
  InputKey.Up to "\u2191",
  InputKey.Right to "\u2192",
  InputKey.Down to "\u2193",
)

/** The names shown to the user, set by [localizeHotKeyNames] for the chosen language. */
@Volatile
private var localizedNames: Map<InputKey, String> = plainNames

/** Modifiers in the order they are written: Ctrl, Meta, Alt, AltGraph, Shift. */
private fun KeyboardModifiers.keys(): List<InputKey> = buildList {
  if (isCtrlPressed()) add(InputKey.Ctrl)
  if (isMetaPressed()) add(InputKey.Meta)
  if (isAltPressed()) add(InputKey.Alt)
  if (isAltGraphPressed()) add(InputKey.AltGraph)
  if (isShiftPressed()) add(InputKey.Shift)
}

private fun plainName(key: InputKey): String = plainNames[key] ?: InputKey.getKeyText(key)

/**
 * Writes [hotkey] as its modifiers and key joined by [separator]; an absent hotkey is the empty
 * string. With [localized] the names are those of the chosen language (and platform), otherwise
 * the fixed names that [fromString] reads back.
 */
internal fun Hotkey.Companion.format(hotkey: Hotkey?, separator: HotkeySeparator = HotkeySeparator.Plus, localized: Boolean = true): String {
  if (hotkey == null) return ""
  val names = localizedNames
  return (hotkey.modifiers.keys() + hotkey.key).joinToString(separator.text) { key ->
    if (localized) names[key] ?: InputKey.getKeyText(key) else plainName(key)
  }
}

/** This hotkey as text; see [Hotkey.Companion.format]. */
internal fun Hotkey.format(separator: HotkeySeparator = HotkeySeparator.Plus, localized: Boolean = true): String =
  Hotkey.format(this, separator, localized)

/**
 * Reads a hotkey written by [format] ("Ctrl+Shift+A", or with spaces between the keys); each name
 * may be the fixed one or the one of the current language. Null for blank text, an unknown name,
 * or keys that are not one key with modifiers.
 */
fun Hotkey.Companion.fromString(text: String): Hotkey? {
  val names = text.trim().split('+', ' ').filter { it.isNotEmpty() }
  if (names.isEmpty()) return null
  val localized = localizedNames
  val keys = names.map { name ->
    plainNames.entries.firstOrNull { it.value.equals(name, ignoreCase = true) }?.key
      ?: localized.entries.firstOrNull { it.value.equals(name, ignoreCase = true) }?.key
      ?: keyByText(name)
      ?: return null
  }
  return try {
    Hotkey(keys)
  } catch (_: IllegalStateException) {
    null
  }
}

/** The key whose platform text is [name]: letters, digits, function keys and the other named keys. */
private fun keyByText(name: String): InputKey? {
  if (name.length == 1 && name[0].isLetterOrDigit()) {
    return InputKey.fromNativeCode(name[0].uppercaseChar().code)
  }
  for (code in (KeyEvent.VK_BACK_SPACE..KeyEvent.VK_QUOTE) + (KeyEvent.VK_F13..KeyEvent.VK_F24)) {
    val key = InputKey.fromNativeCode(code)
    if (InputKey.getKeyText(key).equals(name, ignoreCase = true)) return key
  }
  return null
}

/**
 * Keeps the shown names of the hotkeys in the language this flow holds: on each change of language
 * the names are translated anew (on macOS the modifier and arrow keys show as their symbols).
 */
fun StateFlow<UILanguage>.localizeHotKeyNames(coroutineScope: CoroutineScope, os: Os) {
  coroutineScope.launch {
    collect { language ->
      val i18n = Gettext.forLocale(language.locale)
      localizedNames = plainNames.mapValues { (key, name) ->
        if (os.isMac) macSymbols[key] ?: i18n.tr(name) else i18n.tr(name)
      }
    }
  }
}
