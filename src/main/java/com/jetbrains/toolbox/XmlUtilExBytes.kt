/*
 * Turns a string into its UTF-8 bytes and exposes them as a sequence of Byte.
 */
package com.jetbrains.toolbox

object XmlUtilExBytes : (String) -> Sequence<Byte> {

  override fun invoke(s: String): Sequence<Byte> {
    val bytes = s.toByteArray(Charsets.UTF_8)

    return bytes.asSequence()
  }

}
