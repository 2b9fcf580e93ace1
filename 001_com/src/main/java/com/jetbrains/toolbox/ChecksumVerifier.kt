/*
 * Checks a file against a PatchContents record in two ways. It compares the file's byte length
 * with the recorded size. It also streams the file through each supported digest and compares the
 * resulting strings with the expected ones, ignoring case. Each failure is handed to
 * ErrorThrower.abortWithMessage, and each matching hash is logged.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.PatchContents
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.tinylog.kotlin.Logger

private fun computeDigest(file: File, hashAlgorithm: MessageDigest): String {
  // Missing paths and directories are rejected before any stream is opened.
  if (!file.isFile) {
    ErrorThrower.abortWithMessage(labels[3] + file)
  }
  val digest = hashAlgorithm
  // The file is read in 1 MiB chunks (1 shl 20 = 1,048,576 bytes).
  val buffer = ByteArray(1 shl 20)
  val stream = FileInputStream(file)
  stream.use { fileInputStream ->
    while (true) {
      val bytes = fileInputStream.read(buffer)
      // read returns -1 at end of stream, which ends the loop.
      if (bytes <= 0) {
        break
      }
      digest.update(buffer, 0, bytes)
    }
  }
  // MessageDigest.digest() also resets the digest, so the shared instance is ready for the next
  // file.
  return FileUtils2.bytesToString(digest.digest())
}

private fun verifyChecksum(file: File, hashAlgorithm: MessageDigest, expectedChecksum: String) {
  val actualChecksum = computeDigest(file, hashAlgorithm)
  if (!expectedChecksum.equals(actualChecksum, ignoreCase = true)) {
    ErrorThrower.abortWithMessage(labels[7] + file + labels[8] + expectedChecksum + labels[12] + actualChecksum)
  }
  Logger.info(labels[0] + file + labels[1] + expectedChecksum + labels[13] + actualChecksum)
}

// Entries with an unsupported algorithm are skipped; at least one entry must be verified.
private fun verifyHashes(item: PatchContents, file: File) {
  // Set only when a digest actually ran, so an empty list or one with only unknown algorithms
  // fails below.
  var checked = false
  for (item2 in item.entries) {
    // Algorithm names are matched against two labels; any other name maps to null and is only
    // logged.
    val algorithm = when (item2.first) {
      labels[5] -> {
        FileUtils2.primaryDigest
      }
      labels[2] -> {
        FileUtils2.secondaryDigest
      }
      else -> {
        null
      }
    }
    if (algorithm == null) {
      Logger.b(labels[9] + item2.first + labels[10])
    } else {
      verifyChecksum(file, algorithm, item2.second)
      checked = true
    }
  }
  if (!checked) {
    ErrorThrower.abortWithMessage(labels[4])
  }
}

private fun verifySize(item: PatchContents, file: File) {
  val expectedSize = item.size
  val actualSize = file.length()
  if (actualSize != expectedSize) {
    ErrorThrower.abortWithMessage(labels[11] + expectedSize + labels[6] + actualSize)
  }
}

/**
 * ArtifactVerifier.verify calls checkSize before checkHashes, so a wrong length fails before any
 * hashing.
 */
fun checkSize(item: PatchContents, file: File) {
  verifySize(item, file)
}

fun checkHashes(item: PatchContents, file: File) {
  verifyHashes(item, file)
}

private val labels = arrayOf(
  "¾\u0081",
  "¿\u0004º{\u0097",
  "³'\u0099/\u009d",
  "Ó",
  "\u0082\u0095\u0005",
  "\u001bÏÅ/\u0001Í",
  "­È»_PÇ",
  "n",
  "¾xÈ.}\u009dÀ.k",
  "v^¥+4¼\u001e®6ãÍ\u0018áL¡¶¸77",
  "Å^á7xôÓ<qåØ¥&[?©I0ëÎªÇÓ]4»²"
)
