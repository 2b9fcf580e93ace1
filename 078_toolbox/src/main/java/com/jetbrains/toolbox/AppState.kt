/*
 * Coordinates installing and launching an update, keeping the latest UpdateInfo in an atomic
 * reference that refreshState replaces with the checker's result. Whenever the download part of
 * that state changes, it publishes a request object to listeners. An install starts from
 * applyUpdate or scheduleInstall, must pass the title check and take the busy flag through a
 * ReleaseGuard, and then runs as a coroutine task. runDownload installs through the item manager,
 * and processResponse launches the result with the current process id and then shuts the app down.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.b.sU
import org.tinylog.a.W7
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class AppState(
    private val config: Config,
    internal val executor: ItemManager2,
    private val fileLocator: InstallManager,
    private val notifier: Notifier,
    internal val progressTracker: ProgressManager,
    internal val settings: TaskRegistry,
    private val productRepository: SettingsStore2,
    private val processLauncher: PropertyReporter,
    private val eventReporter: UsageLogger,
    private val clock: UpdateChecker3,
    private val cleanupService: AppContext2
) : ItemHandler {
    /**
     * Kotlin runs this block before the property initializers declared below it, so any handler
     * that calls back synchronously during subscribe would see results, busy and state not yet
     * set.
     */
    init {
        config.getChanges().subscribe(ReloadHandler2(this))
        productRepository.getStateFlow().subscribe(ReloadOnChangeHandler(this))
        executor.getState().subscribe(ScheduleHandler(this))
    }

    private val results = ListenerRegistry<fR>()
    internal val busy = AtomicBoolean(false)
    /**
     * Starts with no pending update and an empty download object until refreshState stores the
     * checker's result.
     */
    private val state = AtomicReference(UpdateInfo(false, null, ItemUtils.objectOf()))

    fun getResults(): StateFlow<fR> = results.getFlow()

    /**
     * When z is true, the user-visible errors are suppressed; z is also passed through to
     * startInstall. The state is read twice, so a refresh between the check and the read can leave
     * the update null, which takes the logged branch.
     */
    fun applyUpdate(z: Boolean) {
        if (hasPendingUpdate()) {
            val item = state.get().getUpdate()
            if (item != null) {
                startInstall(item, z)
            } else {
                W7.i.a(strings[23])
                if (!z) {
                    showError(strings[16])
                }
            }
        }
    }

    /**
     * Builds a mutable copy of the current download object and adds the busy flag under a key, so
     * listeners can tell whether an install is running.
     */
    fun buildRequest(): fR {
        val r = ItemUtils.toMutableObject(state.get().getDownload())
        r.a(strings[33], busy.get())
        return r
    }

    fun hasPendingUpdate(): Boolean = state.get().getUpdate() != null

    /**
     * Uses the same title check that gates startInstall.
     */
    override fun isCompatible(item: AppInfo): Boolean = AppState.validator.matchesExpected(item.getTitle())

    override fun scheduleInstall(item: AppInfo) {
        startInstall(item, false)
    }

    /**
     * Reports a start event, installs the item under an indeterminate progress task and hands the
     * resulting ProductDescriptor to processResponse. The finally block always releases the guard
     * and unregisters the progress task, whether the install succeeded, failed or was cancelled.
     */
    internal fun runDownload(releasable: Releasable, item: AppInfo, z: Boolean) {
        val p1 = strings
        val transfer = progressTracker.createTask(p1[9], ProgressKind.INDETERMINATE)
        val file = fileLocator.resolveFile(p1[43], p1[38])
        // Captured before the install; if it is non-null, a failed and uncancelled install returns
        // early and skips the final report event.
        val states = ProductDescriptor.getState()
        val installation = ChannelInstallation(false, file, p1[34], p1[18])
        val numericId = transfer.getNumericId()
        val displayName = item.getDisplayName()
        eventReporter.reportToolActionFlag(p1[42], numericId, displayName, null, z)

        try {
            val state2 = executor.install(LaunchInfo(installation, item, null), transfer, sU.a()).getResult() as ProductDescriptor
            processResponse(releasable, state2, z)
        } catch (error: Throwable) {
            val p2 = strings
            val subtitle = item.getSubtitle()
            W7.i.d(error, p2[35] + subtitle + p2[6])
            // A cancelled transfer skips the error report and notification and goes straight to
            // the final event.
            if (!transfer.isCancelled()) {
                val numericId2 = transfer.getNumericId()
                val displayName2 = item.getDisplayName()
                eventReporter.reportToolActionFlag(p2[11], numericId2, displayName2, p2[46], z)
                var message = error.message
                showError(message ?: strings[21])
                // Returning here still runs the finally block; only the last report event is
                // skipped.
                if (states != null) {
                    return
                }
            }
            val numericId3 = transfer.getNumericId()
            eventReporter.reportToolActionFlag(p2[10], numericId3, item.getDisplayName(), p2[12], z)
        } finally {
            releasable.release()
            transfer.unregister()
        }
    }

    /**
     * If the item manager can't create a launcher, or the launch throws, this shows an error and
     * releases the guard. On success it logs and calls cleanupService.shutdown without releasing
     * the guard itself.
     */
    private fun processResponse(releasable: Releasable, response: ProductDescriptor, z: Boolean) {
        val p1 = strings
        W7.i.a(p1[41])
        val launcher = executor.createTaskFor(response)
        if (launcher == null) {
            W7.i.a(p1[37] + response + p1[0])
            showError(p1[17] + response.getHandle().getState())
            releasable.release()
            return
        }

        // The last argument is this process's id, taken from ProcessHandle.
        val ss = arrayOf(p1[30], p1[20], p1[31], AppState.getCurrentPid().toString())
        var list = sU.b(*ss)
        // When isMac reports true, one more argument and then the canonical path of the install
        // root are appended to the list.
        if (Charsets.instance.isMac()) {
            val file = AppPaths.instance.getInstallRootDir()
            W7.i.b(p1[26] + file)
            list = sU.a(sU.a(list, p1[1]), file.getCanonicalPath())
        }
        try {
            launcher.launch(list)
            W7.i.b(p1[44])
            cleanupService.shutdown()
        } catch (error: Throwable) {
            W7.i.b(error, p1[22] + error.message)
            var message = error.message
            showError(message ?: p1[15])
            releasable.release()
        }
    }

    private fun startInstall(item: AppInfo, z: Boolean) {
        if (!AppState.validator.matchesExpected(item.getTitle())) {
            showError(strings[27])
            return
        }
        val guard = tryAcquireLock()
        if (guard == null) {
            W7.i.a(strings[19])
            if (!z) {
                showError(strings[4])
            }
            return
        }
        // The guard travels with the task, so the busy flag stays set until that guard is
        // released.
        CoroutineLauncher.launch(StartActionTask(this, item, guard, z))
    }

    private fun showError(str: String) {
        notifier.show(strings[45] + str)
    }

    // Returns a guard that clears the busy flag, or null if an install is already running.
    private fun tryAcquireLock(): ReleaseGuard? = if (!busy.compareAndExchange(false, true)) ReleaseGuard(this) else null

    /**
     * Snapshots the download object before replacing the state. A fresh request is dispatched only
     * when the new download object is not equal to the snapshot, so an unchanged check produces no
     * event.
     */
    internal fun refreshState() {
        val request = ItemUtils.toMutableObject(state.get().getDownload())
        state.set(clock.check())
        if (request != state.get().getDownload()) {
            results.dispatch(buildRequest())
        }
    }

    companion object {
        @JvmField
        val validator = ExpectedNameChecker()

        private val strings: Array<String>
        /**
         * Each character is XORed with i XOR a mask chosen by its position modulo 7; for i = 26,
         * position 0 uses 26 xor 17 = 11. A one-character input first gets an extra XOR with 0x43.
         * Results are interned.
         */
        private fun xor0C53(i: Int, str: String): String {
            val arr = str.toCharArray()
            if (arr.size < 2) arr[0] = (arr[0].code xor 0x43).toChar()
            for (i2 in arr.indices) {
                val gen: Int = when (i2 % 7) {
                    0 -> 17
                    1 -> 119
                    2 -> 87
                    3 -> 110
                    4 -> 22
                    5 -> 85
                    else -> 67
                }
                arr[i2] = (arr[i2].code xor (i xor gen)).toChar()
            }
            return (String(arr) as java.lang.String).intern()
        }

        private fun getCurrentPid(): Long = ProcessHandle.current().pid()

        // Decodes the string table in two passes with different keys.
        init {
            // Entries are length-prefixed: the first is read with the starting length, and after
            // each entry the next character gives the length of the following one. The first pass
            // uses key 26 and length 7; when its input runs out, the second pass resets, uses key
            // 124 and length 15, and fills the same 47-slot array.
            var str = ""
            val strArr = arrayOfNulls<String>(47)
            var length = "".length
            var length2 = 0
            var i2 = 7
            var i1 = -1
            loop0@ while (true) {
                var length3 = 26
                i1++
                var substring = str.substring(i1, i1 + i2)
                var i5 = -1
                while (true) {
                    val str2 = xor0C53(length3, substring)
                    if (i5 == 0) {
                        strArr[length2++] = str2
                        i1 += i2
                        if (i1 < length) {
                            i2 = str[i1].code
                        } else {
                            break@loop0
                        }
                    } else {
                        strArr[length2++] = str2
                        i1 += i2
                        if (i1 < length) {
                            i2 = str[i1].code
                            continue@loop0
                        }
                        str = ""
                        length = "".length
                        i2 = 15
                        i1 = -1
                    }
                    length3 = 124
                    i1++
                    substring = str.substring(i1, i1 + i2)
                    i5 = 0
                }
            }
            strings = strArr as Array<String>
        }
    }
}
