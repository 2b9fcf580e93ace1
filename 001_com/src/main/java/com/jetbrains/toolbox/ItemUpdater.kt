/*
 * Manages self-update of the application. It keeps a snapshot of the latest update check,
 * republishes that snapshot's message to subscribers when it changes, and drives the download and
 * relaunch of a new build. Changes from the feed source, settings and downloader each call
 * refreshState, which replaces the snapshot with a fresh result from the update checker. An update
 * request goes from checkForUpdate or acceptsSuspend to downloadCheck (the requirements gate),
 * then startInstall on the task manager, the download, and finally applyUpdate. applyUpdate starts
 * the new launcher and shuts the application down through the signal hub, while failures are
 * logged, counted in statistics and shown to the user.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.Build
import org.tinylog.kotlin.Logger
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class ItemUpdater(

    private val scope: FeedSource,
    private val downloader: ToolboxOwner,
    private val fileResolver: AppDirManager,
    private val dialogs: Notifier,
    private val progressDialog: RefreshManager,
    private val executor: TaskManager,
    private val settings: SettingsManager,

    private val tracker: CapabilityFilter,
    private val analytics: ToolboxStatistics,
    private val stateSource: UpdateChecker2,
    private val reporter: SignalHub
) : FeedItemFilter {

    /**
     * Kotlin runs initialisers in declaration order, so these subscriptions are registered before
     * state, busy and snapshot below are assigned.
     */
    init {
        scope.getChanges().subscribe { refreshState() }
        settings.getChanges().subscribe { refreshState() }
        downloader.getChanges().subscribe { refreshState() }
    }

    private val state = StateHolder<VersionCheckMessage>()
    private val busy = AtomicBoolean(false)
    private var snapshot = UpdateCheck(false, null, VersionCheckMessage())

    fun getStateFlow(): StateStream<VersionCheckMessage> {
        return state.getEmitter()
    }

    fun getState(): VersionCheckMessage {
        // The stored message is combined with the current busy flag, so readers get a view that
        // reflects whether work is in progress.
        return snapshot.getMessage().getEmitterState(busy.get())
    }

    fun hasUpdate(): Boolean {
        return snapshot.getRelease() != null
    }

    /**
     * A build passes this filter whenever its requirements are non-null; nothing else about the
     * build is checked.
     */
    override fun accepts(item: Build): Boolean {
        return isSupported(item.getRequirements())
    }

    /**
     * Always treated as a manual request, so install failures end in a user-visible message rather
     * than staying silent.
     */
    override suspend fun acceptsSuspend(feedItem: Build) {
        downloadCheck(feedItem, false)
    }

    /**
     * With no release in the snapshot this returns without telling the user; the null branch below
     * reports only on a manual request.
     */
    suspend fun checkForUpdate(automaticUpdate: Boolean) {
        if (!hasUpdate()) {
            return
        }
        val item = snapshot.getRelease()
        if (item == null) {
            Logger.a(strings[44])
            if (!automaticUpdate) {
                val text: String = i18n.tr(strings[36])
                dialogs.showMessage(text)
            }
            return
        }
        downloadCheck(item, automaticUpdate)
    }

    /**
     * Looks up a launcher for the downloaded tool and starts it with fixed arguments plus this
     * process's id, optionally adding the data directory. The application is shut down only after
     * the launch call returns without throwing.
     */
    internal suspend fun applyUpdate(it: InstalledTool, automaticUpdate: Boolean) {
        Logger.a(strings[33])
        val k = this.downloader.findLauncher(it)
        if (k == null) {
            Logger.a(StringBuilder().append(strings[1]).append(it).append(strings[43]).toString())
            val text: String = i18n.tr(strings[12], it.getApplication().getName())
            this.dialogs.showMessage(text)
            return
        } else {
            val args = mutableListOf(strings[20], strings[8], strings[40], currentPid().toString())
            var list: List<String> = args
            if (ShellLaunchersEvent.isEnabled()) {
                val file: File = Settings.getDataDirectory()
                Logger.info(StringBuilder().append(strings[37]).append(file).toString())
                // The + operator builds a new list, so args itself is left unchanged.
                list = list + strings[21] + file.canonicalPath
            }

            try {
                k.launch(list)
                Logger.info(strings[13])
                reporter.shutdown()
            } catch (e: Throwable) {
                Logger.b(e, StringBuilder().append(strings[46]).append(e.message).toString())
                val text: String = i18n.tr(strings[45])
                dialogs.showMessage(text)
            }
        }
    }

    private fun currentPid(): Long {
        return ProcessHandle.current().pid()
    }

    /**
     * A notification goes out only when the new message differs from the previous one, so repeated
     * identical checks stay quiet.
     */
    internal suspend fun refreshState() {
        val previous = snapshot.getMessage()
        this.snapshot = this.stateSource.check()
        if (previous != snapshot.getMessage()) {
            val current = getState()
            this.state.dispatch(current)
        }
    }

    /**
     * Opens an indeterminate progress task, records a start event, downloads the build and applies
     * it. The finally block closes the task on every path, including failures.
     */
    internal suspend fun startInstall(item: Build, automaticUpdate: Boolean) {
        val progressText: String = i18n.tr(strings[23])
        val task = progressDialog.showProgress(progressText, ProgressMode.INDETERMINATE)
        val file: File = fileResolver.resolveFile(strings[25], strings[42])
        val target = DownloadTarget(false, file, strings[5], strings[11], true)
        analytics.logEvent(strings[15], task.getId(), item.getBuildNumber(), automaticUpdate = automaticUpdate)
        try {
            try {
                // getOrThrow turns a failed download result into an exception, which is handled by
                // the catch below together with any error from applyUpdate.
                val tool = downloader.download({ item }, target, task, emptyList()).getOrThrow()
                applyUpdate(tool, automaticUpdate)
            } catch (e: Throwable) {
                Logger.error(e, StringBuilder().append(strings[31]).append(item.getName()).append(strings[48]).toString())
                // A cancelled task is recorded as a separate statistics event and shows no dialog,
                // while any other failure shows an error message.
                if (!task.isCancelled()) {
                    analytics.logEvent(strings[16], task.getId(), item.getBuildNumber(), strings[6], automaticUpdate)
                    val text: String = i18n.tr(strings[9])
                    dialogs.showMessage(text)
                } else {
                    analytics.logEvent(strings[14], task.getId(), item.getBuildNumber(), strings[2], automaticUpdate)
                }
            }
        } finally {
            task.close()
        }
    }

    /**
     * Returns as soon as the install task is queued; the install itself runs later on the task
     * manager, so callers do not wait for it.
     */
    internal suspend fun downloadCheck(item: Build, automaticUpdate: Boolean) {
        if (!isSupported(item.getRequirements())) {
            val text: String = i18n.tr(strings[3])
            dialogs.showMessage(text)
            return
        }
        Logger.info(StringBuilder().append(strings[7]).append(item.getVersion()).toString())
        executor.launchTask { startInstall(item, automaticUpdate) }
    }

    companion object {
        private val strings: Array<String>

        // Decodes the string table at class initialisation
        init {
            // The 49 slots are filled from two tables in turn, and callers index strings by
            // position, so entry order matters.
            val decoded = arrayOfNulls<String>(49)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = '\u0018'
            var offset = -1
            var key = 41
            var lastTable = false
            while (true) {
                offset++
                decoded[count++] = decode(key, decodeChars(data.substring(offset, offset + chunk.code)))
                offset += chunk.code
                if (offset < length) {
                    chunk = data[offset]
                    continue
                }
                if (lastTable) {
                    break
                }
                data = ""
                length = data.length
                chunk = '2'
                offset = -1
                key = 78
                lastTable = true
            }
            strings = decoded as Array<String>
        }

        fun isSupported(requirements: Any?): Boolean = requirements != null

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1b).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask that cycles through seven
         * values by index. Results are interned, so equal entries share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 34
                    1 -> 123
                    2 -> 122
                    3 -> 74
                    4 -> 86
                    5 -> 66
                    else -> 27
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
