/*
 * Wraps integer key codes in a value class, so an InputKey is carried as a plain Int where it
 * isn't boxed, and two keys are equal when their codes are equal. The companion builds named keys
 * from java.awt.event.KeyEvent VK constants. Because the constructor is private, the only other
 * way to make a key is fromNativeCode, which accepts any integer without a check. getKeyText and
 * toNativePlatformCode both read the same code back: the first passes it through
 * KeyEvent.getKeyText, and the second returns it unchanged, which is also what the platform
 * conversion falls back to when no known OS matches.
 */
package com.jetbrains.toolbox.desktop.input

import java.awt.event.KeyEvent

/**
 * Type-safe wrapper for input key codes.
 */
@JvmInline
value class InputKey private constructor(val code: Int) {
    /**
     * Holds every named key; they are built when the companion is first used, and each equals any
     * InputKey made from the same code, including one from fromNativeCode.
     */
    companion object {
        // AWT KeyEvent codes - cross-platform key identifiers
        val Zero: InputKey = InputKey(KeyEvent.VK_0)
        /**
         * AWT digit codes equal the ASCII characters '0' to '9', so One wraps 49 and Nine wraps
         * 57.
         */
        val One: InputKey = InputKey(KeyEvent.VK_1)
        val Two: InputKey = InputKey(KeyEvent.VK_2)
        val Three: InputKey = InputKey(KeyEvent.VK_3)
        val Four: InputKey = InputKey(KeyEvent.VK_4)
        val Five: InputKey = InputKey(KeyEvent.VK_5)
        val Six: InputKey = InputKey(KeyEvent.VK_6)
        val Seven: InputKey = InputKey(KeyEvent.VK_7)
        val Eight: InputKey = InputKey(KeyEvent.VK_8)
        val Nine: InputKey = InputKey(KeyEvent.VK_9)

        /**
         * These five are exactly the keys isModifier accepts; the lock keys, ContextMenu and
         * Windows below are not treated as modifiers.
         */
        val Ctrl: InputKey = InputKey(KeyEvent.VK_CONTROL)
        val Meta: InputKey = InputKey(KeyEvent.VK_META)
        val Alt: InputKey = InputKey(KeyEvent.VK_ALT)
        /**
         * AltGraph counts as a modifier alongside Alt but wraps its own code, so it never equals
         * Alt.
         */
        val AltGraph: InputKey = InputKey(KeyEvent.VK_ALT_GRAPH)
        val Shift: InputKey = InputKey(KeyEvent.VK_SHIFT)

        val ContextMenu: InputKey = InputKey(KeyEvent.VK_CONTEXT_MENU)
        val CapsLock: InputKey = InputKey(KeyEvent.VK_CAPS_LOCK)
        val ScrollLock: InputKey = InputKey(KeyEvent.VK_SCROLL_LOCK)
        val NumLock: InputKey = InputKey(KeyEvent.VK_NUM_LOCK)
        val Windows: InputKey = InputKey(KeyEvent.VK_WINDOWS)

        /**
         * Space through Begin are navigation and editing keys, so isModifier returns false for
         * every one of them, e.g. Tab or Escape.
         */
        val Space: InputKey = InputKey(KeyEvent.VK_SPACE)
        val Escape: InputKey = InputKey(KeyEvent.VK_ESCAPE)
        val Enter: InputKey = InputKey(KeyEvent.VK_ENTER)
        val Tab: InputKey = InputKey(KeyEvent.VK_TAB)
        val Backspace: InputKey = InputKey(KeyEvent.VK_BACK_SPACE)
        val Delete: InputKey = InputKey(KeyEvent.VK_DELETE)
        val Pause: InputKey = InputKey(KeyEvent.VK_PAUSE)
        val Clear: InputKey = InputKey(KeyEvent.VK_CLEAR)
        val Cancel: InputKey = InputKey(KeyEvent.VK_CANCEL)
        val Help: InputKey = InputKey(KeyEvent.VK_HELP)
        val PrintScreen: InputKey = InputKey(KeyEvent.VK_PRINTSCREEN)
        val Up: InputKey = InputKey(KeyEvent.VK_UP)
        val Down: InputKey = InputKey(KeyEvent.VK_DOWN)
        val Left: InputKey = InputKey(KeyEvent.VK_LEFT)
        val Right: InputKey = InputKey(KeyEvent.VK_RIGHT)
        val Home: InputKey = InputKey(KeyEvent.VK_HOME)
        val End: InputKey = InputKey(KeyEvent.VK_END)
        val PageUp: InputKey = InputKey(KeyEvent.VK_PAGE_UP)
        val PageDown: InputKey = InputKey(KeyEvent.VK_PAGE_DOWN)
        val Insert: InputKey = InputKey(KeyEvent.VK_INSERT)
        val Begin: InputKey = InputKey(KeyEvent.VK_BEGIN)

        /**
         * AWT letter codes equal uppercase ASCII, so A wraps 65 and Z wraps 90; the code of a
         * lowercase character such as 'a' (97) matches no letter constant here.
         */
        val A: InputKey = InputKey(KeyEvent.VK_A)
        val B: InputKey = InputKey(KeyEvent.VK_B)
        val C: InputKey = InputKey(KeyEvent.VK_C)
        val D: InputKey = InputKey(KeyEvent.VK_D)
        val E: InputKey = InputKey(KeyEvent.VK_E)
        val F: InputKey = InputKey(KeyEvent.VK_F)
        val G: InputKey = InputKey(KeyEvent.VK_G)
        val H: InputKey = InputKey(KeyEvent.VK_H)
        val I: InputKey = InputKey(KeyEvent.VK_I)
        val J: InputKey = InputKey(KeyEvent.VK_J)
        val K: InputKey = InputKey(KeyEvent.VK_K)
        val L: InputKey = InputKey(KeyEvent.VK_L)
        val M: InputKey = InputKey(KeyEvent.VK_M)
        val N: InputKey = InputKey(KeyEvent.VK_N)
        val O: InputKey = InputKey(KeyEvent.VK_O)
        val P: InputKey = InputKey(KeyEvent.VK_P)
        val Q: InputKey = InputKey(KeyEvent.VK_Q)
        val R: InputKey = InputKey(KeyEvent.VK_R)
        val S: InputKey = InputKey(KeyEvent.VK_S)
        val T: InputKey = InputKey(KeyEvent.VK_T)
        val U: InputKey = InputKey(KeyEvent.VK_U)
        val V: InputKey = InputKey(KeyEvent.VK_V)
        val W: InputKey = InputKey(KeyEvent.VK_W)
        val X: InputKey = InputKey(KeyEvent.VK_X)
        val Y: InputKey = InputKey(KeyEvent.VK_Y)
        val Z: InputKey = InputKey(KeyEvent.VK_Z)

        val Comma: InputKey = InputKey(KeyEvent.VK_COMMA)
        val Period: InputKey = InputKey(KeyEvent.VK_PERIOD)
        /**
         * Equals and Plus wrap different KeyEvent codes, so a check against one never matches the
         * other.
         */
        val Equals: InputKey = InputKey(KeyEvent.VK_EQUALS)
        val Plus: InputKey = InputKey(KeyEvent.VK_PLUS)
        val Minus: InputKey = InputKey(KeyEvent.VK_MINUS)
        val Slash: InputKey = InputKey(KeyEvent.VK_SLASH)
        val Backslash: InputKey = InputKey(KeyEvent.VK_BACK_SLASH)
        val Semicolon: InputKey = InputKey(KeyEvent.VK_SEMICOLON)
        val Quote: InputKey = InputKey(KeyEvent.VK_QUOTE)
        val Backtick: InputKey = InputKey(KeyEvent.VK_BACK_QUOTE)
        val OpenBracket: InputKey = InputKey(KeyEvent.VK_OPEN_BRACKET)
        val CloseBracket: InputKey = InputKey(KeyEvent.VK_CLOSE_BRACKET)
        val OpenBrace: InputKey = InputKey(KeyEvent.VK_BRACELEFT)
        val CloseBrace: InputKey = InputKey(KeyEvent.VK_BRACERIGHT)
        /**
         * Shifted symbols such as Colon, At and Dollar have their own KeyEvent codes, separate
         * from the codes of the unshifted keys.
         */
        val Colon: InputKey = InputKey(KeyEvent.VK_COLON)
        val At: InputKey = InputKey(KeyEvent.VK_AT)
        val Underscore: InputKey = InputKey(KeyEvent.VK_UNDERSCORE)
        val Dollar: InputKey = InputKey(KeyEvent.VK_DOLLAR)
        val Star: InputKey = InputKey(KeyEvent.VK_ASTERISK)
        val ExclamationMark: InputKey = InputKey(KeyEvent.VK_EXCLAMATION_MARK)
        val Ampersand: InputKey = InputKey(KeyEvent.VK_AMPERSAND)
        val Less: InputKey = InputKey(KeyEvent.VK_LESS)
        val Greater: InputKey = InputKey(KeyEvent.VK_GREATER)
        val Caret: InputKey = InputKey(KeyEvent.VK_CIRCUMFLEX)
        val Quotedbl: InputKey = InputKey(KeyEvent.VK_QUOTEDBL)
        val NumberSign: InputKey = InputKey(KeyEvent.VK_NUMBER_SIGN)
        val LeftParenthesis: InputKey = InputKey(KeyEvent.VK_LEFT_PARENTHESIS)
        val RightParenthesis: InputKey = InputKey(KeyEvent.VK_RIGHT_PARENTHESIS)
        val InvertedExclamationMark: InputKey = InputKey(KeyEvent.VK_INVERTED_EXCLAMATION_MARK)
        val EuroSign: InputKey = InputKey(KeyEvent.VK_EURO_SIGN)

        /**
         * F1 to F12 wrap consecutive codes, but F13 to F24 start a separate AWT range, so past F12
         * a function key's code can't be computed as F1's code plus an offset.
         */
        val F1: InputKey = InputKey(KeyEvent.VK_F1)
        val F2: InputKey = InputKey(KeyEvent.VK_F2)
        val F3: InputKey = InputKey(KeyEvent.VK_F3)
        val F4: InputKey = InputKey(KeyEvent.VK_F4)
        val F5: InputKey = InputKey(KeyEvent.VK_F5)
        val F6: InputKey = InputKey(KeyEvent.VK_F6)
        val F7: InputKey = InputKey(KeyEvent.VK_F7)
        val F8: InputKey = InputKey(KeyEvent.VK_F8)
        val F9: InputKey = InputKey(KeyEvent.VK_F9)
        val F10: InputKey = InputKey(KeyEvent.VK_F10)
        val F11: InputKey = InputKey(KeyEvent.VK_F11)
        val F12: InputKey = InputKey(KeyEvent.VK_F12)
        val F13: InputKey = InputKey(KeyEvent.VK_F13)
        val F14: InputKey = InputKey(KeyEvent.VK_F14)
        val F15: InputKey = InputKey(KeyEvent.VK_F15)
        val F16: InputKey = InputKey(KeyEvent.VK_F16)
        val F17: InputKey = InputKey(KeyEvent.VK_F17)
        val F18: InputKey = InputKey(KeyEvent.VK_F18)
        val F19: InputKey = InputKey(KeyEvent.VK_F19)
        val F20: InputKey = InputKey(KeyEvent.VK_F20)
        val F21: InputKey = InputKey(KeyEvent.VK_F21)
        val F22: InputKey = InputKey(KeyEvent.VK_F22)
        val F23: InputKey = InputKey(KeyEvent.VK_F23)
        val F24: InputKey = InputKey(KeyEvent.VK_F24)

        /**
         * These wrap codes for dedicated keys, not for shortcuts, so Copy is not the same as Ctrl
         * with C.
         */
        val Cut: InputKey = InputKey(KeyEvent.VK_CUT)
        val Copy: InputKey = InputKey(KeyEvent.VK_COPY)
        val Paste: InputKey = InputKey(KeyEvent.VK_PASTE)
        val Undo: InputKey = InputKey(KeyEvent.VK_UNDO)
        val Again: InputKey = InputKey(KeyEvent.VK_AGAIN)
        val Find: InputKey = InputKey(KeyEvent.VK_FIND)
        val Stop: InputKey = InputKey(KeyEvent.VK_STOP)
        val Compose: InputKey = InputKey(KeyEvent.VK_COMPOSE)
        val Props: InputKey = InputKey(KeyEvent.VK_PROPS)

        val InputMethodOnOff: InputKey = InputKey(KeyEvent.VK_INPUT_METHOD_ON_OFF)
        /**
         * Unknown wraps a fixed code that is not one of the KeyEvent constants used above; since
         * equality is by code, fromNativeCode(0xFFFF) equals Unknown.
         */
        val Unknown: InputKey = InputKey(0xFFFF)

        /**
         * Returns a localized, human-readable name for the key,
         * such as "F1", "A", "HOME"
         */
        fun getKeyText(key: InputKey): String = KeyEvent.getKeyText(key.code)

        /**
         * Create InputKey from number (0-9), or null for any other number.
         */
        fun fromNumber(number: Int): InputKey? {
            // The range check runs first, so fromNumber(10) or fromNumber(-1) returns null without
            // reaching the when.
            if (number !in 0..9) return null
            // Each digit maps to its named constant, e.g. 7 gives Seven, whose code is 55.
            return when (number) {
                0 -> Zero
                1 -> One
                2 -> Two
                3 -> Three
                4 -> Four
                5 -> Five
                6 -> Six
                7 -> Seven
                8 -> Eight
                9 -> Nine
                else -> throw IllegalArgumentException("Number must be in [0, 9]")
            }
        }

        /**
         * Create InputKey from a raw key code.
         */
        fun fromNativeCode(code: Int): InputKey = InputKey(code)
    }

    /**
     * Checks if this key is a modifier key.
     */
    fun isModifier(): Boolean =
        this == Ctrl || this == Alt || this == AltGraph ||
                this == Meta || this == Shift

    /**
     * Returns the raw key code represented by this InputKey.
     */
    fun toNativePlatformCode(): Int {
        // No translation happens here: a named key yields its AWT KeyEvent code, and a key from
        // fromNativeCode yields the integer it was given.
        return code
    }
}
