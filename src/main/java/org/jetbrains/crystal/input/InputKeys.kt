package org.jetbrains.crystal.input

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import com.jetbrains.toolbox.desktop.input.InputKey

/** The key as an [InputKey], by its AWT key code. */
fun Key.toInputKey(): InputKey = InputKey.fromNativeCode(nativeKeyCode)
