/*
 * Keeps Toolbox's own update decision and applies it. Each remote or local feed change runs
 * checkUpdateStatus, which recomputes the decision through the local filter and publishes a new
 * UpdateInfo on the status flow when the model changed. Both update and installFeedjetItem lead to
 * updateToItem. It waits for pending application actions, locks them, marks the status as locked
 * and installs the item into a local channel built on the spot. On success it starts the installed
 * item with arguments naming this process, then exits. myDecision and the lock flag are shared by
 * these paths, and currentStatus merges them into each emitted value.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.SnackbarManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

/**
 * In charge of updating Toolbox by installing new Toolbox installation.
 */
class UpdateManagerImpl(
    val remote: RemoteApplicationsAccess,
    private val locals: LocalApplications,
    private val localsFeed: LocalApplicationsFeed,
    private val notifications: Notifications,
    private val progressManager: ProgressManager,
    private val pendingActions: ApplicationPendingActions,
    private val settingsManager: SettingsManager,
    private val capabilities: Capabilities,
    private val statisticsManager: StatisticsManagerImpl,
    private val localFilter: UpdateManagerLocalApplicationsFilter,
    private val uiGlobalState: UIGlobalState,
    private val snackbarManager: SnackbarManager,
    private val commandLine: CommandLine,
    private val storageManager: StorageManagerImpl,
) : UpdateManager, RemoteFeedItemInstallHandler {
    /**
     * Latest result of localFilter.compute: nextUpdate is the item update() installs, and model is
     * the published UpdateInfo before the lock flag is merged in. It starts with no pending
     * update.
     */
    private var myDecision: UpdateManagerDecision = UpdateManagerDecision(false, null, UpdateInfo())
    /**
     * Set only inside the pending-actions lock in updateToItem, so every status built by
     * currentStatus shows whether a self-install is running.
     */
    private val myIsLocked: AtomicBoolean = AtomicBoolean(false)

    init {
        // Every remote feed refresh recomputes the decision.
        remote.onRemoteFeedUpdated { checkUpdateStatus() }
        // Turning auto-updates off clears autoApply in the current model at once, without waiting
        // for the next feed change. Turning them on changes nothing here.
        settingsManager.launch {
            settingsManager.settings.collect { settings ->
                if (!settings.enableToolboxAutoUpdates && myDecision.model.autoApply) {
                    myDecision = myDecision.copy(model = myDecision.model.copy(autoApply = false))
                    with(currentStatus()) {
                        state.emit(this)
                    }
                }
            }
        }

        // Local feed changes recompute on a worker thread, not on the callback's thread.
        locals.onLocalFeedUpdated { WorkerThread.runInThread { checkUpdateStatus() } }
    }

    /**
     * Current status of the update
     */
    private val state = MutableStateFlow(UpdateInfo())
    /**
     * Read-only view handed to callers, so only this class can emit.
     */
    override val status: StateFlow<UpdateInfo> = state.asStateFlow()

    override suspend fun update(automaticUpdate: Boolean) {
        if (!hasUpdate()) return

        // The decision is read again rather than trusted from hasUpdate, since checkUpdateStatus
        // may replace myDecision in between. Only a user-started update shows the error.
        val pendingUpdate = myDecision.nextUpdate
        if (pendingUpdate == null) {
            Logger.debug(STRINGS[17])
            if (!automaticUpdate) {
                notifications.showErrorMessage(i18n.tr(STRINGS[19]))
            }
            return
        }
        updateToItem(pendingUpdate, automaticUpdate)
    }

    /**
     * Copies the model, so myDecision itself never carries the live lock flag.
     */
    private fun currentStatus() = myDecision.model.copy(isLocked = myIsLocked.get())

    fun hasUpdate() = myDecision.nextUpdate != null

    /**
     * Only items whose application type is Toolbox itself are accepted from the feed.
     */
    override fun isSupportedFeedjetItem(item: RemoteFeedItem): Boolean = isSelf(item.applicationType)

    override suspend fun installFeedjetItem(feedItem: RemoteFeedItem) {
        updateToItem(feedItem, false)
    }

    /**
     * Rejects any item that is not Toolbox itself with an error message. automaticUpdate defaults
     * to false, as for feed-driven installs.
     */
    private suspend fun updateToItem(item: RemoteFeedItem, automaticUpdate: Boolean = false) {
        if (!isSelf(item.applicationType)) {
            notifications.showErrorMessage(i18n.tr(STRINGS[40]))
            return
        }

        Logger.info(STRINGS[50] + item)
        // The block runs only after all other pending application actions finish and while they
        // stay locked, so nothing else installs or launches during the update. The finally clears
        // the flag and republishes status even when install throws.
        pendingActions.waitNoPendingActionsAndLockAll {
            Logger.info(LOCK_STRINGS[0])
            try {
                myIsLocked.set(true)
                state.emit(currentStatus())
                install(item, automaticUpdate)
            } finally {
                myIsLocked.set(false)
                state.emit(currentStatus())
            }
        }
    }

    /**
     * Creates an indeterminate progress and records a start event. It then installs into a channel
     * built from the Toolbox channel dir with the self type and default channel. A failure is
     * logged and recorded as a cancel event when the progress was cancelled; otherwise it is
     * recorded as a failure event with an error message. The progress is closed on every path.
     */
    private suspend fun install(remoteItem: RemoteFeedItem, automaticUpdate: Boolean) {
        val progress = progressManager.createProgress(i18n.tr(STRINGS[28]), ActionProgress.ProgressType.INDETERMINATE)
        val currentVersionDir = localsFeed.getChannelDir(STRINGS[29], STRINGS[3])
        val dummyLocalChannel = LocalChannel(false, currentVersionDir, TOOLBOX_SELF_APPLICATION_TYPE, TOOLBOX_SELF_DEFAULT_UPDATE_CHANNEL, true)

        statisticsManager.event_UpdateSelf(STRINGS[9], progress.idForFUS(), remoteItem.build, automatically=automaticUpdate)
        try {
            // Only the first component of the install result, the installed item, is used.
            val (installedItem) = locals.install(InstallItem(dummyLocalChannel, remoteItem, null), dummyLocalChannel, progress, emptyList())
            onUpdateInstalled(installedItem, automaticUpdate)
        } catch (fail: Throwable) {
            Logger.error(fail, STRINGS[16] + remoteItem.version + STRINGS[7])
            // A cancelled install ends without an error message.
            if (progress.state.value.isCanceled) {
                statisticsManager.event_UpdateSelf(STRINGS[23], progress.idForFUS(), remoteItem.build, STRINGS[32], automaticUpdate)
            } else {
                statisticsManager.event_UpdateSelf(STRINGS[41], progress.idForFUS(), remoteItem.build, STRINGS[0], automaticUpdate)
                notifications.showErrorMessage(i18n.tr(STRINGS[37]))
            }
        } finally {
            progress.close()
        }
    }

    /**
     * Called when an update item was successfully installed. This method checks the status of the currently pending
     * update action, runs it and exits Toolbox
     * @param localItem the installed item
     */
    private suspend fun onUpdateInstalled(localItem: LocalFeedItem, automaticUpdate: Boolean) {
        Logger.debug(STRINGS[48])
        // A null action means the installed item cannot be launched. Toolbox then keeps running
        // and shows an error naming the item and its version.
        val updateAction = locals.run(localItem)
        if (updateAction == null) {
            Logger.debug(STRINGS[38] + localItem + STRINGS[34])
            notifications.showErrorMessage(i18n.tr(STRINGS[5], localItem.feedItem.presentableFullNameAndVersion))
            return
        }

        // The arguments always carry the current process id. Flags are appended for macOS, debug
        // mode and a hidden window.
        val arguments = mutableListOf(STRINGS[43], STRINGS[24], pid.toString())

        // On macOS the canonical path of the application dir is passed as well.
        if (OS.isMac) {
            val location = StandardPaths.applicationDir
            Logger.info(STRINGS[15] + location)
            arguments.add(STRINGS[10])
            arguments.add(location.canonicalPath)
        }

        if (commandLine.isDebug) {
            arguments.add(STRINGS[46])
        }

        // This flag is added only when no window is shown.
        if (!uiGlobalState.isWindowShown) {
            arguments.add(STRINGS[42])
        }

        // exitGracefully is reached only if start returns normally. If start throws, this process
        // keeps running and shows an error.
        try {
            updateAction.start(arguments)
            Logger.info(STRINGS[51])
            exitGracefully(statisticsManager)
        } catch (t: Throwable) {
            Logger.info(t, STRINGS[36] + t.message)
            notifications.showErrorMessage(i18n.tr(STRINGS[2]))
        }
    }

    /**
     * Id of the running JVM process, read on each access.
     */
    private val pid
        get() = ProcessHandle.current().pid()


    /**
     * Pick the first update available for self
     */
    internal suspend fun checkUpdateStatus() {
        // Old and new models are compared with equals. Recomputing an equal decision emits nothing
        // and does not repeat the incompatibility report, even when nextUpdate changed.
        myDecision.model.let { pastUpdate ->
            myDecision = localFilter.compute()
            if (pastUpdate != myDecision.model) {
                with(currentStatus()) {
                    reportOfIncompatibilities(this)
                    state.emit(this)
                }
            }
        }
    }

    /**
     * Issues are logged on every call. The snackbar appears only when the stored
     * compatibilityIssuesVersion differs from latestVersion. That version is stored only after
     * showSnackbar returns true, so a snackbar that does not return true is offered again on a
     * later change. It is launched in GlobalScope, so the caller does not wait for it.
     */
    private suspend fun reportOfIncompatibilities(updatesInfo: UpdateInfo) {
        if (updatesInfo.compatibilityIssues.isNotEmpty()) {
            Logger.info(STRINGS[14] + updatesInfo.compatibilityIssues.joinToString())

            if (storageManager.storage.value.compatibilityIssuesVersion != updatesInfo.latestVersion) {
                GlobalScope.launch  {
                    val info = SnackbarInfo.incompatibleUpdate(updatesInfo.latestVersion!!, updatesInfo.compatibilityIssues)
                    if (snackbarManager.showSnackbar(info) == true) {
                        storageManager.storage.update {
                            it.copy(compatibilityIssuesVersion = updatesInfo.latestVersion)
                        }
                    }
                }
            }
        }
    }

    companion object {
        // Encoded string tables, decoded when the class is loaded
        private val STRINGS: Array<String> = arrayOfNulls<String>(55).let { table ->
            val next = unpack(table, 0, "", '\u0006', 41, 0x4f, ::decodeMain)
            // The second table continues at the index returned by the first, filling the array
            // after its entries.
            unpack(table, next, "", '/', 29, 0x4f, ::decodeMain)
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private val SELF_STRINGS: Array<String> = arrayOfNulls<String>(2).let { table ->
            unpack(table, 0, "", '\u0007', 108, 0x47, ::decodeSelf)
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private val LOCK_STRINGS: Array<String> = arrayOfNulls<String>(2).let { table ->
            unpack(table, 0, "", '4', 35, 0x42, ::decodeLock)
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        /**
         * Type and channel given to the local channel that install builds.
         */
        @JvmField
        val TOOLBOX_SELF_APPLICATION_TYPE: String = STRINGS[20]
        @JvmField
        val TOOLBOX_SELF_DEFAULT_UPDATE_CHANNEL: String = STRINGS[1]

        fun isSelf(applicationType: String) : Boolean {
            // Compares against its own table, not against TOOLBOX_SELF_APPLICATION_TYPE.
            return applicationType == SELF_STRINGS[0]
        }

        // Reads length-prefixed chunks from the data and stores each decoded chunk, returning the next free index
        private fun unpack(
            target: Array<String?>,
            start: Int,
            data: String,
            firstChunk: Char,
            key: Int,
            mask: Int,
            decode: (Int, CharArray) -> String,
        ): Int {
            // Each chunk's length is the code of the char before it. The first length comes from
            // firstChunk, and later ones from data[pos] right after the previous chunk. Example:
            // with firstChunk of code 3 and data[3] of code 4 in 8 chars, the chunks are 0..2 and
            // 4..7, and start + 2 is returned.
            var index = start
            var chunk = firstChunk.code
            var pos = -1
            while (true) {
                // Steps over the length char; pos starts at -1, so the first chunk begins at 0.
                pos++
                target[index++] = decode(key, prepare(data.substring(pos, pos + chunk), mask))
                pos += chunk
                // Stops once the position passes the data end, returning the next free slot for a
                // following call.
                if (pos >= data.length) return index
                chunk = data[pos].code
            }
        }

        private fun prepare(s: String, mask: Int): CharArray {
            val chars = s.toCharArray()
            // Only single-char chunks get the mask; longer chunks pass unchanged to the decoder.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor mask).toChar()
            }
            return chars
        }

        /**
         * XORs each char with key xor a salt picked by its position modulo 7, in place. The result
         * is interned. The other two decoders work the same way and differ only in their salts.
         */
        private fun decodeMain(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 64
                    1 -> 84
                    2 -> 95
                    3 -> 90
                    4 -> 62
                    5 -> 75
                    else -> 79
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Same scheme as decodeMain with its own salts, used only for the table that isSelf reads.
         */
        private fun decodeSelf(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 81
                    1 -> 126
                    2 -> 56
                    3 -> 115
                    4 -> 62
                    5 -> 53
                    else -> 71
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Same scheme with its own salts, used for the table logged when the update lock is taken.
         */
        private fun decodeLock(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 84
                    1 -> 95
                    2 -> 118
                    3 -> 10
                    4 -> 66
                    5 -> 71
                    else -> 66
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
