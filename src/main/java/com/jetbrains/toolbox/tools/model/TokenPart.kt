/*
 * Splits a token into parts that are literal text or named templates.
 */
package com.jetbrains.toolbox.tools.model

internal sealed interface TokenPart {
  data class StringLiteral(val value: String) : TokenPart
  data class Template(val name: String) : TokenPart
}
