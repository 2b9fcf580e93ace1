/*
 * Checks a file against an EventBatch: checkSize compares the file length with the batch's
 * timestamp value, and checkDigests hashes the file with every recognised algorithm listed in the
 * batch's events and compares each result with the expected value. Mismatches and unusable input
 * go to ErrorReporter.fail, and comparison results and skipped algorithms go to VX.j. Every
 * message is built from the strings table, which the init block fills once before any method runs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.EventBatch
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.tinylog.b.VX

object FileChecksumVerifier {
   private val strings: Array<String>

   /**
    * Rejects anything that is not a regular file, streams the file into the given digest chunk by
    * chunk, and turns the final hash bytes into text with FileUtils.bytesToText.
    */
   private fun computeDigest(file: File, hashAlgorithm: MessageDigest): String {
      if (!file.isFile) {
         ErrorReporter.fail(StringBuilder().append(strings[11]).append(file).toString())
      }

      val digest: MessageDigest = hashAlgorithm
      // A single 1 MiB buffer is reused for every read, so memory use stays the same however large
      // the file is.
      val buffer: ByteArray = ByteArray(1048576)
      FileInputStream(file).use { stream ->
         while (true) {
            val read: Int = stream.read(buffer)
            if (read <= 0) {
               break
            }

            // Only the first read bytes hold new data; the rest of the buffer may still contain
            // bytes from an earlier chunk.
            digest.update(buffer, 0, read)
         }
      }

      // MessageDigest.digest() also resets the digest, so the instance is clean for any later use.
      return FileUtils.bytesToText(digest.digest())
   }

   private fun verifyDigest(file: File, hashAlgorithm: MessageDigest, expectedChecksum: String) {
      val computedChecksum: String = computeDigest(file, hashAlgorithm)
      // The comparison ignores case, so "AB12" and "ab12" count as equal.
      if (!expectedChecksum.equals(computedChecksum, ignoreCase = true)) {
         ErrorReporter.fail(
            StringBuilder()
               .append(strings[13])
               .append(file)
               .append(strings[8])
               .append(expectedChecksum)
               .append(strings[3])
               .append(computedChecksum)
               .toString()
         )
      }

      // The file, the expected value and the computed value are passed to VX.j.b after the
      // comparison.
      VX.j.b(
         StringBuilder()
            .append(strings[1])
            .append(file)
            .append(strings[10])
            .append(expectedChecksum)
            .append(strings[0])
            .append(computedChecksum)
            .toString()
      )
   }

   // Checks every checksum with a supported algorithm; at least one must have been checked.
   private fun verifyDigests(item: EventBatch, file: File) {
      // This stays false unless at least one event names a recognised algorithm; an empty event
      // list, or one with only unknown algorithms, ends in ErrorReporter.fail(strings[4]).
      var verified: Boolean = false
      for (checksum in item.events) {
         // The algorithm name is matched against two entries of the strings table, and each match
         // takes its digest from FileUtils.
         val digest: MessageDigest? = when (checksum.algorithm) {
            strings[5] -> FileUtils.getFirstDigest()
            strings[7] -> FileUtils.getSecondDigest()
            else -> null
         }

         if (digest == null) {
            // An unknown algorithm is reported to VX.j.c and does not count as verified.
            VX.j.c(StringBuilder().append(strings[6]).append(checksum.algorithm).append(strings[2]).toString())
         } else {
            verifyDigest(file, digest, checksum.value)
            verified = true
         }
      }

      if (!verified) {
         ErrorReporter.fail(strings[4])
      }
   }

   private fun verifySize(item: EventBatch, file: File) {
      // The expected size comes from the batch's timestamp field; File.length() gives 0 for a
      // missing file. For example, expected 100 and actual 98 fails with both numbers in the
      // message.
      val expectedSize: Long = item.timestamp
      val actualSize: Long = file.length()
      if (actualSize != expectedSize) {
         ErrorReporter.fail(
            StringBuilder()
               .append(strings[12])
               .append(expectedSize)
               .append(strings[9])
               .append(actualSize)
               .toString()
         )
      }
   }

   /**
    * ItemVerifier.verifyItem calls this before checkDigests.
    */
   public fun checkSize(item: EventBatch, file: File) {
      verifySize(item, file)
   }

   public fun checkDigests(item: EventBatch, file: File) {
      verifyDigests(item, file)
   }

   // Only a single-character segment gets its first character pre-masked.
   private fun toXorChars(str: String): CharArray {
      // toCharArray returns a new array, so decodeString can overwrite it in place.
      val result: CharArray = str.toCharArray()
      if (result.size < 2) {
         result[0] = (result[0].code xor 118).toChar()
      }

      return result
   }

   // Each character is masked with the seed combined with a key cycling over seven values.
   private fun decodeString(index: Int, xorChars: CharArray): String {
      var i: Int = 0

      while (i < xorChars.size) {
         val mask: Int = when (i % 7) {
            0 -> 113
            1 -> 121
            2 -> 29
            3 -> 121
            4 -> 105
            5 -> 22
            else -> 118
         }

         // Worked example: at i = 0 with seed 78, the mask is 78 xor 113 = 63, and that value is
         // XORed into the character.
         xorChars[i] = (xorChars[i].code xor (index xor mask)).toChar()
         i++
      }

      // intern() makes equal decoded strings share one canonical instance.
      return String(xorChars).intern()
   }

   init {
      // count points to the next free slot; the code above reads indices 0 to 13.
      val decoded: Array<String?> = arrayOfNulls(14)
      var count: Int = 0
      // Two encoded blocks of length-prefixed segments; the first segment length of each block is given here.
      var encoded: String = ""
      var length: Int = encoded.length
      var segmentLength: Int = 5
      var seed: Int = 78
      var lastBlock: Boolean = false
      // Starting at -1 makes the first position++ land on 0. After each segment, the character at
      // position holds the next segment's length, and the next position++ steps past it.
      var position: Int = -1

      while (true) {
         position++
         decoded[count++] = decodeString(seed, toXorChars(encoded.substring(position, position + segmentLength)))
         position += segmentLength
         if (position < length) {
            segmentLength = encoded[position].code
         } else if (!lastBlock) {
            encoded = ""
            length = encoded.length
            segmentLength = ')'.code
            seed = 3
            lastBlock = true
            position = -1
         } else {
            break
         }
      }

      // The cast relies on the loop having filled every slot; strings is set only after decoding
      // has finished.
      @Suppress("UNCHECKED_CAST")
      val all: Array<String> = decoded as Array<String>
      strings = all
   }
}
