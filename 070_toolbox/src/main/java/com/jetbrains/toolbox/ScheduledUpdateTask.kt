/*
 * Runs one scheduled update pass through an ItemInstaller2. It first logs a message from the
 * companion table. If PathProviders reports an unrestricted connection, it requests a check tagged
 * SCHEDULED_UPDATE. Every path ends with exactly one runUpdateCycle(true) call. What differs
 * between paths is whether the check was requested and whether the second log line is written. The
 * log strings come from a table built once when the companion initializes.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

public class ScheduledUpdateTask(private val itemInstaller: ItemInstaller2) {

  /**
   * Runs a scheduled update: requests a check when [PathProviders.hasUnrestrictedConnection]
   * allows it, then runs the update cycle.
   */
  public suspend fun run() {
    // Descriptors are read once up front, so a change during the suspending calls cannot switch
    // branches midway.
    val descriptors = ProtocolMessage.descriptors

    Logger.info(decodedStrings[0])

    // Without an unrestricted connection no check is requested, but the update cycle still runs
    // below.
    if (PathProviders.hasUnrestrictedConnection()) {
      itemInstaller.requestCheck(UpdateReason.SCHEDULED_UPDATE)
      // This early return only skips the second log line; the cycle call is the same as the final
      // one.
      if (descriptors == null) {
        itemInstaller.runUpdateCycle(true)
        return
      }
    }

    // Reached with a restricted connection, or with an unrestricted one when descriptors is
    // non-null.
    Logger.info(decodedStrings[1])
    itemInstaller.runUpdateCycle(true)
  }

  private companion object {
    private val decodedStrings: Array<String> = decodeTable()

    private fun decodeTable(): Array<String> {
      val ss = arrayOfNulls<String>(4)
      var i = 0
      var s = ""
      var length = s.length
      var c = '\u001f'
      var i1 = -1
      outer@ while (true) {
        var i2 = 114
        i1++
        var s1 = s.substring(i1, i1 + c.code)
        var i3 = -1
        while (true) {
          val s2 = buildString(i2, xorChars(s1))
          ss[i++] = s2
          i1 += c.code
          if (i3 == 0) {
            if (i1 >= length) {
              break@outer
            }
            c = s[i1]
          } else {
            if (i1 < length) {
              c = s[i1]
              continue@outer
            }
            // switch to the second part of the table
            s = ""
            length = s.length
            c = '\n'
            i1 = -1
          }
          // Segments after the switch use base key 86 instead of 114.
          i2 = 86
          i1++
          s1 = s.substring(i1, i1 + c.code)
          i3 = 0
        }
      }
      return ss.requireNoNulls()
    }

    private fun xorChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x64).toChar()
      }
      return cs
    }

    private fun buildString(i: Int, cs: CharArray): String {
      var index = 0
      while (index < cs.size) {
        var i7 = when (index % 7) {
          0 -> 21; 1 -> 102; 2 -> 78; 3 -> 1; 4 -> 25; 5 -> 13
          else -> 100
        }
        cs[index] = (cs[index].code xor (i xor i7)).toChar()
        index++
      }
      return java.lang.String(cs).intern()
    }
  }
}
