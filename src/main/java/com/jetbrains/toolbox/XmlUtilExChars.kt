/*
 * Exposes a string's UTF-16 chars as a sequence, one element per char.
 */
package com.jetbrains.toolbox

object XmlUtilExChars : (String) -> Sequence<Char> {

  override fun invoke(s: String): Sequence<Char> {
    return s.asSequence()
  }

}
