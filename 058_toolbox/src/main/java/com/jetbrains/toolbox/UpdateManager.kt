/*
 * Coordinates checking for, installing and launching an update of one product channel. The update
 * state sits in an AtomicReference that refreshState replaces from stateFactory, and changes are
 * published on logEvents as a report. An update begins in applyUpdate or accept. startUpdate
 * checks the channel and claims the busy lock, then hands the product and lock handle to
 * LogAndDispatch on CoroutineLauncher. runUpdate installs the product into a cache location, and
 * installPackage launches it with the current process id.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.tinylog.a.W7

class UpdateManager(
    private val settings: Repository,
    private val cacheStore: VersionManager,
    private val fileStore: CacheInstaller,
    private val notifier: Logger,
    private val processLauncher: AppContext,
    private val downloader: TaskRegistry,
    private val eventBus: StateManager,
    private val networkClient: ConfigReport,
    private val diagnostics: ToolActionLogger,
    private val stateFactory: UpdateChecker,
    private val channelHolder: ChannelHolder,
) : ProductHandler {
    init {
        // Kotlin runs this block before the property initializers declared below it, so the
        // listeners must not reach state, busy or logEvents while subscribing.
        this.settings.refreshState.subscribe(ReloadTrigger(this))
        this.eventBus.historyFlow.subscribe(ReloadPairListener(this))
        this.cacheStore.eventFlow.subscribe(SyncTrigger(this))
    }

    private val logEvents = ListenerRegistry<fR?>()

    /**
     * Set while an update holds the lock. It is claimed in tryAcquireLock and cleared by
     * UpdateLockHandle.execute.
     */
    internal val busy = AtomicBoolean(false)

    /**
     * Starts with no build, so hasPendingUpdate stays false until refreshState stores a result.
     */
    private val state: AtomicReference<UpdateCheckResult> = AtomicReference(
        UpdateCheckResult(
            available = false,
            build = null,
            download = JsonHelper.createObject(),
        )
    )

    fun observeLog(): StateFlow<fR?> = logEvents.flow

    /**
     * state is read twice, in hasPendingUpdate and again below, so a build seen by the check can
     * be gone by the second read. The null branch covers that case and reports an error only for
     * non-interactive calls.
     */
    fun applyUpdate(interactive: Boolean) {
        if (!hasPendingUpdate()) return

        val current = state.get().build
        if (current == null) {
            W7.i.a(strings[35])

            if (!interactive) {
                logError(strings[40])
            }
            return
        }

        this.startUpdate(currentBuild = current, interactive = interactive)
    }

    /**
     * Starts from the object JsonHelper.getObject returns for the stored download, then passes the
     * current busy flag to its a method under strings[38].
     */
    fun buildReport(): fR {
        val result = JsonHelper.getObject(state.get().download)
        result.a(strings[38], busy.get())
        return result
    }

    fun hasPendingUpdate(): Boolean {
        return state.get().build != null
    }

    /**
     * Selects products whose name matches ChannelMatcher's expected entry. accept then starts a
     * non-interactive update for them.
     */
    override fun test(product: ProductEntry): Boolean {
        return ChannelMatcher.isExpectedChannel(product.name)
    }


    override fun accept(product: ProductEntry) {
        this.startUpdate(
            currentBuild = product,
            interactive = false,
        )
    }


    private fun runUpdate(
        onComplete: Action,
        product: ProductEntry,
        interactive: Boolean,
    ) {
        // The task's digits field tags each usage report sent below.
        val task: DownloadTask =
            this.processLauncher.createDownloadTask(
                strings[22],
                Priority.INDETERMINATE,
            )

        val cacheDir = this.fileStore.resolvePath(strings[33], strings[41])
        // A non-null flag table makes a failure return early once the task has stopped running,
        // which skips the second report.
        val cacheScope: IntArray? = ProductDescriptor.flagTable()

        val location = ChannelLocation(
            shouldCreate = false,
            installPath = cacheDir,
            version = strings[4],
            policy = strings[42]
        )

        this.diagnostics.reportExtensionUsage(
            strings[10],
            task.digits, product.title, interactive = interactive
        )

        try {
            val installation = cacheStore.install(
                Installation(
                    location = location,
                    content = product,
                    entry = null as LocalProduct?,
                ), task, emptyList()
            )

            // The installed product is cast to ProductDescriptor. A product of another type
            // throws, and the catch below handles it.
            this.installPackage(onComplete, installation.product as ProductDescriptor, interactive)
        } catch (error: Throwable) {
            W7.i.d(
                error, strings[13] + product.version + strings[20]
            )

            // When the task has stopped, the failure is reported with strings[15] and logged.
            // Otherwise only the strings[7] report runs.
            if (!task.isRunning) {
                this.diagnostics.reportExtensionUsage(
                    strings[15],
                    task.digits,
                    product.title,
                    strings[2],
                    interactive
                )

                val detail = error.message ?: strings[43]
                this.logError(detail)

                // Returning here still runs the finally block.
                if (cacheScope != null) return
            }

            this.diagnostics.reportExtensionUsage(
                strings[7],
                task.digits,
                product.title,
                strings[21],
                interactive
            )
        } finally {
            // Runs on every exit from the try, including the early return above. onComplete
            // executes before the task is finished.
            onComplete.execute()
            task.finish()
        }
    }

    private fun startUpdate(currentBuild: ProductEntry, interactive: Boolean) {
        // Rejects any product outside the expected channel before touching the lock.
        if (!ChannelMatcher.isExpectedChannel(currentBuild.name)) {
            this.logError(strings[34])
            return
        }

        // A null handle means the busy flag was already set. The error is reported only for
        // non-interactive calls.
        val handle: UpdateLockHandle? = this.tryAcquireLock()
        if (handle == null) {
            W7.i.a(strings[39])

            if (!interactive) {
                logError(strings[28])
            }
            return
        }

        // The lock stays held after this returns and is cleared only when the handle's execute
        // runs.
        CoroutineLauncher.instance.launch(
            LogAndDispatch(
                this, currentBuild, handle, interactive
            )
        )
    }

    private fun installPackage(onDone: Action, localProduct: ProductDescriptor, isAutomatic: Boolean) {
        W7.i.a(strings[31])

        // A null session means there is nothing to launch, so the error is logged and onDone runs
        // at once.
        val launcher = this.cacheStore.newSession(localProduct)
        if (launcher == null) {
            W7.i.a(strings[44] + localProduct + strings[32])
            this.logError(strings[23] + localProduct.raw.cachedInts)
            onDone.execute()
            return
        }

        var args = listOf(
            strings[29],
            strings[24],
            strings[12],
            this.currentPid().toString()
        )

        // Snap installs append one more option, followed by the canonical path of the install
        // parent directory.
        if (PlatformInfo.isSnapPackage()) {
            val installPrefix = AppPaths.getInstallParentDir()
            W7.i.b(strings[11] + installPrefix)

            args = args + strings[45] + installPrefix.canonicalPath
        }

        try {
            // On success, channelHolder.clear emits the clear event and onDone is not called here.
            // On a thrown error, the message or a fallback string is logged and onDone runs.
            launcher.launchWithOptions(args)
            W7.i.b(strings[6])
            channelHolder.clear()
        } catch (error: Throwable) {
            W7.i.b(error, strings[16] + error.message)
            this.logError(error.message ?: strings[46])
            onDone.execute()
        }
    }

    private fun currentPid(): Long {
        return ProcessHandle.current().pid()
    }

    private fun logError(reason: String) {
        this.notifier.logDebug(strings[27] + reason)
    }

    /**
     * compareAndExchange returns the old value. False means the flag was free and is now set, so a
     * handle is returned. True leaves the flag set and yields null, so of two racing callers only
     * one gets a handle.
     */
    private fun tryAcquireLock(): UpdateLockHandle? {
        return if (!busy.compareAndExchange(false, true)) UpdateLockHandle(this) else null
    }

    /**
     * Compares the old download object with the new one by equals and notifies logEvents with a
     * fresh report only when they differ, so repeated identical checks publish nothing.
     */
    private fun refreshState() {
        val previousReport = JsonHelper.getObject(state.get().download)
        state.set(stateFactory.checkForUpdate())
        if (previousReport != state.get().download) {
            logEvents.notifyListeners(buildReport())
        }
    }

    companion object {
        private val strings: Array<String>

        // Unpacks the two encoded segments of the string table.
        init {
            // The table is filled in two segments with different first lengths and keys.
            // decodeInto returns the next free index, so the second segment continues where the
            // first stopped.
            val table = arrayOfNulls<String>(47)
            val next = decodeInto(table, 0, "", '\u000f', 53)
            decodeInto(table, next, "", '\u0010', 76)
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        /**
         * The first chunk length is firstLength. Each later length is the char at the current
         * offset, which the next increment then skips.
         */
        private fun decodeInto(target: Array<String?>, start: Int, encoded: String, firstLength: Char, key: Int): Int {
            var index = start
            var length = firstLength.code
            var offset = -1
            while (true) {
                offset++
                target[index++] = decode(key, prepare(encoded.substring(offset, offset + length)))
                offset += length
                if (offset >= encoded.length) return index
                length = encoded[offset].code
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                // Masks cycle every seven chars. With key 53, position 9 takes mask 120 and is
                // XORed with 53 xor 120 = 77.
                val mask = when (position % 7) {
                    0 -> 41
                    1 -> 84
                    2 -> 120
                    3 -> 117
                    4 -> 84
                    5 -> 32
                    else -> 25
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
