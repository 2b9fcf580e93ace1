/*
 * Runs one update install at a time. A name check, an atomic busy flag and a lock handle gate each
 * start, the work runs through a launched coroutine action, and the installer receives this
 * process's id among its arguments. The latest UpdateResult sits in an atomic reference.
 * refreshState replaces it from the update checker and dispatches the details, plus the busy flag,
 * to listeners only when the details differ. Listeners added in init on three sources call back
 * into this object.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.b.sU
import org.tinylog.a.W7

/**
 * Installs Toolbox updates and publishes the update state to listeners.
 */
internal class ToolboxUpdater(
  private val config: InstallationSource,
  private val requestExecutor: LocalToolManager,
  private val fileLocator: DirectoryManager,
  private val messenger: Notifier,
  private val taskRunner: TaskFactory,
  private val storage: ItemRegistry,
  private val channel: PersistentState,
  private val scheduler: Scheduler,
  private val eventLog: UsageReporter,
  private val stateProvider: UpdateChecker2,
  private val finalizer: AppContext2
  ) : ArtifactFilter {

  init {
    config.changes addListener ReloadAction(this)
    channel.stateListeners addListener ReloadOnChangeAction(this)
    requestExecutor.changes addListener ScheduleAction(this)
  }

  private val eventBus = ListenerRegistry<fR>()
  internal val busy = AtomicBoolean()
  /**
   * Starts with no release, so hasInstalledVersion is false and applyUpdate does nothing until a
   * checker result is stored.
   */
  private val state = AtomicReference(UpdateResult(false, null, objectOf()))

  val changes get() = eventBus.listenable()

  /**
   * Returns a copy of the current state details with the busy flag added.
   */
  val initialRequestBody: fR get() {
    val result = state.get().details.toMutableObject()
    result.a(strings[33], busy.get())
    return result
  }

  fun applyUpdate(isInternal: Boolean) {
    if (!hasInstalledVersion) {
      return
    }
    // State is read a second time here, so the null branch covers a state replaced after the
    // hasInstalledVersion check. Only calls with isInternal false show the error.
    val result = state.get()
    when (val release = result.release) {
      null -> {
        W7.a(strings[21])
        if (!isInternal) {
          notifyError(strings[2])
        }
      }
      else -> beginInstall(release, isInternal)
    }
  }

  val hasInstalledVersion: Boolean get() = state.get().release != null

  override fun canHandle(item: ItemId): Boolean = instance.matches(item.name)

  override fun scheduleInstall(item: ItemId) {
    beginInstall(item, false)
  }

  private fun runUpdate(lock: ItemSource, item: ItemId, isProgrammatic: Boolean) {
    val installState = Installation.state
    val task =
      taskRunner.createTask(strings[4], ItemVisibility.INDETERMINATE)
    val file = fileLocator.buildPath(strings[26], strings[5])
    val location = ChannelLocation(false, file, strings[12], strings[23])
    eventLog.reportOptionalAction(strings[31], task.digits, item.title, null, isProgrammatic)
    try {
      val installation = requestExecutor.prepareTool(ProductInfo2(location, item, null), task, sU.a())
      // A prepared result of any other type throws ClassCastException, which the catch below
      // handles like any other failure.
      executeInstall(lock, installation.result as Installation, isProgrammatic)
    } catch (e: Throwable) {
      W7.d(e, strings[6] + item.version + strings[9])
      // When the task is not busy, the failure is reported and shown. If Installation.state was
      // non-null when the update began, the method returns and skips the second report, while
      // finally still runs.
      if (!task.isBusy) {
        eventLog.reportOptionalAction(strings[43], task.digits, item.title, strings[13], isProgrammatic)
        notifyError(e.message ?: strings[22])
        if (installState != null)
          return
      }
      eventLog.reportOptionalAction(strings[17], task.digits, item.title, strings[44], isProgrammatic)
    } finally {
      // Runs on success and on failure, so the busy flag clears and the task stops however the
      // install ends.
      lock.release()
      task.stop()
    }
  }

  private fun beginInstall(item: ItemId, isProgrammatic: Boolean) {
    // Items with a non-matching name are rejected before the busy flag is touched, so they never
    // block another install.
    if (!instance.matches(item.name)) {
      notifyError(strings[20])
      return
    }

    val lock = tryAcquireLock()
    // Null means an install already holds the flag. Programmatic callers get only the log line.
    if (lock == null) {
      W7.a(strings[14])
      if (!isProgrammatic) {
        notifyError(strings[18])
      }
      return
    }

    // The lock is passed on with the item and flag. This method does not release it after
    // launching.
    CoroutineLauncher.instance.launch(StartTaskAction2(this, item, lock, isProgrammatic))
  }

  private fun executeInstall(lock: ItemSource, installation: Installation, isProgrammatic: Boolean) {
    W7.a(strings[32])
    val installer = requestExecutor.createTask(installation)
    if (installer == null) {
      W7.a(strings[24] + installation + strings[40])
      notifyError(strings[0] + installation.source.state)
      lock.release()
      return
    }
    // The arguments are two fixed entries, strings[1] and this process's id. On macOS, a fixed
    // entry and the canonical path of the parent directory are appended.
    var pars: List<String> = sU.b(strings[34], strings[46], strings[1], currentPid().toString())
    if (PlatformInfo.isMac()) {
      val parentDir = ToolboxPaths2.getParentDir()
      W7.b(strings[29] + parentDir)
      pars = sU.a(sU.a(pars, strings[25]), parentDir.canonicalPath)
    }
    try {
      installer.install(pars)
      W7.b(strings[27])
      // On success the lock is not released here; the finally block in runUpdate releases it.
      finalizer.finish()
    } catch (thr: Throwable) {
      W7.b(thr, strings[41] + thr.message)
      notifyError(thr.message ?: strings[11])
      lock.release()
    }
  }

  private fun currentPid(): Long = ProcessHandle.current().pid()

  private fun notifyError(s: String) {
    messenger.show(strings[15] + s)
  }

  /**
   * A previous value of false means this call set the flag and gets a handle. True means the
   * updater was already busy, which yields null.
   */
  private fun tryAcquireLock(): LockHandle? = if (busy.compareAndExchange(false, true)) null else LockHandle(this)

  private fun refreshState() {
    // The old details are captured before the swap. A change only in the release field triggers no
    // dispatch.
    val old = state.get().details.toMutableObject()
    state.set(stateProvider.checkForUpdate())
    if (old != state.get().details) {
      eventBus.dispatch(initialRequestBody)
    }
  }

  companion object {
    private val strings: Array<String> = arrayOfNulls<String>(47).let { table ->
      val next = unpack(table, 0, "", 12, 14)
      unpack(table, next, "", 15, 42)
      @Suppress("UNCHECKED_CAST")
      table as Array<String>
    }
    internal val instance: ChannelMatcher = ChannelMatcher()

    // Each chunk after the first is preceded by a char holding its length.
    private fun unpack(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
      var count = start
      var chunkLength = firstLength
      var index = 0
      while (true) {
        target[count++] = decodeString(key, decodeChars(packed.substring(index, index + chunkLength)))
        index += chunkLength
        if (index >= packed.length) {
          // Returns the next free slot, which lets successive calls append to one table.
          return count
        }
        chunkLength = packed[index].code
        index++
      }
    }

    private fun decodeChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x23).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 80
          1 -> 125
          2 -> 12
          3 -> 16
          4 -> 88
          5 -> 98
          else -> 35
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
