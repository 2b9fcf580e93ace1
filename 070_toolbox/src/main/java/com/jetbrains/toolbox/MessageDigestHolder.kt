/*
 * Supplies a MessageDigest for one algorithm through Kotlin property delegation, giving out a copy
 * of a single prototype on each read. getInstance runs at construction, so an unsupported
 * algorithm fails when the holder is created, not on first use. Every property read clones the
 * prototype, so callers get digests with separate state. If cloning fails, the read logs the error
 * and falls back to a fresh getInstance. Log text comes from the companion's string table.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import kotlin.reflect.KProperty
import org.tinylog.kotlin.Logger

public class MessageDigestHolder(private val algorithmName: String) {
  /**
   * Never updated directly. Only its clones are handed out, so it stays in its initial state.
   */
  private val digest: MessageDigest = MessageDigest.getInstance(algorithmName)

  /**
   * A thisRef of type Nothing? allows this delegate only on properties with no receiver, such as
   * top-level or local ones. MessageDigest.clone throws CloneNotSupportedException when the
   * provider cannot clone, which leads to the fallback.
   */
  public operator fun getValue(any: Nothing?, property: KProperty<*>): MessageDigest = try {
    digest.clone() as MessageDigest
  }
  catch (t: Throwable) {
    Logger.info(strings[0] + algorithmName + strings[5] + t.message)
    MessageDigest.getInstance(algorithmName)
  }

  private companion object Strings {
    /**
     * Built once at companion initialisation. The getter reads entries 0 and 5 around the
     * algorithm name and error message.
     */
    private val strings: Array<String> = buildStrings()

    // The encoded strings are stored as length-prefixed runs in two blocks, each decoded with its own key
    private fun buildStrings(): Array<String> {
      val result = arrayOfNulls<String>(6)
      var i = 0
      var segment = ""
      var length = segment.length
      var segmentSize = 24
      var offset = -1
      var key = 21
      var lastBlock = false

      while (true) {
        offset++
        result[i++] = decodeString(key, toXorChars(segment.substring(offset, offset + segmentSize)))
        offset += segmentSize
        if (offset < length) {
          segmentSize = segment[offset].code
          continue
        }
        if (lastBlock) break
        segment = ""
        length = segment.length
        segmentSize = 31
        offset = -1
        key = 28
        lastBlock = true
      }

      return result.requireNoNulls()
    }

	  private fun toXorChars(str: String) : CharArray {
		  val chars = str.toCharArray()
		  if (chars.size < 2) {
			  chars[0] = (chars[0].code xor 27).toChar()
		  }
		  return chars
	  }

	  private fun decodeString(key:Int, chars: CharArray): String {
		  val cipher = chars
		  // Each character is XORed with the key XORed with the table value picked by index mod 7.
		  // The decoded string is interned.
		  for (index in cipher.indices) {
			  val original = cipher[index]
			  val keyValue = key
			  val position = index
			  val tableValue = when(position % 7) {
				  0 -> 8
				  1 -> 101
				  2 -> 34
				  3 -> 63
				  4 -> 118
				  5 -> 57
				  else -> 27
			  }
			  val mask = (keyValue xor tableValue).toChar()
			  cipher[index] = (original.code.toInt() xor mask.code.toInt()).toChar()
		  }
		  return String(cipher).intern()
	  }
  }
}
