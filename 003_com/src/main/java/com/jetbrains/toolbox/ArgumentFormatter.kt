/*
 * Exposes WindowsSystemHelper.quoteArgument as a (String) -> String function value.
 */
package com.jetbrains.toolbox

object ArgumentFormatter : (String) -> String {
    override fun invoke(argument: String): String = WindowsSystemHelper.quoteArgument(argument)
}
