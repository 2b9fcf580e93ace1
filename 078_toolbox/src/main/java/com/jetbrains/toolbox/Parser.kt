/*
 * Turns a signed byte blob into a ParseResult. load asks the CertificateVerifier to check the
 * bytes, reads the verified content back through a stream, decodes it with ConfigCodec, and passes
 * the result to convert only when it is an fR. Each stage reports its own failure through
 * ErrorReporter2, with a message built from the companion's string table, which is decoded once
 * when the companion is first used. convert reads the name, entry and rule lists independently, so
 * that failures in several of them are passed to failAll together.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.ByteArrayInputStream
import java.util.Base64
import org.c.a.Q
import org.tinylog.a.W7

class Parser(private val provider: CertificateVerifier) {
  fun load(identity: String, bytes: ByteArray): ParseResult {
    // The message prefix records the full input size but Base64 of at most 1024 * 1024 bytes. A 3
    // MiB input records size 3145728 yet yields only 1,398,104 Base64 characters.
    val head =
      buildString {
        append(strings[19])
        append(bytes.size)
        append(strings[16])
        append(
          Base64.getEncoder().encodeToString(bytes.take(1024 * 1024).toByteArray()),
        )
        append(strings[21])
      }
    val verified =
      try {
        provider.verify(bytes)
      } catch (e: Throwable) {
        // Only the verification failure carries the head, so the size and the Base64 prefix appear
        // in this message alone.
        ErrorReporter2.fail(head + strings[11] + e.message, e)
      }
    val label = strings[8]
    val payload =
      try {
        readBytes(verified)
      } catch (e: Throwable) {
        ErrorReporter2.fail(label + strings[12] + e.message, e)
      }
    val ctx =
      runCatching { ConfigCodec.decodeBytes(payload) }.getOrElse { throwable ->
        W7.i.a(throwable, strings[18] + throwable.message)
        ErrorReporter2.fail(strings[1] + throwable.message, throwable)
      }
    // Anything decoded that is not an fR is rejected here, before it reaches convert, which takes
    // that type.
    if (ctx !is fR) {
      W7.i.a(strings[9] + ctx)
      ErrorReporter2.fail(strings[5])
    }
    return convert(identity, ctx.asObject())
  }

  private fun convert(identity: String, r: fR): ParseResult {
    val names = runCatching { PluginListReader.namesOf(r) }
    val paths = runCatching { PluginListReader.entriesOf(r) }
    val patterns = runCatching { PluginListReader.readRules(r) }
    // Each list is read even when another one failed, so all errors can be reported together
    // rather than only the first.
    val failures = listOf(names, paths, patterns).mapNotNull { it.exceptionOrNull() }
    if (failures.isNotEmpty()) {
      ErrorReporter2.failAll(failures)
    }
    val title = r.a(strings[4]).getString()
    // getOrThrow rethrows any failure still stored in a result.
    val parsed = ParseResult(title, names.getOrThrow(), paths.getOrThrow(), patterns.getOrThrow())
    W7.i.a(
      strings[10] + identity + strings[12] + strings[13] + parsed.title +
        strings[20] + parsed.nodes.size + strings[6] + parsed.filters.size +
        strings[14] + parsed.deeper.size,
    )
    return parsed
  }

  private fun readBytes(source: ByteArray): ByteArray =
    ByteArrayInputStream(source).use { stream -> Q(stream).use { it.readAllBytes() } }

  private companion object {
    val strings: Array<String> = decodeStrings()

    // Decodes the class's obfuscated string table, segment by segment.
    private fun decodeStrings(): Array<String> {
      val strings = Array(22) { "" }
      var count = 0
      for ((packed, firstLength, key) in listOf(Triple("", 17, 83), Triple("", 12, 98))) {
        var length = firstLength
        var index = -1
        while (true) {
          index++
          strings[count++] = decode(key, prepare(packed.substring(index, index + length)))
          index += length
          if (index >= packed.length) break
          length = packed[index].code
        }
      }
      return strings
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7d).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mix =
          when (index % 7) {
            0 -> 86
            1 -> 29
            2 -> 97
            3 -> 16
            4 -> 30
            5 -> 39
            else -> 125
          }
        chars[index] = (chars[index].code xor (key xor mix)).toChar()
      }
      return String(chars).intern()
    }
  }
}
