/*
 * Names the two ways a Linux terminal can be handed a command.
 */
package com.jetbrains.toolbox.interop.terminal

enum class LinuxTerminalCommandMode {
    ARGUMENT_VECTOR,
    SINGLE_EXECUTABLE,
}
