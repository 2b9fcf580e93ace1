/*
 * Decodes a signed, XZ-compressed feed by passing the stream to SignatureManager.consumeAndVerify,
 * whose block decompresses the given stream and parses it as JSON.
 */
package com.jetbrains.toolbox.feed

import java.io.InputStream
import org.tukaani.xz.XZInputStream
import org.tinylog.kotlin.Logger

class RawFeedV1Decoder(
  private val signatureManager: SignatureManager = SignatureManager(),
  private val feedParser: JsonFeedParser = JsonFeedParser.default,
) {

  fun decode(feedXzSignedInputStream: InputStream): FeedV1Json {
    return signatureManager.consumeAndVerify(feedXzSignedInputStream) { feedXzInputStream ->
      try {
        XZInputStream(feedXzInputStream).use { feedInputStream -> feedParser.parse(feedInputStream) }
      } catch (t: Throwable) {
        Logger.debug(t) { "Failed to parse JSON document. ${t.message}" }
        throw Exception("Failed to parse JSON. ${t.message}", t)
      }
    }
  }
}
