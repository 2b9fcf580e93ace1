/*
 * Wraps one TaskInfo and changes its fields for a caller, calling store.publish after most changes
 * so the ProgressTracker sees the new state. start and dispose also emit on two private EventBus
 * instances, and subscribers reach them only through started and stopped. dispose removes the task
 * from the tracker before it emits stopped. The name set by start and the log prefixes come from a
 * string table decoded once when the class loads.
 */
package com.jetbrains.toolbox

import kotlin.si

import org.tinylog.a.W8

// Updates the state of a single task and notifies the progress tracker
class TaskHandle(private val info: TaskInfo, private val store: ProgressTracker) {
  private val startedFlow = EventBus<si>()
  private val stoppedFlow = EventBus<si>()

  val id: String get() = info.id
  /**
   * Keeps digits only, so an id of "task-42a7" gives "427".
   */
  val numericId: String get() = info.id.filter { it.isDigit() }

  val name: String get() = info.name

  val isEnabled: Boolean get() = info.isActive
  /**
   * Only start sets this flag here, and none of these methods clears it, so reset leaves a started
   * task marked running.
   */
  val isRunning: Boolean get() = info.started.get()

  val started: EntryIndex<si> get() = startedFlow.subscribable
  val stopped: EntryIndex<si> get() = stoppedFlow.subscribable

  fun start() {
    info.name = strings[7]
    // The flag is set before the event goes out, so a subscriber to started already sees isRunning
    // as true.
    info.started.set(true)
    startedFlow.publishUnit()
  }

  fun reset() {
    // Status goes back to HIDDEN and both counters go to zero, while name, message and isActive
    // are left as they were.
    info.status = ProgressMode.HIDDEN
    info.bytesDone.set(0)
    info.totalBytes = 0
    store.publish()
  }

  fun update(status: ProgressMode, bytesOrPercent: Long, title: String, cancellable: Boolean = true) {
    W8.i.b(strings[1] + title)
    info.status = status
    // Each update restarts progress at zero against the new total.
    info.bytesDone.set(0)
    info.totalBytes = bytesOrPercent
    info.name = title
    // cancellable is stored in isActive, which isEnabled reports.
    info.isActive = cancellable
    store.publish()
  }

  fun updateMessage(message: String, cancellable: Boolean = true) {
    W8.i.b(strings[8] + message)
    info.name = message
    info.isActive = cancellable
    store.publish()
  }

  fun setTotal(total: Int) = setTotal(total.toLong())
  /**
   * Zero or negative totals are ignored and nothing is published.
   */
  fun setTotal(total: Long) = if (total > 0) {
    info.totalBytes = total
    store.publish()
  } else Unit

  fun addProgress(amount: Long) = if (amount > 0) {
    // Progress is capped at the total: with a total of 100 and 90 done, adding 30 gives 120, which
    // is then set back to 100.
    if (info.bytesDone.addAndGet(amount) > info.totalBytes) info.bytesDone.set(info.totalBytes)
    store.publish()
  } else Unit

  fun setSubtitle(subtitle: String) {
    info.message = subtitle
    store.publish()
  }

  fun dispose() {
    store.removeTask(info)
    // stopped fires only after the task has been handed to removeTask.
    stoppedFlow.publishUnit()
  }

  private companion object {
    // Encoded string table, unpacked when the class is loaded
    @Suppress("UNCHECKED_CAST")
    val strings: Array<String> = arrayOfNulls<String>(10).also {
      val next = unpack("", 47, 81, it, 0)
      unpack("", 10, 90, it, next)
    } as Array<String>

    // A block holds its entries back to back: the first has the given length,
    // every later one is preceded by a char holding its length
    fun unpack(block: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var pos = 0
      while (true) {
        // Each entry is decoded and stored, and the index advances so that the return value is the
        // next free slot.
        into[index++] = decode(key, block.substring(pos, pos + length))
        pos += length
        if (pos >= block.length) break
        length = block[pos].code
        pos++
      }
      return index
    }

    fun decode(key: Int, text: String): String {
      val chars = text.toCharArray()
      // A one-char entry is xored with 0x33 before the loop xors it again.
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x33).toChar()
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 116
          1 -> 43
          2 -> 115
          3 -> 90
          4 -> 115
          5 -> 87
          else -> 51
        }
        // At i = 3, the mask is 90; with key 90 that gives 90 xor 90 = 0, so the char is left
        // unchanged.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
