/*
 * Wraps a TransferState and changes its label, visibility, capacity, counter and description. Most
 * of these changes end with scheduler.publish(), so the scheduler picks up the new values. Start
 * and completion are announced through two signals, which are exposed read-only via asReadable.
 * unregister removes the state from the scheduler before it fires the done signal.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

class TransferTask internal constructor(private val state: TransferState, private val scheduler: ProgressFactory) {
  private val startSignals = Signal<Unit>()
  private val doneSignals = Signal<Unit>()
  
  fun getId(): String = state.id

  /**
   * Keeps only the digit characters of the id, so "task-42a7" gives "427".
   */
  val numericId get() = state.id.filter { it.isDigit() }

  fun getTitle(): String = state.label

  /**
   * Reads the flag that updateState and setMessage set from their indeterminate argument.
   */
  val isCompleted get() = state.hidden
  val isCancelled get() = state.cancelled.get()

  fun start() {
    state.label = strings[9]
    state.cancelled.set(true)
    startSignals.apply()
  }

  fun reset() {
    state.visibility = ProgressKind.HIDDEN
    state.counter.set(0)
    state.capacity = 0
    scheduler.publish()
  }

  /**
   * Resets the counter to 0 on every call, so a new phase starts empty against the new capacity;
   * one publish at the end covers all five writes.
   */
  fun updateState(visibility: ProgressKind, capacity: Long, message: String, indeterminate: Boolean = true) {
    W7.b(strings[2] + message)
    state.visibility = visibility
    state.counter.set(0)
    state.capacity = capacity
    state.label = message
    state.hidden = indeterminate
    scheduler.publish()
  }

  fun setMessage(message: String, indeterminate: Boolean = true) {
    W7.b(strings[7] + message)
    state.label = message
    state.hidden = indeterminate
    scheduler.publish()
  }

  fun setProgress(total: Int) {
    setProgressValue(total.toLong())
  }

  /**
   * Values of zero or less are ignored without publishing, so capacity can only be zeroed through
   * reset or updateState.
   */
  fun setProgressValue(total: Long) {
    if (total > 0) {
      state.capacity = total
      scheduler.publish()
    }
  }

  fun addProgress(amount: Long) {
    // Non-positive amounts are ignored. Otherwise the sum is clamped to capacity: with capacity
    // 100 and counter 90, adding 25 gives 115, which is set back to 100.
    if (amount > 0) {
      if (state.counter.addAndGet(amount) > state.capacity) {
        state.counter.set(state.capacity)
      }
      scheduler.publish()
    }
  }

  fun setDescription(desc: String) {
    state.description = desc
    scheduler.publish()
  }

  fun getStartSignals(): ReadableSignal<Unit> = startSignals.asReadable()
  fun getDoneSignals(): ReadableSignal<Unit> = doneSignals.asReadable()

  fun unregister() {
    scheduler.removeTask(state)
    doneSignals.apply()
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    // Unpacks the string table; every segment after the first one is prefixed by its length
    private fun decodeStrings(): Array<String> {
      val table = Array(10) { "" }
      var index = 0
      for ((packed, firstLength, key) in listOf(Triple("", 5, 122), Triple("", 7, 8))) {
        var length = firstLength
        var pos = 0
        while (true) {
          table[index++] = unmask(key, packed.substring(pos, pos + length).toCharArray())
          pos += length
          if (pos >= packed.length) break
          length = packed[pos].toInt()
          pos++
        }
      }
      return table
    }

    private fun unmask(key: Int, chars: CharArray): String {
      // Single-character segments get an extra XOR first. Every character is then XORed with the
      // key combined with a mask that repeats every seven positions.
      if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0x5e).toChar()
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 95
          1 -> 28
          2 -> 102
          3 -> 19
          4 -> 115
          5 -> 90
          else -> 94
        }
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
