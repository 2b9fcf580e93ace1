/*
 * Packs keyboard modifier and lock-key states into one Int bitmask. The create function ORs one
 * distinct bit for each true flag, and each getter masks its own bit back out. The encode function
 * hands the raw Int on unchanged, and getKeysText turns the set bits into display names in a fixed
 * order. The constructor is private, so every value comes from create or Empty.
 */
package com.jetbrains.toolbox.desktop.input

import kotlin.jvm.JvmInline

@JvmInline
value class KeyboardModifiers private constructor(private val packedValue: Int) {
  companion object {
    /**
     * Each flag is a distinct power of two, so ORing them never collides and each state reads back
     * on its own; all nine together give 511.
     */
    private const val CT = 1
    private const val META = 2
    private const val ALT = 4
    private const val ALT_GRAPH = 8
    private const val SHIFT = 16
    private const val FUNCTION = 32
    private const val CAPS_LOCK_ON = 64
    private const val SCROLL_LOCK_ON = 128
    private const val NUM_LOCK_ON = 256

    val Empty = KeyboardModifiers(0)

    fun create(
      isCtrlPressed: Boolean = false,
      isMetaPressed: Boolean = false,
      isAltPressed: Boolean = false,
      isAltGraphPressed: Boolean = false,
      isShiftPressed: Boolean = false,
      isFunctionPressed: Boolean = false,
      isCapsLockOn: Boolean = false,
      isScrollLockOn: Boolean = false,
      isNumLockOn: Boolean = false,
    ): KeyboardModifiers {
      // Example: Ctrl and Shift pressed gives 1 or 16 = 17, while no flags set gives 0, equal to
      // Empty.
      return KeyboardModifiers(
        packedValue = (if (isCtrlPressed) CT else 0) or
                (if (isMetaPressed) META else 0) or
                (if (isAltPressed) ALT else 0) or
                (if (isAltGraphPressed) ALT_GRAPH else 0) or
                (if (isShiftPressed) SHIFT else 0) or
                (if (isFunctionPressed) FUNCTION else 0) or
                (if (isCapsLockOn) CAPS_LOCK_ON else 0) or
                (if (isScrollLockOn) SCROLL_LOCK_ON else 0) or
                (if (isNumLockOn) NUM_LOCK_ON else 0),
      )
    }
  }

  /**
   * The packed flags as one Int, as the native global hotkey handler takes them.
   */
  fun encode(): Int = packedValue

  fun isEmpty(): Boolean {
    return packedValue == 0
  }

  fun isCtrlPressed(): Boolean {
    // The infix and binds tighter than !=, so this reads (packedValue and CT) != 0; for 17 that is
    // 1, so the result is true.
    return packedValue and CT != 0
  }

  fun isMetaPressed(): Boolean {
    return packedValue and META != 0
  }

  fun isAltPressed(): Boolean {
    return packedValue and ALT != 0
  }

  fun isAltGraphPressed(): Boolean {
    return packedValue and ALT_GRAPH != 0
  }

  fun isShiftPressed(): Boolean {
    return packedValue and SHIFT != 0
  }

  fun isFunctionPressed(): Boolean {
    return packedValue and FUNCTION != 0
  }

  fun isCapsLockOn(): Boolean {
    return packedValue and CAPS_LOCK_ON != 0
  }

  fun isScrollLockOn(): Boolean {
    return packedValue and SCROLL_LOCK_ON != 0
  }

  fun isNumLockOn(): Boolean {
    return packedValue and NUM_LOCK_ON != 0
  }

  /**
   * Names follow the bit order above, not the order in which keys were pressed; Fn is a fixed
   * literal, while the others come from InputKey.
   */
  fun getKeysText(): List<String> {
    return buildList {
      if (isCtrlPressed()) {
        add(InputKey.getKeyText(InputKey.Ctrl))
      }
      if (isMetaPressed()) {
        add(InputKey.getKeyText(InputKey.Meta))
      }
      if (isAltPressed()) {
        add(InputKey.getKeyText(InputKey.Alt))
      }
      if (isAltGraphPressed()) {
        add(InputKey.getKeyText(InputKey.AltGraph))
      }
      if (isShiftPressed()) {
        add(InputKey.getKeyText(InputKey.Shift))
      }
      if (isFunctionPressed()) {
        add("Fn")
      }
      if (isCapsLockOn()) {
        add(InputKey.getKeyText(InputKey.CapsLock))
      }
      if (isScrollLockOn()) {
        add(InputKey.getKeyText(InputKey.ScrollLock))
      }
      if (isNumLockOn()) {
        add(InputKey.getKeyText(InputKey.NumLock))
      }
    }
  }
}
