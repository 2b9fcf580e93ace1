package com.jetbrains.toolbox.desktop.input

/**
 * Key modifiers applied to the current input event (i.e. alt/ctrl/cmd/shift/etc).
 *
 * Lock keys like CapsLock, ScrollLock or NumLock show that corresponding state is on, if present.
 *
 * All the modifier flags are stored compactly within a single [Int]
 * as individual bits. See implementation details.
 * To access the information about specific modifier use properties like [isCtrlPressed]
 *
 */
@JvmInline
public value class KeyboardModifiers private constructor(
  /**
   * The internal, bit-packed integer value representing the modifier keys.
   * Each bit corresponds to a specific modifier key.
   * This is used internally and should not be accessed directly.
   */
  private val packedValue: Int,
) {
  /**
   * True only when no bit is set, as for create() with every flag left false. Lock states count
   * too, so NumLock on alone is not empty.
   */
  public val isEmpty: Boolean
    get() = packedValue == 0

  /**
   * Whether the Control key is down.
   */
  public val isCtrlPressed: Boolean
    get() = (packedValue and 1) != 0

  /**
   * Whether the Command key (macOS) is down.
   */
  public val isMetaPressed: Boolean
    get() = (packedValue and 2) != 0

  /**
   * Whether the Option key (macOS) or Alt key (Linux & Windows) is down.
   */
  public val isAltPressed: Boolean
    get() = (packedValue and 4) != 0

  /**
   * Whether the AltGraph key is down.
   */
  public val isAltGraphPressed: Boolean
    get() = (packedValue and 8) != 0

  /**
   * Whether the Shift key is down.
   */
  public val isShiftPressed: Boolean
    get() = (packedValue and 0x10) != 0

  /**
   * Whether the function key is pressed.
   * For example, on some Mac laptop models with Fn keys.
   */
  public val isFunctionPressed: Boolean
    get() = (packedValue and 0x20) != 0

  /**
   * Whether the CapsLock key is pressed.
   */
  public val isCapsLockOn: Boolean
    get() = (packedValue and 0x40) != 0

  /**
   * Whether the ScrollLock key is pressed.
   */
  public val isScrollLockOn: Boolean
    get() = (packedValue and 0x80) != 0

  /**
   * Whether the NumLock key is pressed.
   */
  public val isNumLockOn: Boolean
    get() = (packedValue and 0x100) != 0

  /**
   * Returns a list of named Keys of the key modifiers (i.e. only pressed ones.):
   *
   * Example of usage:
   * ```
   * val keysText = keyboardModifiers.getKeysText()
   * val shortcutText = keysText.joinToString("+")
   * ```
   */
  public fun getKeysText(): List<String> = buildList {
    // Entries always come in this fixed order, Ctrl, Meta, Alt, AltGraph, Shift, Fn, then the lock
    // states, so joined shortcut text stays stable whatever order flags were given.
    if (isCtrlPressed) add(InputKey.getKeyText(InputKey.ctrl))
    if (isMetaPressed) add(InputKey.getKeyText(InputKey.meta))
    if (isAltPressed) add(InputKey.getKeyText(InputKey.alt))
    if (isAltGraphPressed) add(InputKey.getKeyText(InputKey.altGraph))
    if (isShiftPressed) add(InputKey.getKeyText(InputKey.shift))
    if (isFunctionPressed) add("Fn")
    // Lock states, not really hotkeys
    if (isCapsLockOn) add(InputKey.getKeyText(InputKey.capsLock))
    if (isScrollLockOn) add(InputKey.getKeyText(InputKey.scrollLock))
    if (isNumLockOn) add(InputKey.getKeyText(InputKey.numLock))
  }

  /**
   * Bit layout shared by create() and the getters: Ctrl 1, Meta 2, Alt 4, AltGraph 8, Shift 0x10,
   * Fn 0x20, CapsLock 0x40, ScrollLock 0x80, NumLock 0x100. For example, Ctrl with Shift packs to
   * 0x11 (17). Changing a bit in create() must be matched in its getter.
   */
  public companion object {
    /**
     * Holds packed value 0, the same value create() returns with all defaults.
     */
    private val Empty: KeyboardModifiers = KeyboardModifiers(0)

    /**
     * Creates a [KeyboardModifiers] instance from a given set of boolean flags,
     * each representing a modifier key.
     *
     * By default, all modifier keys are considered unpressed/off.
     *
     * @return A new [KeyboardModifiers] instance representing the specified modifier keys.
     */
    public fun create(
      isCtrlPressed: Boolean = false,
      isMetaPressed: Boolean = false,
      isAltPressed: Boolean = false,
      isAltGraphPressed: Boolean = false,
      isShiftPressed: Boolean = false,
      isFunctionPressed: Boolean = false,
      isCapsLockOn: Boolean = false,
      isScrollLockOn: Boolean = false,
      isNumLockOn: Boolean = false,
    ): KeyboardModifiers = KeyboardModifiers(
      (if (isCtrlPressed) 1 else 0)
        or (if (isMetaPressed) 2 else 0)
        or (if (isAltPressed) 4 else 0)
        or (if (isAltGraphPressed) 8 else 0)
        or (if (isShiftPressed) 0x10 else 0)
        or (if (isFunctionPressed) 0x20 else 0)
        or (if (isCapsLockOn) 0x40 else 0)
        or (if (isScrollLockOn) 0x80 else 0)
        or (if (isNumLockOn) 0x100 else 0)
    )
  }
}
