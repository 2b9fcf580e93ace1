/*
 * Wraps WindowsShell.decode as a function from String to String.
 */
package com.jetbrains.toolbox

internal object StringTransformer : Function1<String, String> {
    override fun invoke(value: String): String = WindowsShell.decode(value)
}
