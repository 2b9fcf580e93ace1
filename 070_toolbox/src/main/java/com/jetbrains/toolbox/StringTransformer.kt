/*
 * Quotes each string as a command-line argument with CommandLine.quoteArgument.
 */
package com.jetbrains.toolbox

object StringTransformer : (String) -> CharSequence {
  override operator fun invoke(thisVal: String): CharSequence = CommandLine.quoteArgument(thisVal)
}
