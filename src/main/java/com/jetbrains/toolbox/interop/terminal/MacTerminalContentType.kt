/*
 * Lists the content types whose handlers are searched to find terminals, each paired with a type
 * identifier and a script file suffix.
 */
package com.jetbrains.toolbox.interop.terminal

internal enum class MacTerminalContentType(
    val identifier: String,
    val scriptSuffix: String,
) {
    SHELL_SCRIPT(
        identifier = "com.apple.terminal.shell-script",
        scriptSuffix = ".command",
    ),
    UNIX_EXECUTABLE(
        identifier = "public.unix-executable",
        scriptSuffix = "",
    ),
}
