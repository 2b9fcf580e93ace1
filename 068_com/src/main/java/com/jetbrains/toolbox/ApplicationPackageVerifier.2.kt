/*
 * Checks a downloaded file against the size and checksums listed in a RemoteSignatureItem, and
 * reports any mismatch through errorResult. verifyChecksums maps each checksum's algorithm name to
 * SHA256 or SHA512, skips names it does not know with a warning, and hashes the whole file once
 * per supported checksum through verifyChecksum and calcFileHash. At least one supported checksum
 * must be checked, or the result is a failure. Message texts come from a table that decodeBlock,
 * maskSingleChar and unscramble build once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import com.jetbrains.toolbox.platform.security.SHA256
import com.jetbrains.toolbox.platform.security.SHA512
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.tinylog.kotlin.Logger

private fun calcFileHash(file: File, hashAlgorithm: MessageDigest): String {
  if (!file.isFile) {
    errorResult(strings[12] + file)
  }

  // The file is read in 1 MiB chunks, so large packages are hashed without being loaded whole into
  // memory.
  val buf = ByteArray(1024 * 1024)
  FileInputStream(file).use {
    while (true) {
      val cnt = it.read(buf)
      // read returns -1 at end of stream, and returns 0 only for an empty buffer, so any count of
      // 0 or less ends the loop.
      if (cnt <= 0) break
      hashAlgorithm.update(buf, 0, cnt)
    }
  }

  // digest() also resets the MessageDigest, so the shared SHA256 or SHA512 instance starts clean
  // on its next call.
  return hashAlgorithm.digest().toHex()
}

private fun verifyChecksum(file: File, hashAlgorithm: MessageDigest, expectedChecksum: String) {
  val actualChecksum = calcFileHash(file, hashAlgorithm)
  // The comparison ignores case, so an expected "AB12" matches a computed "ab12".
  if (!expectedChecksum.equals(actualChecksum, true)) {
    errorResult(strings[13] + file + strings[5] + expectedChecksum + strings[1] + actualChecksum)
  }
  Logger.info(strings[6] + file + strings[2] + expectedChecksum + strings[4] + actualChecksum)
}

internal fun verifyChecksums(item: RemoteSignatureItem, file: File) {
  // Stays false when the list is empty or holds only unknown algorithms, and a false value is
  // reported as a failure.
  var verified = false
  for (checksum in item.checksums) {
    val hashAlgo = when (checksum.alg) {
      strings[3] -> SHA256
      strings[0] -> SHA512
      else -> null
    }

    if (hashAlgo == null) {
      Logger.warn(strings[8] + checksum.alg + strings[11])
      continue
    }

    verifyChecksum(file, hashAlgo, checksum.value)
    verified = true
  }

  if (!verified) {
    errorResult(strings[7])
  }
}

internal fun verifyFileSize(item: RemoteSignatureItem, file: File) {
  val expectedSize = item.downloadSize
  // File.length() is 0 for a missing file, so a missing file fails here unless downloadSize is 0.
  val actualSize = file.length()
  if (actualSize != expectedSize) {
    errorResult(strings[10] + expectedSize + strings[9] + actualSize)
  }
}

// Message table, decoded from two scrambled blocks when the file is first used
private val strings: Array<String> = run {
  // The first block fills the table from index 0, and its returned count is where the second block
  // continues.
  val table = arrayOfNulls<String>(14)
  val count = decodeBlock("", 7, 16, table, 0)
  decodeBlock("", 21, 109, table, count)
  @Suppress("UNCHECKED_CAST")
  table as Array<String>
}

// Each block is a sequence of segments; the char after a segment gives the next segment's length
private fun decodeBlock(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
  // Segments are read in turn. The first segment has length firstLength. The char right after a
  // segment holds the next segment's length as its code, and pos++ steps past that char. For
  // example, with firstLength 7, the first segment is substring(0, 7), the length char is at index
  // 7, and the next segment starts at index 8.
  var count = start
  var length = firstLength
  var pos = -1
  while (true) {
    pos++
    table[count++] = unscramble(key, maskSingleChar(blob.substring(pos, pos + length)))
    pos += length
    if (pos >= blob.length) return count
    length = blob[pos].code
  }
}

private fun maskSingleChar(segment: String): CharArray {
  val chars = segment.toCharArray()
  // Only a one-char segment gets this extra xor with 0x7a, before the per-position xor in
  // unscramble.
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x7a).toChar()
  }
  return chars
}

private fun unscramble(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    // The salt cycles with the char index modulo 7, and each char is xored with key xor salt. For
    // example, with key 16 at index 0, the mask is 16 xor 9 = 25.
    val salt = when (i % 7) {
      0 -> 9
      1 -> 53
      2 -> 34
      3 -> 102
      4 -> 33
      5 -> 105
      else -> 122
    }
    chars[i] = (chars[i].code xor (key xor salt)).toChar()
  }
  // intern returns the pooled instance, so equal messages share one String.
  return String(chars).intern()
}
