/*
 * Converts keyboard input into the integer forms used for macOS key events. toMacModifiers folds
 * the pressed modifier flags into a bitmask, and toMacVirtualKeyCode maps each InputKey to a
 * virtual key code. The two functions are independent of each other. Shift state appears only in
 * the modifier mask, because shifted symbols resolve to the code of their base key.
 */
package com.jetbrains.toolbox.macos

import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.desktop.input.KeyboardModifiers
import org.tinylog.kotlin.Logger

/**
 * Starts from 0 and ORs in one distinct bit for each pressed modifier, so the flags combine
 * regardless of order; for example, Ctrl plus Shift gives 0x1000 or 0x0200, which is 0x1200, and
 * no modifiers gives 0.
 */
fun KeyboardModifiers.toMacModifiers(): Int =
    0
        .let { if (isCtrlPressed) it or 0x1000 else it }
        .let { if (isAltPressed) it or 0x0800 else it }
        .let { if (isShiftPressed) it or 0x0200 else it }
        .let { if (isMetaPressed) it or 0x0100 else it }

/**
 * Maps the key to its macOS virtual key code, falling back to 0 for unknown keys
 */
internal fun InputKey.toMacVirtualKeyCode(): Int = when (this) {
    InputKey.a -> 0
    InputKey.b -> 11
    InputKey.c -> 8
    InputKey.d -> 2
    InputKey.e -> 14
    InputKey.f -> 3
    InputKey.g -> 5
    InputKey.h -> 4
    InputKey.i -> 34
    InputKey.j -> 38
    InputKey.k -> 40
    InputKey.l -> 37
    InputKey.m -> 46
    InputKey.n -> 45
    InputKey.o -> 31
    InputKey.p -> 35
    InputKey.q -> 12
    InputKey.r -> 15
    InputKey.s -> 1
    InputKey.t -> 17
    InputKey.u -> 32
    InputKey.v -> 9
    InputKey.w -> 13
    InputKey.x -> 7
    InputKey.y -> 16
    InputKey.z -> 6
    // Digit codes do not rise in numeric order; for example, five is 23 while six is 22, so they
    // cannot be computed from an offset.
    InputKey.zero -> 29
    InputKey.one -> 18
    InputKey.two -> 19
    InputKey.three -> 20
    InputKey.four -> 21
    InputKey.five -> 23
    InputKey.six -> 22
    InputKey.seven -> 26
    InputKey.eight -> 28
    InputKey.nine -> 25
    InputKey.f1 -> 0x7A
    InputKey.f2 -> 0x78
    InputKey.f3 -> 0x63
    InputKey.f4 -> 0x76
    InputKey.f5 -> 0x60
    InputKey.f6 -> 0x61
    InputKey.f7 -> 0x62
    InputKey.f8 -> 0x64
    InputKey.f9 -> 0x65
    InputKey.f10 -> 0x6D
    InputKey.f11 -> 0x67
    InputKey.f12 -> 0x6F
    InputKey.f13 -> 0x69
    InputKey.f14 -> 0x6B
    InputKey.f15 -> 0x71
    InputKey.f16 -> 0x6A
    InputKey.f17 -> 0x40
    InputKey.f18 -> 0x4F
    InputKey.f19 -> 0x50
    InputKey.f20 -> 0x5A
    InputKey.space -> 49
    InputKey.escape -> 53
    InputKey.enter -> 36
    InputKey.tab -> 48
    InputKey.backspace -> 51
    InputKey.delete -> 117
    InputKey.left -> 123
    InputKey.up -> 126
    InputKey.right -> 124
    InputKey.down -> 125
    InputKey.home -> 115
    InputKey.end -> 119
    InputKey.pageUp -> 116
    InputKey.pageDown -> 121
    InputKey.insert -> 114
    InputKey.comma -> 43
    InputKey.period -> 47
    InputKey.equals -> 24
    InputKey.minus -> 27
    InputKey.plus -> 24 // Uses same as equals
    InputKey.slash -> 44
    InputKey.backslash -> 42
    InputKey.semicolon -> 41
    InputKey.quote -> 39
    InputKey.backtick -> 50
    InputKey.openBracket -> 33
    InputKey.closeBracket -> 30
    // Symbols reuse the code of the key they share; for example, at gives 19 like two, and less
    // gives 43 like comma. The returned code alone does not record Shift.
    InputKey.at -> 19
    InputKey.underscore -> 27
    InputKey.dollar -> 21
    InputKey.star -> 28
    InputKey.exclamationMark -> 18
    InputKey.ampersand -> 26
    InputKey.leftParenthesis -> 25
    InputKey.rightParenthesis -> 29
    InputKey.less -> 43
    InputKey.greater -> 47
    InputKey.colon -> 41
    InputKey.quotedbl -> 39
    InputKey.numberSign -> 20
    InputKey.caret -> 22
    InputKey.openBrace -> 33
    InputKey.closeBrace -> 30
    else -> {
        // getKeyText supplies a readable key name for the log, and the function then returns 0
        // instead of throwing.
        Logger.error("Unknown Mac virtual key code for InputKey: ${InputKey.getKeyText(this)}")
        0
    }
}
