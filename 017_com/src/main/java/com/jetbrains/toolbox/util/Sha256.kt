/*
 * Hashes data with digests handed out by CloningMessageDigest and formats the results as URL-safe
 * Base64 or as space-separated hex. A file-level marker value is shared by sha256base64,
 * fingerprint and the two marker functions. The digest algorithm names are read from a table that
 * decodeStrings builds once, when the file is loaded.
 */
package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.feed.RemoteFeedItem
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

/**
 * Shared mutable state: fingerprint reads it, and sha256base64 can write it through
 * marker(String?).
 */
private var marker: String? = null

private val strings: Array<String> = decodeStrings()

/**
 * Each read goes through the delegate, so every sha256 call works on its own digest object and the
 * one-shot digest(data) needs no reset.
 */
val SHA256: MessageDigest by CloningMessageDigest(strings[4])

val SHA512: MessageDigest by CloningMessageDigest(strings[6])

fun sha256(data: ByteArray): ByteArray = SHA256.digest(data)

fun String.sha256base64(): String {
  val bytes = toByteArray(Charsets.UTF_8)
  // Uses the URL-safe alphabet with padding, so the result fits in paths or query strings.
  val encoded = Base64.getUrlEncoder().encodeToString(sha256(bytes))
  if (RemoteFeedItem.markers() == null) {
    marker("")
  }
  return encoded
}

fun fingerprint(bytes: ByteArray): String = bytes.joinToString(" ") { b ->
  val current = marker()
  // Masking with 0xff turns a signed byte into 0..255, so byte -1 becomes 255 and prints as FF.
  val hex = Integer.toHexString(b.toInt() and 0xff).uppercase(Locale.ROOT)
  val result: CharSequence = if (hex.length == 2) hex else "" + hex
  if (current != null) {
    RemoteFeedItem.markers(arrayOfNulls<String>(4))
  }
  result
}

fun marker(value: String?) {
  marker = value
}

fun marker(): String? = marker

// Builds the string table from its encoded form.
private fun decodeStrings(): Array<String> {
  // The table size is fixed at 12, and count points to the next free slot as chunks are decoded.
  val table = Array(12) { "" }
  var count = 0
  var source = ""
  var length = source.length
  // Each chunk length is a character code: '(' for the first chunk, and after that the character
  // just before each chunk.
  var chunk = '('.code
  var pos = -1
  outer@ while (true) {
    var seed = 52
    pos++
    var piece = source.substring(pos, pos + chunk)
    var stage = -1
    while (true) {
      val decoded = decodeString(seed, toChars(piece))
      if (stage == 0) {
        table[count++] = decoded
        pos += chunk
        if (pos < length) {
          chunk = source[pos].code
        } else {
          break@outer
        }
      } else {
        table[count++] = decoded
        pos += chunk
        if (pos < length) {
          chunk = source[pos].code
          continue@outer
        }
        source = ""
        length = source.length
        chunk = '('.code
        pos = -1
      }
      // After the first section the seed changes from 52 to 36, and stage 0 makes the loop end at
      // the end of the source.
      seed = 36
      pos++
      piece = source.substring(pos, pos + chunk)
      stage = 0
    }
  }
  return table
}

private fun toChars(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    // A one-character piece gets an extra XOR with 0x33 before the shared decoding.
    chars[0] = (chars[0].code xor 0x33).toChar()
  }
  return chars
}

private fun decodeString(seed: Int, chars: CharArray): String {
  for (index in chars.indices) {
    // The mask cycles through seven values by position, so index 7 reuses the mask of index 0, and
    // each mask is XORed with the seed.
    val mask = when (index % 7) {
      0 -> 42
      1 -> 19
      2 -> 125
      3 -> 5
      4 -> 118
      5 -> 43
      else -> 51
    }
    chars[index] = (chars[index].code xor (seed xor mask)).toChar()
  }
  return String(chars).intern()
}
