/*
 * Drives one DownloadState. Each mutator writes the state and then calls dispatcher.refresh().
 * start() and finish() also fire the start and stop listener registries. Progress never passes the
 * known total, and finish() passes the state to dispatcher.complete before notifying stop
 * listeners.
 */
package com.jetbrains.toolbox

import kotlin.si
import org.tinylog.a.W7

class DownloadTask(private val state: DownloadState, private val dispatcher: UpdateChecker) {
  private val startEvents = ListenerRegistry<si>()
  private val stopEvents = ListenerRegistry<si>()

  fun getName() = state.name

  /**
   * Keeps only the digit characters of the name, in order; for example, "v2-build7" gives "27".
   */
  val digits: String
    get() = state.name.filter { it.isDigit() }

  fun getLocation() = state.location

  fun isPaused() = state.paused

  fun isRunning() = state.running.get()

  fun start() {
    // The location is set and running is raised before listeners fire, so start listeners see
    // both.
    state.location = STRINGS[7]
    state.running.set(true)
    startEvents.fire()
  }

  fun reset() {
    // Hides the task and zeroes both counters, but leaves location, label, paused and running
    // unchanged.
    state.status = Priority.HIDDEN
    state.downloaded.set(0L)
    state.total = 0L
    dispatcher.refresh()
  }

  fun update(status: Priority, total: Long, location: String, paused: Boolean = true) {
    // Logs the new location, then replaces status, total, location and the pause flag and restarts
    // progress at zero. Paused defaults to true.
    W7.i.b(STRINGS[6] + location)
    state.status = status
    state.downloaded.set(0L)
    state.total = total
    state.location = location
    state.paused = paused
    dispatcher.refresh()
  }

  fun updateLabel(location: String, paused: Boolean = true) {
    // Changes only the location and the pause flag; the label field is not touched.
    W7.i.b(STRINGS[0] + location)
    state.location = location
    state.paused = paused
    dispatcher.refresh()
  }

  fun setTotal(total: Int) = setTotal(total.toLong())

  fun setTotal(total: Long) {
    // A zero or negative total is ignored, so the old total stays and no refresh happens.
    if (total > 0L) {
      state.total = total
      dispatcher.refresh()
    }
  }

  fun addProgress(amount: Long) {
    // Zero or negative amounts return early without a refresh.
    if (amount <= 0L) return
    val atomicLong = state.downloaded
    val current = atomicLong.addAndGet(amount)
    // This clamps any overshoot: with total 100 and downloaded 90, adding 25 gives 115, which is
    // then set back to 100.
    if (current > state.total) {
      state.downloaded.set(state.total)
    }
    dispatcher.refresh()
  }

  fun setLabel(label: String) {
    state.label = label
    dispatcher.refresh()
  }

  fun getStartEvents(): EventStream<si> = startEvents.flow

  fun getStopEvents(): EventStream<si> = stopEvents.flow

  fun finish() {
    // The dispatcher gets the finished state before stop listeners are notified.
    dispatcher.complete(state)
    stopEvents.fire()
  }

  companion object {
    private val STRINGS: Array<String> = decodeStrings()

    // Decodes the obfuscated string table chunk by chunk; each further chunk starts with its length.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(10)
      var count = 0
      var data = ""
      var length = data.length
      // This uses the same layout as the other tables: the first chunk is 10 long with key 87, and
      // the second block starts at 5 with key 100.
      var chunk = 10
      var key = 87
      var index = -1
      var secondPart = false
      while (true) {
        index++
        table[count++] = decode(key, toChars(data.substring(index, index + chunk)))
        index += chunk
        if (index < length) {
          chunk = data[index].toInt()
          continue
        }
        if (secondPart) break
        data = ""
        length = data.length
        chunk = 5
        key = 100
        index = -1
        secondPart = true
      }
      return table as Array<String>
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x11).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every seven characters; at position 0 the key 87 and mask 66 give 21.
        val mask = when (index % 7) {
          0 -> 66
          1 -> 44
          2 -> 47
          3 -> 78
          4 -> 105
          5 -> 1
          else -> 17
        }
        chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
