/*
 * Quotes a string as one argument by handing it to WindowsShell.quoteArgumentFor.
 */
package com.jetbrains.toolbox

private object StringEncoder : (String) -> CharSequence {

    override fun invoke(src: String): CharSequence =
        WindowsShell.quoteArgumentFor(src)
}
