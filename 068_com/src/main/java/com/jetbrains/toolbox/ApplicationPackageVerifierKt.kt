package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import com.jetbrains.toolbox.platform.security.SHA256
import com.jetbrains.toolbox.platform.security.SHA512
import org.tinylog.kotlin.Logger
import java.io.File
import java.security.MessageDigest

// Decoded once from two encoded blobs, each made of length-prefixed chunks.
@Suppress("UNCHECKED_CAST")
private val strings: Array<String> = run {
  val result = arrayOfNulls<String>(14)
  var count = 0
  var encoded = ""
  var encodedLength = "".length
  var chunkLength = 0x15
  var index = -1
  outer@ while (true) {
    var key = 44
    index++
    var chunk = encoded.substring(index, index + chunkLength)
    var stage = -1
    while (true) {
      val decoded = decodeString(key, chunk.toXorChars())
      if (stage == 0) {
        result[count++] = decoded
        index += chunkLength
        if (index < encodedLength) {
          chunkLength = encoded[index].code
        } else {
          break@outer
        }
      } else {
        result[count++] = decoded
        index += chunkLength
        if (index < encodedLength) {
          chunkLength = encoded[index].code
          continue@outer
        }
        // First blob exhausted, continue with the second one
        encoded = ""
        encodedLength = "".length
        chunkLength = 0x11
        index = -1
      }
      key = 110
      index++
      chunk = encoded.substring(index, index + chunkLength)
      stage = 0
    }
  }
  result as Array<String>
}

/**
 * Verifies that [file] has the size expected by [item].
 * If the size does not match, an error result is raised.
 */
internal fun verifyFileSize(item: RemoteSignatureItem, file: File) {
  val expectedSize = item.downloadSize
  val actualSize = file.length()
  if (actualSize != expectedSize) {
    errorResult(
      strings[3] + expectedSize + strings[13] +
        actualSize
    )
  }
}

private fun calcFileHash(file: File, hashAlgorithm: MessageDigest): String {
  val buffer = ByteArray(1024 * 1024)
  if(!file.isFile) {
    errorResult(strings[4] + file)
  }
  file.inputStream().use { stream ->
    do {
      val read = stream.read(buffer)
      if (read <= 0)
        break;
      hashAlgorithm.update(buffer, 0, read)
    } while (true)
  }
  val actualChecksum = hashAlgorithm.digest()
  return actualChecksum.toHex()
}

private fun verifyChecksum(
  file: File,
  hashAlgorithm: MessageDigest,
  expectedChecksum: String
) {
  val hexChecksum = calcFileHash(file, hashAlgorithm)
  if (!expectedChecksum.equals(hexChecksum, ignoreCase = true)) {
    errorResult(
      strings[6] + file + strings[7] +
        expectedChecksum + strings[8] + hexChecksum
    )
  }
  Logger.info(strings[0] + file + strings[5] + expectedChecksum + strings[9] + hexChecksum)
}

/**
 * Verifies that [file] has the expected SHA256 or SHA512 checksum listed in [item].
 * The first checksum with a known algorithm is used.
 * If no checksum with a known algorithm is listed, an error result is raised.
 */
internal fun verifyChecksums(
  item: RemoteSignatureItem,
  file: File
) {
  var verified = false
  for (expected in item.checksums) {
    val hashAlg = when(expected.alg) {
      strings[11] -> SHA256
      strings[10] -> SHA512
      else -> null
    }
    if (hashAlg == null) {
      Logger.warn(strings[1] + expected.alg + strings[12])
      continue
    }
    verifyChecksum(file, hashAlg, expected.value)
    verified = true
    break
  }
  if (!verified)
    errorResult(strings[2])
}

private fun decodeString(key: Int, c: CharArray): String {
  for (index in c.indices) {
    val x: Int = when (index % 7) {
      0 -> 8
      1 -> 35
      2 -> 45
      3 -> 62
      4 -> 38
      5 -> 58
      else -> 105
    }
    c[index] = (c[index].code xor (key xor x)).toChar()
  }
  return String(c).intern()
}

private fun String.toXorChars(): CharArray {
  val chars = toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x69).toChar()
  }
  return chars
}
