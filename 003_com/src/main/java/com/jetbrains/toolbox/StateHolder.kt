/*
 * Holds the latest ProjectState in an AtomicReference and exposes it through AppContext. Readers
 * therefore get whichever complete snapshot was last set, and a snapshot is only ever replaced as
 * a whole. It starts with a state of three empty lists, so reads before the first set need no null
 * check.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

class StateHolder : AppContext {
  /**
   * Starts with three empty lists, so getCurrent returns an empty state until setCurrent is
   * called.
   */
  private val current = AtomicReference(
    ProjectState(
      emptyList(), emptyList(),
      emptyList()
    )
  )


  // expose the current snapshot
  override fun getCurrent(): ProjectState = current.get()

  /**
   * Replaces the whole snapshot atomically. There is no merge with the previous state.
   */
  fun setCurrent(state: ProjectState) {
    current.set(state)
  }

  companion object {
    private lateinit var messages: Array<String>

    init {
      run {
        val messageList = ArrayList<String?>(2)
        var rawMessage = ""
        var length = rawMessage.length
        var shiftBy = 5
        var startIndex = -1
        while (true) {
          startIndex++
          val chunk = rawMessage.substring(startIndex, startIndex + shiftBy)
          // codePoint is reset for every chunk, so each message is XORed with the same base value.
          var codePoint = 110
          val characters = chunk.toCharArray()
          if (characters.size < 2) characters[0] = (characters[0].code xor 64).toChar()
          var offset = 0
          while (true) {
            characters[offset] = (characters[offset].code xor (( codePoint xor
                    when (offset %  7) {
                      0    -> 49
                      1    -> 20
                      2    -> 3
                      3    -> 73
                      4    -> 52
                      5    -> 117
                      else -> 64
                    }
           ))).toChar()

            offset++

            if (characters.size <= offset) {
              break
            }
          }

          messageList.add(String(characters).intern())

          startIndex += shiftBy


          // This table has a single part. Decoding stops once the start index reaches the end, and
          // otherwise the character at that index gives the next chunk length.
          if (startIndex >= length) break
          else shiftBy = rawMessage[startIndex].code
        }
        messages = messageList.filterNotNull().toTypedArray()
      }
    }
  }
}
