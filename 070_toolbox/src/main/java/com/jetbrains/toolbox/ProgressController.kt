/*
 * Drives one progress task by writing mode, counter, total, message and flags into a shared
 * ProgressState, then asking the TaskManager to refresh after each change. startIndeterminate and
 * complete pass separate show and hide request senders to SignalAwaiter.await, and their
 * registries are exposed as showFlow and hideFlow. The counter is kept between zero and the total:
 * hide and show reset it to zero, and advance clamps it. Log lines and the default message text
 * come from a string table that the companion builds.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class ProgressController(private val state: ProgressState, private val scheduler: TaskManager) {
  /**
   * Separate senders back the show and hide flows, so start and completion are signalled apart.
   */
  private val showRequests: RequestSender<Unit> = RequestSender<Unit>()
  private val hideRequests: RequestSender<Unit> = RequestSender<Unit>()

  val name: String
    get() = state.name

  // Only the digits of the name
  val numericId: String
    get() = name.filter { it.isDigit() }

  val subtitle: String
    get() = state.message.text

  val isCancelable: Boolean
    get() = state.cancelable

  val isActive: Boolean
    get() = state.running.get()

  val showFlow: ReadOnlyFlow<Unit>
    get() = showRequests.registry

  val hideFlow: ReadOnlyFlow<Unit>
    get() = hideRequests.registry

  suspend fun startIndeterminate() {
    // The default message uses table entry 4 passed through i18n.tr.
    state.message = Message(i18n.tr(strings[4]))
    state.running.set(true)
    SignalAwaiter.await<Unit>(showRequests)
  }

  suspend fun hide() {
    // Hiding zeroes both counter and total, so a later show starts with no progress left over.
    state.type = ProgressMode.HIDDEN
    state.counter.set(0L)
    state.total = 0L
    scheduler.refresh()
  }

  suspend fun show(type: ProgressMode, max: Long, title: Message, cancelable: Boolean = true) {
    // Each show is logged with its Message, which is rendered through Message.toString.
    Logger.info(strings[0] + title)
    state.type = type
    state.counter.set(0L)
    state.total = max
    state.message = title
    state.cancelable = cancelable
    scheduler.refresh()
  }

  suspend fun update(title: Message, cancelable: Boolean = true) {
    Logger.info(strings[5] + title)
    state.message = title
    state.cancelable = cancelable
    scheduler.refresh()
  }

  suspend fun setMaximum(max: Int) {
    setMaximum(max.toLong())
  }

  suspend fun setMaximum(max: Long) {
    // A zero or negative maximum is ignored and the current total stays as it was.
    if (max > 0L) {
      state.total = max
      scheduler.refresh()
    }

  }

  suspend fun advance(steps: Long) {
    // Zero or negative steps change nothing and skip the refresh. Overshoot is clamped: with total
    // 10 and counter 8, advance(5) adds up to 13, and the counter is then set back to 10.
    if (steps > 0L) {
      val value: Long = state.counter.addAndGet(steps)
      if (value > state.total) {
        state.counter.set(state.total)
      }

      scheduler.refresh()
    }

  }

  suspend fun setDescription(description: String) {
    state.status = description
    scheduler.refresh()
  }

  suspend fun complete() {
    // The task leaves the scheduler before the hide request goes out.
    scheduler.removeTask(state)
    SignalAwaiter.await<Unit>(hideRequests)
  }

  companion object {
    private val strings: Array<String> = unpackStrings()

    // Builds the string table from two packed sources of length-prefixed, xor-masked segments
    private fun unpackStrings(): Array<String> {
      // This table has nine slots, one more than Message's.
      val table = arrayOfNulls<String>(9)
      var count = 0
      var packed = ""
      var segmentLength = 10
      var key = 68
      var position = 0
      var secondSource = false
      while (true) {
        table[count++] = unmask(key, flipSingle(packed.substring(position, position + segmentLength)))
        position += segmentLength
        if (position < packed.length) {
          segmentLength = packed[position].code
          position++
        } else if (secondSource) {
          break
        } else {
          secondSource = true
          packed = ""
          segmentLength = 47
          key = 67
          position = 0
        }
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun flipSingle(segment: String): CharArray {
      val chars = segment.toCharArray()
      if (chars.size < 2) {
        // Only a segment of one character gets this extra xor.
        chars[0] = (chars[0].code xor 0x1b).toChar()
      }
      return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 111
          1 -> 31
          2 -> 44
          3 -> 31
          4 -> 9
          5 -> 82
          else -> 27
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
