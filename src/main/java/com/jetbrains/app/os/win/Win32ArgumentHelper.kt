package com.jetbrains.app.os.win

import com.jetbrains.toolbox.interop.Win32Integration

/**
 * Quotes arguments for a Windows command line; the rules (CommandLineToArgvW) live in [Win32Integration].
 */
object Win32ArgumentHelper {
    fun quoteArgument(arg: String): String = Win32Integration.quoteArgument(arg)
}
