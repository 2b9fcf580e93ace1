/*
 * Coordinates a self-update: it keeps the latest update state, publishes a snapshot to observers
 * when that state changes, and runs the download and the installer launch. checkAndUpdate and
 * installUpdate both go through scheduleUpdate, which checks the publisher, takes the single
 * inProgress flag through tryAcquireLock and hands the work to a background executor.
 * runUpdateWithLock downloads the release and calls launchInstaller, which starts the installer
 * and then shuts the application down. The LockReleaser passed along is released in
 * runUpdateWithLock's finally block, so a later update can start.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import org.tinylog.a.W9
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class UpdateController(private val settings: UpdateSettings,
                       private val client: DownloadService,
                       private val paths: AppPaths,
                       private val notifier: Notifier,
                       private val scheduler: ActivityManager,
                       private val context: ToolboxContext,
                       private val bus: EventBus,
                       private val dispatcher: TaskDispatcher,
                       private val tracker: UsageTracker,
                       private val stateProvider: UpdateStateProvider,
                       private val sink: ApplicationLifecycle) : UpdateHandler {

    companion object {
        private val strings: Array<String> = decodeStrings()
        private val checker: TargetPackageChecker = TargetPackageChecker()

        // Builds the string table from its two encoded segments.
        private fun decodeStrings(): Array<String> {
            // The first segment fills the table from slot 0, and the second continues at the index
            // the first one returns.
            val table = arrayOfNulls<String>(47)
            val index = decodeSegment("", '\u000c'.code, 6, table, 0)
            decodeSegment("", '\u0014'.code, 28, table, index)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Each chunk is preceded by a char holding its length; returns the next free table slot.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var chunkLength = firstLength
            var position = -1
            while (true) {
                position++
                table[index++] = decode(key, toChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= data.length) {
                    return index
                }
                chunkLength = data[position].code
            }
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x76).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 66
                    1 -> 18
                    2 -> 81
                    3 -> 99
                    4 -> 73
                    5 -> 24
                    else -> 118
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * A change in the settings, a bus event or a change in the download client each call
     * refreshState, which may publish to observers.
     */
    init {
        this.settings.changes().subscribe { refreshState() }
        this.bus.events().subscribe { refreshState() }
        this.client.changes().subscribe { refreshState() }
    }

    private val observers: EventPublisher<fR> = EventPublisher()
    /**
     * True while an update owns the lock. tryAcquireLock sets it and LockReleaser.release clears
     * it.
     */
    internal val inProgress: AtomicBoolean = AtomicBoolean(false)
    /**
     * Starts with no release info, so isActive is false and checkAndUpdate does nothing until
     * refreshState stores a provider state.
     */
    private val state: AtomicReference<UpdateState> = AtomicReference(UpdateState(false, null, Collections.objectOf()))

    fun getObservable(): EventStream<fR> {
        return observers.getView()
    }

    fun checkAndUpdate(force: Boolean) {
        if (!this.isActive()) {
            return
        }
        val releaseInfo = this.state.get().releaseInfo
        if (releaseInfo == null) {
            W9.i.a(strings[28])
            // A forced call gives the user no error message, and only the log records the missing
            // release.
            if (!force) {
                this.notifyError(strings[22])
            }
            return
        }

        this.scheduleUpdate(releaseInfo, force)
    }

    fun buildRequest(): fR {
        // Works on a copy so that adding the in-progress flag leaves the stored status unchanged.
        val copy = Collections.deepCopy(this.state.get().status as fN)
        copy.a(strings[44], this.inProgress.get())
        return copy
    }

    fun isActive(): Boolean {
        return this.state.get().releaseInfo != null
    }

    override fun isAllowed(info: ReleaseInfo): Boolean {
        return checker.isTargetPackage(info.publisher)
    }

    override fun installUpdate(info: ReleaseInfo) {
        this.scheduleUpdate(info, false)
    }

    /**
     * Runs on the executor thread. It starts an activity, reports the attempt, downloads the
     * release and launches the installer, and on failure it reports the failure and tells the
     * user.
     */
    private fun runUpdateWithLock(target: InstallTarget, releaseInfo: ReleaseInfo, force: Boolean) {
        val activity = this.scheduler.startActivity(strings[46], Priority.INDETERMINATE)

        val props: Array<ReleaseInfo>? = AppContext.getSharedValues()
        val downloadFile = this.paths.resolve(strings[10], strings[41])
        val location = ChannelLocation(false, downloadFile, strings[20], strings[1])
        this.tracker.reportAction(strings[16], activity.getNumericId(), releaseInfo.version, force = force)

        try {
            val item = ItemWithDetails(location, releaseInfo, null)
            val task = this.client.download(item, activity, emptyList())
            // join blocks this background thread until the download finishes or throws.
            this.launchInstaller(target, task.join() as AppContext, force)
        } catch (e: Throwable) {
            val error = e
            W9.i.d(error, strings[3] + releaseInfo.displayName + strings[42])

            // A cancelled activity skips the error notice and goes straight to the second report.
            // If the activity was not cancelled and props is non-null, the method returns after
            // the first report, but finally still runs.
            if (!activity.isCancelled()) {
                this.tracker.reportAction(strings[25], activity.getNumericId(), releaseInfo.version, strings[34], force)
                this.notifyError(error.message ?: strings[45])
                if (props != null) {
                    return
                }
            }

            this.tracker.reportAction(strings[33], activity.getNumericId(), releaseInfo.version, strings[29], force)
        } finally {
            // Runs on every path, even after launchInstaller has already released the lock on a
            // failure. In that case release only logs.
            target.release()
            activity.unregister()
        }
    }

    private fun scheduleUpdate(releaseInfo: ReleaseInfo, force: Boolean) {
        if (!checker.isTargetPackage(releaseInfo.publisher)) {
            this.notifyError(strings[4])
            return
        }

        // Null means another update already holds the flag, so nothing is scheduled.
        val updateLock = this.tryAcquireLock()
        if (updateLock == null) {
            W9.i.a(strings[31])

            if (!force) {
                this.notifyError(strings[35])
            }
            return
        }

        // Ownership of the lock passes to the background task, which must release it.
        AsyncExecutor.shared.execute {
            runUpdateWithLock(updateLock, releaseInfo, force)
        }
    }

    private fun launchInstaller(target: InstallTarget, ctx: AppContext, force: Boolean) {
        W9.i.a(strings[30])

        val updateResult: Operation? = this.client.findInstaller(ctx)

        // When no installer is found, the user sees the archive's file name, and the lock is
        // released here as well as in the caller's finally block.
        if (null == updateResult) {
            W9.i.a(strings[2] + ctx + strings[12])

            val message = ctx.archive().fileName()
            val attemptedMessage = strings[0] + message
            this.notifyError(attemptedMessage)
            target.release()
            return
        }

        // The current process id is the last base argument, and an install path pair is appended
        // only on platforms that require it.
        val args = listOf(strings[18], strings[9], strings[40], "${this.currentPid()}")
        val param = if (CurrentPlatform.current.requiresInstallPath()) {
            val currentDir: File = AppDirs.instance.installDir()

            W9.i.b(strings[36] + currentDir)
            args + strings[5] + currentDir.canonicalPath
        } else {
            args
        }

        try {
            updateResult.launch(param)

            W9.i.b(strings[13])
            // Shutdown happens only after launch returns without throwing.
            this.sink.shutdown()
        } catch (e: Throwable) {
            W9.i.b(e, strings[17] + e.message)
            val message = e.message ?: strings[26]
            this.notifyError(message)
            target.release()
        }
    }

    private fun currentPid(): Long {
        return ProcessHandle.current().pid()
    }

    private fun notifyError(message: String) {
        val fullMessage = strings[8] + message
        this.notifier.showError(fullMessage)
    }

    private fun tryAcquireLock(): LockReleaser? {
        // compareAndExchange returns the previous value. false means this call set the flag, so
        // the caller now owns the lock.
        val success = !this.inProgress.compareAndExchange(false, true)
        return if (success) LockReleaser(this) else null
    }

    private fun refreshState() {
        // The snapshot is taken before the set so the comparison can see a change. Equal statuses
        // publish nothing.
        val copy = Collections.deepCopy(this.state.get().status as fN)

        this.state.set(this.stateProvider.currentState())

        if (copy != this.state.get().status) {
            this.observers.publish(this.buildRequest())
        }
    }
}
