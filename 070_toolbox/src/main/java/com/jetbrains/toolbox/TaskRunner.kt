/*
 * Tracks running install, plugin, channel and progress tasks under string keys built from ids and
 * paths, so the same key cannot start twice. Each public entry point builds a key and calls the
 * private execute. execute refuses work while runWhenIdle holds the busy flag or the key is
 * already present; otherwise it records a Setting and subscribes to the progress hide flow. Every
 * start and end is announced by sending the key through taskQueue, which callers observe via
 * updates.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PluginDescriptor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

class TaskRunner(private val notifier: TaskManager) {

  /**
   * Carries task keys to subscribers of updates; a key is sent once when its task starts and again
   * when its progress is hidden.
   */
  private val taskQueue = RequestSender<String>()
  /**
   * Only runWhenIdle sets this, and only while its block runs; execute rejects every task while it
   * is true.
   */
  private val busy = AtomicBoolean(false)

  /**
   * An entry lives from a successful execute until the progress hide flow fires for that key.
   */
  private val tasks = ConcurrentHashMap<String, Setting>()

  /**
   * currentTask and lastTask look up fixed keys from the string table, not the most recently added
   * entry.
   */
  val currentTask: Setting?
    get() = tasks[strings[6]]

  val lastTask: Setting?
    get() = tasks[strings[0]]

  fun findTask(item: AppItem): Setting? =
    tasks[taskKey(item)]

  fun findTask(item: PluginDescriptor): Setting? =
    tasks[taskKey(item)]

  /**
   * Unlike runForItem, this creates its own progress through the TaskManager before checking
   * whether the key is free.
   */
  suspend fun execute(item: AppItem, message: String, type: ProgressMode, cancelable: Boolean = true): ProgressController? {
    Logger.a(strings[1] + message + strings[7] + item.installPath)

    val progress = notifier.addTask(message, type, cancelable)
    val taskId = taskKey(item)

    return execute(taskId, progress) ?: run {
      // the task was not started, so its progress is completed right away
      progress.complete()
      null
    }
  }

  suspend fun runForItem(item: AppItem, progress: ProgressController): ProgressController? =
    execute(taskKey(item), progress)

  suspend fun runForChannel(item: InstallRequest, channel: ChannelKey, progress: ProgressController): ProgressController? =
    execute(channelKey(item, channel), progress)

  suspend fun submitProgress(progress: ProgressController) =
    execute(strings[2], progress)

  suspend fun submitDefaultProgress(progress: ProgressController) =
    execute(strings[9], progress)

  /**
   * Polls the map every 10 seconds and sets busy as soon as the map is empty. The finally clears
   * busy even if the block throws, so later tasks are not locked out.
   */
  suspend fun runWhenIdle(block: suspend () -> Unit) {
    // wait until no task is running
    while (true) {
      if (tasks.isEmpty()) {
        busy.set(true)
        break
      }
      delay(10000L)
    }

    try {
      block()
    } finally {
      busy.set(false)
    }
  }

  val updates: UpdateStream<String>
    get() = taskQueue.updates

  /**
   * Each key joins a prefix, an id and a path with separators from the string table, so one item
   * on two channel paths gives two distinct keys.
   */
  private fun taskKey(item: AppItem) = strings[14] + item.item.idField + strings[4] + item.channelPath
  private fun taskKey(item: PluginDescriptor) = strings[5] + item.idField
  private fun channelKey(item: InstallRequest, channel: ChannelKey) = strings[5] + item.meta.idField + strings[15] + channel.path

  /**
   * Returns the given progress when the task is registered and null when it is rejected. Callers
   * that pass in their own progress get that null back and must handle it.
   */
  private suspend fun execute(taskId: String, progress: ProgressController): ProgressController? {
    if (busy.get()) {
      Logger.b(strings[10])
      return null
    }

    if (tasks.containsKey(taskId)) {
      Logger.b(strings[3] + taskId)
      return null
    }

    // On hide, the key is removed and sent again, so observers of updates see the task end and a
    // new task with the same key can start.
    progress.hideFlow.subscribe {
      tasks.remove(taskId)
      taskQueue.send(taskId)
    }

    // The map stores a Setting built from the progress name, subtitle and cancel flag, not the
    // progress itself.
    tasks[taskId] = Setting(progress.name, progress.subtitle, progress.isCancelable)
    taskQueue.send(taskId)

    return progress
  }

  private companion object {
    val strings: Array<String> = decodeStrings()

    // strings are kept encoded as length-prefixed chunks in two blobs
    private fun decodeStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(17)
      var count = 0
      var blob = ""
      var chunkLength = 7
      var key = 24
      var secondBlob = false
      var pos = -1
      // Uses the same chunk walk as ProgressTask's decoder, with its own lengths, keys and prefix
      // mask. Each chunk is followed by a char giving the next chunk's length, and the end of the
      // second blob stops the loop.
      while (true) {
        pos++
        decoded[count++] = decode(key, prepare(blob.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < blob.length) {
          chunkLength = blob[pos].code
        } else if (!secondBlob) {
          secondBlob = true
          blob = ""
          chunkLength = 2
          key = 120
          pos = -1
        } else {
          break
        }
      }
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }

    private fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x29).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with key XOR a mask picked by index % 7, so the masks repeat every seven
     * chars; for index 8 that is case 1, mask 125.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 11
          1 -> 125
          2 -> 90
          3 -> 93
          4 -> 125
          5 -> 28
          else -> 41
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
