/*
 * Turns a raw request payload into a ProductInfo: sendRequest hands the bytes to the chain
 * verifier, reads the returned bytes through an L stream, parses them as JSON and requires an
 * object, then buildResponse extracts products, plugins, artifacts and a string map from that
 * object. Each stage wraps its failure through ErrorReporter, using message text from the shared
 * strings table, which the companion fills once on first use.
 */
package com.jetbrains.toolbox

import c.b.e.JsonElement
import c.b.e.JsonObject
import com.jetbrains.toolbox.model.Artifact2
import com.jetbrains.toolbox.model.FeedItem
import java.io.ByteArrayInputStream
import java.util.Base64
import kotlin.b.p5
import kotlin.b.pQ
import org.c.a.L
import org.tinylog.kotlin.Logger

class RequestClient(private val transport: CertificateChainVerifier, private val settings: CapabilityChecker) {
   fun sendRequest(url: String, data: ByteArray): ProductInfo {
      // Built before the transport call so any failure message carries the payload size and a
      // Base64 rendering derived from the payload.
      val baseMsg: String =
         "${strings[15]}${data.size}${strings[19]}${Base64.getEncoder().encodeToString(p5.d(pQ.a(data, 1048576)))}${strings[14]}"
      var raw: ByteArray
      try {
         raw = this.transport.verifyChain(data)
      } catch (ex: Throwable) {
         // throwWrapped must never return normally; otherwise raw would not be definitely assigned
         // when it is read below.
         ErrorReporter.throwWrapped("$baseMsg${strings[3]}${ex.message}", ex)
      }

      val readBytesMsg: String = "${strings[10]}"

      val tmp: ByteArray
      try {
         tmp = this.readBytes(raw)
      } catch (ex: Throwable) {
         ErrorReporter.throwWrapped("$readBytesMsg${strings[3]}${ex.message}", ex)
      }

      val elem: JsonElement

      try {
         elem = JsonParser.parseJsonElement(tmp)
      } catch (ex: Throwable) {
         // Parse failures are logged with their cause before being rethrown wrapped, while the
         // earlier stages only rethrow.
         Logger.a(ex, "${strings[4]}${ex.message}")
         ErrorReporter.throwWrapped("${strings[11]}${ex.message}", ex)
      }

      // Valid JSON that is not an object, such as an array or a bare number, is logged and
      // rejected here, so buildResponse always receives an object.
      if (elem !is JsonObject) {
         Logger.a("${strings[16]}${elem}")
         ErrorReporter.throwWrapped(strings[18])
      }

      return this.buildResponse(url, JsonHelpers.asJsonObject(elem))
   }

   private fun buildResponse(url: String, myJson: JsonObject): ProductInfo {
      // When the mask is zero, the loop below stops after the products result, so only a products
      // failure can reach throwAll.
      val flag: Boolean = BuildFlags.getMask() != 0
      // The four parses run independently so that several failures can be reported together
      // instead of stopping at the first.
      val productsResult: Result<MutableList<FeedItem>> = runCatching { PluginJsonParser.readItems(myJson) }
      val pluginsResult: Result<MutableList<FeedItem>> = runCatching { PluginJsonParser.readCapableItems(myJson, this.settings) }
      val artifactsResult: Result<MutableList<Artifact2>> = runCatching { PluginJsonParser.parseItemsFor(myJson, this.settings) }
      val metadataResult: Result<MutableMap<String, String>> = runCatching { PluginJsonParser.readStringMap(myJson) }
      // A failing string-map parse is never reported and just yields empty metadata.
      val metadata = metadataResult.getOrNull() ?: emptyMap()
      val errors: MutableList<Throwable> = ArrayList<Throwable>()

      for (attempt in listOf(productsResult, pluginsResult, artifactsResult)) {
         val exOrNull = attempt.exceptionOrNull()
         if (exOrNull != null) {
            errors.add(exOrNull)
         }

         if (!flag) {
            break
         }
      }

      if (!errors.isEmpty()) {
         ErrorReporter.throwAll(errors)
      }

      // Reached only when every collected attempt succeeded; with a zero mask and a failed plugin
      // parse, errors stays empty and this line's neighbour rethrows that plugin exception
      // directly.
      val products: List<FeedItem> = productsResult.getOrThrow()
      val plugins: List<FeedItem> = pluginsResult.getOrThrow()
      val items: List<Artifact2> = artifactsResult.getOrThrow()
      val result: ProductInfo = ProductInfo(
         JsonHelpers.getContentOrDefault(myJson.get(strings[5])), products, plugins, items, PropertyMap(metadata)
      )

      // Logged only after the result is fully built, with the url, name and the three list sizes,
      // for example 3 products, 0 plugins, 5 artifacts.
      Logger.a(
         "${strings[0]}${url}${strings[9]}${strings[12]}${result.name}${strings[20]}${
            result.products.size
         }${strings[17]}${result.plugins.size}${strings[1]}${result.artifacts.size}"
      )
      return result
   }

   private fun readBytes(data: ByteArray): ByteArray {
      // Both streams are closed by use, the inner reader first, even when reading throws.
      ByteArrayInputStream(data).use { stream ->
         L(stream).use { reader0 ->
            val bytes: ByteArray = reader0.readAllBytes()
            return bytes
         }
      }
   }

   companion object {
      /**
       * Initialized once with the companion; every index used above must stay below the table size
       * of 21.
       */
      private val strings: Array<String> = decodeStrings()

      // Builds the obfuscated string table from its encoded chunks
      private fun decodeStrings(): Array<String> {
         // Walks two encoded sources in turn: each slice of chunk characters is decoded and
         // stored, and the character right after a slice gives the next slice's length and is
         // skipped. The first source starts with a 17-character slice and key 78; once it is used
         // up the second starts with 14 and key 13, and phase 0 marks that pass so its end returns
         // the table.
         val table = arrayOfNulls<String>(21)
         var index = 0
         var encoded = ""
         var length = encoded.length
         var chunk = 17
         var pos = -1
         outer@ while (true) {
            var key = 78
            pos++
            var part = encoded.substring(pos, pos + chunk)
            var phase = -1
            while (true) {
               val decoded = decrypt(key, unmask(part))
               if (phase == 0) {
                  table[index++] = decoded
                  pos += chunk
                  if (pos < length) {
                     chunk = encoded[pos].code
                  } else {
                     @Suppress("UNCHECKED_CAST")
                     return table as Array<String>
                  }
               } else {
                  table[index++] = decoded
                  pos += chunk
                  if (pos < length) {
                     chunk = encoded[pos].code
                     continue@outer
                  }
                  encoded = ""
                  length = encoded.length
                  chunk = 14
                  pos = -1
               }
               key = 13
               pos++
               part = encoded.substring(pos, pos + chunk)
               phase = 0
            }
         }
      }

      private fun unmask(s: String): CharArray {
         val cs = s.toCharArray()
         // Only a one-character slice has its character XORed with 0x5e; longer slices pass
         // through unchanged.
         if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x5e).toChar()
         }
         return cs
      }

      private fun decrypt(key: Int, cs: CharArray): String {
         // Each character is XORed with the key combined with one of seven values picked by its
         // position modulo 7, so index 8 uses the same value as index 1.
         for (i in cs.indices) {
            val k = when (i % 7) {
               0 -> 91
               1 -> 22
               2 -> 33
               3 -> 6
               4 -> 29
               5 -> 97
               else -> 94
            }
            cs[i] = (cs[i].code xor (key xor k)).toChar()
         }
         return String(cs).intern()
      }
   }
}
