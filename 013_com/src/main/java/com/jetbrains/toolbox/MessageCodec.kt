/*
 * Routes bytes, strings and streams through the shared factory's Za overloads to get nodes, and
 * writes Zga nodes to text with writers from factory.Za() or factory.Zc().
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.ZgR
import com.Zc.Za.Zc.Zl.Zga
import java.io.InputStream

object MessageCodec {
  fun fromBytes(buffer: ByteArray): ZgR = factory.Za(buffer)

  /**
   * String and stream input yield a Zga via asObjectOrEmpty, while byte input returns the ZgR as
   * is.
   */
  fun fromString(json: String): Zga = factory.Za(json).asObjectOrEmpty()

  fun fromStream(input: InputStream): Zga = factory.Za(input).asObjectOrEmpty()

  fun toText(node: Zga,): String {
    val writer = factory.Za()
    return writer.Za(node)
  }

  fun toCompactText(node: Zga): String {
    val writer = factory.Zc()
    return writer.Za(node)
  }
}
