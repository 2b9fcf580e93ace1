/*
 * Splits text into tokens, each a list of parts, handling backslash escapes, double quotes that
 * keep whitespace, and '$', which starts a new part. Parser state lives across feed calls, and
 * results pile up in tokens.
 */
package com.jetbrains.toolbox.tools.model

internal class Tokenizer {
  var tokens: MutableList<List<TokenPart>> = mutableListOf()
  private var tokenParts: MutableList<TokenPart> = mutableListOf()
  private var tokenPartBuilder = StringBuilder()
  private var escaped = false
  private var quoted = false

  /**
   * The final flush closes the last token of each call.
   */
  fun feed(s: String) {
    s.forEach { feed(it) }
    flushToken()
  }

  private fun feed(c: Char) {
    if (escaped) {
      tokenPartBuilder.append(c)
      escaped = false
      return
    }

    if (c == '\\') {
      escaped = true
    } else if (c == '\"') {
      flushTokenPart()
      // Quotes only change how whitespace is handled, so a"b c" yields one token with parts a and
      // b c.
      quoted = !quoted
    } else if (c == '$') {
      flushTokenPart()
      tokenPartBuilder.append(c)
    } else if (!quoted && c.isWhitespace()) {
      flushToken()
    } else {
      tokenPartBuilder.append(c)
    }
  }

  private fun flushTokenPart() {
    val tokenPart = tokenPartBuilder.toString()

    // Empty parts are dropped, so "" adds nothing.
    if (tokenPart.isNotEmpty()) {
      tokenParts.add(TokenPart(tokenPart))
    }

    tokenPartBuilder = StringBuilder()
  }

  private fun flushToken() {
    flushTokenPart()

    if (tokenParts.isNotEmpty()) {
      tokens.add(tokenParts.toList())
    }

    tokenParts = mutableListOf()
  }
}
