/*
 * Turns a raw response byte array into a ReleaseInfo in four stages: check it with the injected
 * CertificateChainValidator, decompress the result through L, parse the bytes as JSON, and require
 * the top-level value to be a JsonObject. A failure at any stage is passed to ErrorReporter.fail
 * with a message built from the string table. buildResult then runs four ToolboxJsonParser readers
 * independently, reports the failures of three of them together, and assembles the result. All
 * message text comes from a companion table that is filled once when the class loads.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import java.io.ByteArrayInputStream
import java.util.Base64
import org.c.a.L
import org.tinylog.b.VX

class ResponseParser(
  private val client: CertificateChainValidator,
  private val settings: CapabilityMap,
) {
  fun parseResponse(url: String, data: ByteArray): ReleaseInfo {
    // At most the first 1048576 bytes are Base64-encoded, so a 3 MB response puts only its first 1
    // MiB into the header, and the header appears only in the validation failure message.
    val type = Base64.getEncoder().encodeToString(data.take(1048576).toByteArray())
    val header = "${strings[3]}${data.size}${strings[17]}$type${strings[5]}"
    val body = try {
      client.validate(data)
    } catch (e: Throwable) {
      ErrorReporter.fail("$header${strings[13]}${e.message}", e)
    }
    val decompressed = try {
      decompress(body)
    } catch (e: Throwable) {
      ErrorReporter.fail("${strings[8]}${strings[13]}${e.message}", e)
    }
    val parsed = try {
      JsonCodec.instance.parseBytes(decompressed)
    } catch (e: Throwable) {
      // The exception is logged before it is reported, so the log keeps the parser's own error.
      VX.j.a(e, "${strings[7]}${e.message}")
      ErrorReporter.fail("${strings[11]}${e.message}", e)
    }

    // Any top-level value that is not a JsonObject, such as an array or a primitive, is logged and
    // rejected.
    val fromBytes = if (parsed is JsonObject) parsed.asObjectOrEmpty() else {
      VX.j.a("${strings[15]}$parsed")
      ErrorReporter.fail(strings[1])
    }

    val releaseInfo = buildResult(url, fromBytes)
    return releaseInfo
  }

  private fun buildResult(url: String, src: JsonObject): ReleaseInfo {
    // Each reader runs inside runCatching, so one failure does not stop the others, and all their
    // errors can be reported in a single call.
    val items = runCatching { ToolboxJsonParser.readItems(src) }
    val features = runCatching { ToolboxJsonParser.readCapableItems(src, settings) }
    val projects = runCatching { ToolboxJsonParser.parseApplications(src) }
    // The string map is optional: if reading it fails, an empty map is used and the failure is not
    // added to errors.
    val tips = runCatching { ToolboxJsonParser.readStringMap(src) }.getOrNull() ?: emptyMap()

    val errors = listOf(items, features, projects).mapNotNull { it.exceptionOrNull() }
    if (errors.isNotEmpty()) {
      ErrorReporter.fail(errors)
    }

    val featureList = features.getOrThrow()
    val itemList = items.getOrThrow()
    val projectList = projects.getOrThrow()
    val releaseInfo = ReleaseInfo(
      src[strings[2]].advise(),
      itemList,
      featureList,
      projectList,
      ResultMeta(tips),
    )
    VX.j.a(
      "${strings[12]}$url${strings[20]}${strings[14]}${releaseInfo.advice}${strings[18]}${releaseInfo.items.size}" +
        "${strings[19]}${releaseInfo.features.size}${strings[9]}${releaseInfo.projects.size}"
    )
    return releaseInfo
  }

  /**
   * Both streams are closed by use, and the whole decompressed output is held in memory.
   */
  private fun decompress(data: ByteArray): ByteArray =
    ByteArrayInputStream(data).use { stream ->
      L(stream).use { it.readAllBytes() }
    }

  private companion object {
    // Encoded string table, decoded once when the class is loaded.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = arrayOfNulls<String>(21).also { table ->
      val next = readStrings("", 4, 13, table, 0)
      readStrings("", 9, 104, table, next)
    } as Array<String>

    // Each chunk is prefixed by its length, except the first one whose length is given.
    private fun readStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var next = start
      var chunkLength = firstLength
      var offset = -1
      while (true) {
        offset++
        target[next++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= data.length) {
          return next
        }
        chunkLength = data[offset].code
      }
    }

    /**
     * A chunk of one character gets an extra XOR with 0x7a before decode.
     */
    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7a).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with key XOR a mask that repeats every seven indices; index 8, for
     * example, uses mask 88. The result is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 78
          1 -> 88
          2 -> 42
          3 -> 16
          4 -> 100
          5 -> 69
          else -> 122
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
