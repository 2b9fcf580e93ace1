/*
 * Translates the desktop input model into X11 values: keyboard modifier state becomes an X11
 * modifier bit mask, and each listed key becomes its X11 KeySym code. Keys outside the list are
 * logged and mapped to 0.
 */
@file:JvmName("InputKt")

package com.jetbrains.toolbox.linux

import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.desktop.input.KeyboardModifiers
import org.tinylog.kotlin.Logger

/**
 * Builds the mask by OR-ing one bit per pressed modifier, so combinations add up: Ctrl plus Shift
 * gives 4 or 1 = 5, and no pressed modifier gives 0.
 */
fun KeyboardModifiers.toX11Modifiers(): Int {
  var modifiers = 0

  if (isCtrlPressed()) {
    modifiers = modifiers or 4 // ControlMask
  }

  if (isAltPressed()) {
    modifiers = modifiers or 8 // Mod1Mask
  }

  if (isShiftPressed()) {
    modifiers = modifiers or 1 // ShiftMask
  }

  if (isMetaPressed()) {
    modifiers = modifiers or 0x40 // Mod4Mask
  }

  return modifiers
}

// Values are X11 KeySym codes
fun InputKey.toX11KeySym(): Int {
  return when (this) {
    // Letters map to the uppercase ASCII codes 65 to 90, so A is 65 and Z is 90.
    InputKey.A -> 65
    InputKey.B -> 66
    InputKey.C -> 67
    InputKey.D -> 68
    InputKey.E -> 69
    InputKey.F -> 70
    InputKey.G -> 71
    InputKey.H -> 72
    InputKey.I -> 73
    InputKey.J -> 74
    InputKey.K -> 75
    InputKey.L -> 76
    InputKey.M -> 77
    InputKey.N -> 78
    InputKey.O -> 79
    InputKey.P -> 80
    InputKey.Q -> 81
    InputKey.R -> 82
    InputKey.S -> 83
    InputKey.T -> 84
    InputKey.U -> 85
    InputKey.V -> 86
    InputKey.W -> 87
    InputKey.X -> 88
    InputKey.Y -> 89
    InputKey.Z -> 90

    // Digits use their ASCII codes, so Zero is 48 and Nine is 57.
    InputKey.Zero -> 48
    InputKey.One -> 49
    InputKey.Two -> 50
    InputKey.Three -> 51
    InputKey.Four -> 52
    InputKey.Five -> 53
    InputKey.Six -> 54
    InputKey.Seven -> 55
    InputKey.Eight -> 56
    InputKey.Nine -> 57

    // Function keys are consecutive: Fn maps to 65469 + n, so F1 is 65470 and F20 is 65489.
    InputKey.F1 -> 65470
    InputKey.F2 -> 65471
    InputKey.F3 -> 65472
    InputKey.F4 -> 65473
    InputKey.F5 -> 65474
    InputKey.F6 -> 65475
    InputKey.F7 -> 65476
    InputKey.F8 -> 65477
    InputKey.F9 -> 65478
    InputKey.F10 -> 65479
    InputKey.F11 -> 65480
    InputKey.F12 -> 65481
    InputKey.F13 -> 65482
    InputKey.F14 -> 65483
    InputKey.F15 -> 65484
    InputKey.F16 -> 65485
    InputKey.F17 -> 65486
    InputKey.F18 -> 65487
    InputKey.F19 -> 65488
    InputKey.F20 -> 65489

    InputKey.Space -> 32
    InputKey.Escape -> 65307
    InputKey.Enter -> 65293
    InputKey.Tab -> 65289
    InputKey.Backspace -> 65288
    InputKey.Delete -> 65535

    // The arrow keys are consecutive codes in the order Left, Up, Right, Down, from 65361 to
    // 65364.
    InputKey.Left -> 65361
    InputKey.Up -> 65362
    InputKey.Right -> 65363
    InputKey.Down -> 65364
    InputKey.Home -> 65360
    InputKey.End -> 65367
    InputKey.PageUp -> 65365
    InputKey.PageDown -> 65366

    InputKey.Insert -> 65379

    // Punctuation and symbol keys use their ASCII character codes, for example Comma is 44 and
    // Slash is 47.
    InputKey.Comma -> 44
    InputKey.Period -> 46
    InputKey.Equals -> 61
    InputKey.Minus -> 45
    InputKey.Plus -> 43
    InputKey.Slash -> 47
    InputKey.Backslash -> 92

    InputKey.Semicolon -> 59
    InputKey.Quote -> 39

    InputKey.Backtick -> 96

    InputKey.OpenBracket -> 91
    InputKey.CloseBracket -> 93

    InputKey.At -> 64
    InputKey.Underscore -> 95
    InputKey.Dollar -> 36
    InputKey.Star -> 42
    InputKey.ExclamationMark -> 33
    InputKey.Ampersand -> 38
    InputKey.LeftParenthesis -> 40
    InputKey.RightParenthesis -> 41
    InputKey.Less -> 60
    InputKey.Greater -> 62
    InputKey.Colon -> 58
    InputKey.Quotedbl -> 34
    InputKey.NumberSign -> 35
    InputKey.Caret -> 94
    InputKey.OpenBrace -> 123
    InputKey.CloseBrace -> 125

    else -> {
      // Any key without a branch above ends here, so the caller gets 0 instead of an exception.
      Logger.error("Unknown X11 KeySym for InputKey: ${InputKey.getKeyText(this)}")
      0
    }
  }
}
