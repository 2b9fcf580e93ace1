/*
 * Event is a serializable record that pairs a group with an event, written through
 * CommonEventSerializer, plus bucket, session, recorder version, build and time fields. Omitted
 * fields take defaults: bucket from a string table, build from Build.version, time from the clock.
 * The companion builds that table once, splitting two encoded parts into length-prefixed chunks
 * and XOR-decoding each one.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.Build
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Default arguments are evaluated per construction, so each Event without an explicit time records
 * its own creation moment in epoch milliseconds.
 */
@Serializable
data class Event(
  val group: Group,

  @Serializable(
    with = CommonEventSerializer::class,
  )
  val event: CommonEvent,

  val bucket: String = strings[0x0],
  val session: String,
  val recorder_version: String = "",
  val build: String = Build.version,

  val time: Long = Instant.now().toEpochMilli(),
) {
  companion object {
    // String constants are stored encoded in two parts and decoded once when the class is loaded.
    private val strings: Array<String> = run {
      // The cast at the end treats all 0x18 slots as filled, so the chunk count must match.
      val table = arrayOfNulls<String>(0x18)
      var index = 0x0
      var encoded = ""
      var limit = encoded.length
      var chunkLength = 0x2
      // Starting at -1 lets the increment at the loop top land on 0; after a chunk, position
      // points at its length character and the next increment skips it.
      var position = -0x1
      var key = 0x55
      var lastPart = false
      while (true) {
        position++
        val raw = encoded.substring(position, position + chunkLength)
        table[index++] = decodeString(key, toXorChars(raw))
        position += chunkLength
        if (position < limit) {
          // The character after each chunk holds the length of the next one.
          chunkLength = encoded[position].code
          continue
        }
        // Once the first part is used up, the second part is decoded with key 0x37 using the same
        // chunk layout.
        if (lastPart) {
          break
        }
        encoded = ""
        limit = encoded.length
        chunkLength = 0x2
        position = -0x1
        key = 0x37
        lastPart = true
      }
      @Suppress("UNCHECKED_CAST")
      (table as Array<String>)
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every seven characters; for example, key 0x55 with mask 121 gives 44 at
        // index 0.
        val mask = when (i % 7) {
          0 -> 121
          1 -> 61
          2 -> 127
          3 -> 60
          4 -> 79
          5 -> 104
          else -> 39
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

    private fun toXorChars(raw: String): CharArray {
          val chars = raw.toCharArray()
          // Single-character chunks get an extra XOR with 39 before decodeString applies its own
          // mask.
          if (chars.size < 2) { chars[0] = (chars[0].code xor 39).toChar() }
          return chars
      }
  }
}
