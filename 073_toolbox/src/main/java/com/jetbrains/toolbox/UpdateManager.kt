package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.tinylog.b.VX

/**
 * UpdateManager is responsible for keeping the Toolbox App up to date.
 * It checks for updates and performs the update.
 */
class UpdateManager(
    private val settings: FeedSource,
    private val repository: ToolboxItemManager,
    private val fileProvider: AppDirectoryManager,
    private val notifier: ProgressNotifier,
    private val storage: ProgressTaskManager,
    private val taskScope: TaskManager,
    private val settingsStore: SettingsStore2,
    private val downloader: CapabilityMap,
    private val telemetry: StatisticsReporter,
    private val environment: UpdateChecker,
    private val installer: EventChannels,
) : FeedItemFilter {

    init {
        settings.updateFlow.collect(UpdateCheckRunner(this))
        settingsStore.settingsFlow.collect(UpdateStateObserver(this))
        repository.observeState().collect(UpdateManagerCoroutine(this))
    }

    private val updateState = MutableFlow<UpdateCheckRequest>()

    /**
     * Observable update check state.
     */
    val stateFlow: ReadOnlyFlow<UpdateCheckRequest> get() = updateState.asReadOnly()

    private val running = AtomicBoolean(false)
    private var stateHolder = ValueState(
        false,
        null,
        UpdateCheckRequest()
    )

    /**
     * Current update check state.
     */
    val currentState: UpdateCheckRequest get() = stateHolder.request.copyWithRunning(running.get())

    /**
     * Checks if an update is available.
     *
     * @return true if an update metadata is available, false otherwise.
     */
    fun hasPendingUpdate(): Boolean {
        return stateHolder.pending != null
    }

    private val currentPid: Long
        get() = ProcessHandle.current().pid()

    /**
     * Starts the update with the pending update metadata, if there is any.
     * Reports an error to the user when no metadata is found and the check was not automatic.
     *
     * @param automaticUpdate If true, the update was triggered in the background.
     */
    suspend fun checkForUpdates(automaticUpdate: Boolean) {
        if (!hasPendingUpdate()) return
        val update = stateHolder.pending
        if (update == null) {
            VX.a(strings[2])
            if (!automaticUpdate) {
                reportError(strings[41])
            }
        } else {
            startUpdate(update, automaticUpdate)
        }
    }

    override fun accepts(item: AppManifest): Boolean = isAcceptedApp(item.appId)

    override suspend fun process(feedItem: AppManifest) {
        startUpdate(feedItem, false)
    }

    /**
     * Initiates the tool update process by delegating to download and install operations.
     *
     * @param item The tool to update.
     * @param automaticUpdate Whether this is a background update process.
     */
    suspend fun startUpdate(item: AppManifest, automaticUpdate: Boolean) {
        if (!isAcceptedApp(item.appId)) {
            reportError(strings[38])
        } else {
            VX.b(strings[24] + item.toJsonString())
            taskScope.awaitIdle(
                InstallItemCoroutine2(
                    this,
                    item,
                    automaticUpdate
                )
            )
        }
    }

    /**
     * Downloads and installs the tool update process.
     *
     * @param item The tool to update.
     * @param automaticUpdate Whether this is a background update process.
     */
    suspend fun downloadAndInstall(item: AppManifest, automaticUpdate: Boolean) {
        val taskHandle = storage.startTask(strings[42], ProgressMode.INDETERMINATE)
        val fileContext = fileProvider.resolveChannelDir(strings[40], strings[33])
        val repositoryRequest = ChannelDescriptor(false, fileContext, strings[31], strings[35], true)
        telemetry.reportToolUpdateResult(strings[1], taskHandle.numericId, item.build, automaticUpdate = automaticUpdate)
        try {
            try {
                val installed = repository.install(
                    InstallRequest(repositoryRequest, item, null),
                    repositoryRequest,
                    taskHandle,
                    emptyList()
                )
                installPackage(installed.second, automaticUpdate)
            } catch (ex: Throwable) {
                VX.d(ex, strings[34] + item.version + strings[6])
                if (taskHandle.isRunning) {
                    telemetry.reportToolUpdateResult(strings[36], taskHandle.numericId, item.build, strings[22], automaticUpdate)
                } else {
                    telemetry.reportToolUpdateResult(strings[18], taskHandle.numericId, item.build, strings[39], automaticUpdate)
                    reportError(ex.message ?: strings[30])
                }
            }
        } finally {
            taskHandle.awaitFinish()
        }
    }

    /**
     * Installs the package, which means creating an installation session
     * and running the installer program.
     *
     * @param it already installed tool context.
     * @param automaticUpdate whether this is a background process, false for interactive.
     */
    suspend fun installPackage(it: InstalledItem, automaticUpdate: Boolean) {
        VX.a(strings[19])
        val toolSession = repository.createItemSession(it)
        if (toolSession == null) {
            VX.a(strings[32] + it + strings[43])
            reportError(strings[16] + it.settings.nameWithVersion)
        } else {
            var installerArgs = listOf(
                strings[15],
                strings[12],
                strings[23],
                currentPid.toString()
            )
            if (isMac) {
                val appRoot = AppPaths.instance.appRootDir
                VX.b(strings[26] + appRoot)
                installerArgs = (installerArgs + strings[9] + appRoot.canonicalPath)
            }
            try {
                toolSession.launch(installerArgs)
                VX.b(strings[27])
                installer.sendUnit()
            } catch (t: Throwable) {
                VX.b(t, strings[13] + t.message)
                reportError(t.message ?: strings[25])
            }
        }
    }

    /**
     * Reports an error with the specified reason to the app's user interface.
     *
     * @param error The reason for the error.
     */
    suspend fun reportError(error: String) {
        notifier.showWarning(strings[17] + error)
    }

    /**
     * Tracks last observed state of the update check.
     * If state changed since previous request, emits a new state.
     */
    suspend fun refreshState() {
        val previousState = stateHolder.request
        stateHolder = environment.findUpdate()
        if (previousState != stateHolder.request) {
            updateState.emit(currentState)
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Decodes the string table, read in chunks from two encoded blocks with their own keys.
         */
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(44)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = '\u000e'.code
            var offset = -1
            var key = 72
            while (true) {
                offset++
                decoded[count++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                } else if (key == 72) {
                    data = ""
                    length = "".length
                    chunkLength = '\u0012'.code
                    offset = -1
                    key = 4
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x40).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 9
                    1 -> 47
                    2 -> 73
                    3 -> 34
                    4 -> 9
                    5 -> 53
                    else -> 64
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
