package com.jetbrains.toolbox

import java.time.Instant
import org.tinylog.a.W7

/**
 * Coordinates the process of checking for and triggering package updates.
 *
 * This object listens for various internal events related to cache updates,
 * user preference changes, and authentication state to determine
 * when an update check should be performed. It ensures that rapid successive
 * events do not overwhelm the update system by enforcing a debounce period.
 */
class UpdateCoordinator(
    private val settings: VersionManager,
    private val provider: Repository,
    private val installer: ResultSource,
    preferences: Preferences,
    fileStore: FileArtifactStore,
    authManager: AuthManager
) {
    // Timestamp of the last processed update request.
    private var lastRequestTime : Instant

    // Flow of updater state.
    private val stateHolder: ListenerRegistry<UpdateTrigger>

    init {
        // Listen for logout state changes and trigger an update check on log out
        settings.changes.subscribe { id ->
            if (id.state == EntrySet.State.LoggedOut) {
                requestUpdate(UpdateTrigger.APP_INIT)
            }
        }

        // Listen for changes to the repository refresh state and trigger an update
        // check on a refresh state change to BETA.
        provider.refreshState.subscribe { id ->
            if (id == RefreshState.BETA) {
                requestUpdate(UpdateTrigger.CHANGE_INSTALL_STATE)
            }
        }

        // Listen for changes to the local update store and trigger an update.
        fileStore.cache.subscribe {
            requestUpdate(UpdateTrigger.CHANGE_INSTALL_STATE)
        }

        // Listen for changes in user preferences and trigger an update check
        // when paths or preference state change.
        preferences.changes.subscribe { it ->
            if (it.pathsChanged() || it.preferencesChanged()) {
                requestUpdate(UpdateTrigger.PREFERENCES_CHANGED)
            }
        }

        // Listen for authentication state changes and trigger an update.
        authManager.state.subscribe {
            requestUpdate(UpdateTrigger.AUTHENTICATE)
        }

        // Initialize updater state with a new data holder.
        stateHolder = ListenerRegistry()

        lastRequestTime = Instant.now();
    }

    /**
     * Provides a flow that holds the current update state.
     *
     * @return A [StateFlow] observable that represents the [UpdateTrigger] state
     */
    fun getState(): StateFlow<UpdateTrigger> {
        return stateHolder.getFlow()
    }

    fun getStateHolder(): ListenerRegistry<UpdateTrigger> = stateHolder

    /**
     * Requests an update based on the specified trigger.
     *
     * This method implements a debouncing mechanism to avoid excessive update checks.
     * If a request is received within a debounce window (5 minutes)
     * of the previous request, only [UpdateTrigger.USER_REQUEST]
     * will be immediately processed. Other triggers are either ignored or dispatched separately.
     *
     * @param from The [UpdateTrigger] indicating the reason for the update request.
     */
    fun requestUpdate(from: UpdateTrigger) {
        if (from == UpdateTrigger.USER_REQUEST ||
            !lastRequestTime.plusSeconds(DEBOUNCE_DELAY_SECONDS).isAfter(Instant.now())) {
            lastRequestTime = Instant.now()
            CoroutineLauncher.instance.launch(UpdateTriggerTask(this, from))
        } else if(from != UpdateTrigger.WINDOW_SHOWN
                && from != UpdateTrigger.SCHEDULED_UPDATE
                && from != UpdateTrigger.BEFORE_DOWNLOAD) {
            dispatchUpdate(from)
        }
    }

    /**
     * Adds a listener that will be notified when a package state [EntrySet]
     * is available.
     *
     * This method launches a coroutine to asynchronously notify the listener
     * with the latest update value.
     *
     * @param listener The function to be invoked with the update value.
     */
    fun addListener(listener: (EntrySet) -> Unit) {
        CoroutineLauncher.instance.launch(UpdateCheckTask(this, listener))
    }

    /**
     * Launches the separate handling of a debounced trigger.
     */
    private fun dispatchUpdate(trigger: UpdateTrigger) {
        CoroutineLauncher.instance.launch(DisposeLambda(this, trigger))
    }

    /**
     * Performs the actual update operation.
     *
     * It invokes the installer's update logic and logs the duration of the update process.
     *
     * @param trigger The [UpdateTrigger] that caused this update to be run.
     */
    private fun runUpdateTimed(trigger: UpdateTrigger) {
        val start = System.currentTimeMillis()
        installer.compute(trigger)
        val elapsed = System.currentTimeMillis() - start
        W7.i.a(stringTable[8] + elapsed + stringTable[3] + trigger)
    }

    /**
     * Companion object to hold constants related to the update coordinator behavior.
     */
    companion object {
        /**
         * The debouncing delay in seconds.
         * Update requests that occur within this window after the previous one
         * (and are not of a forced-update type) are not run directly.
         */
        private const val DEBOUNCE_DELAY_SECONDS : Long = 5 * 60

        private val stringTable: Array<String?> = decodeStringTable("", "")

        /**
         * Splits two encoded segments into chunks and decodes each chunk.
         * The first chunk of a segment has a fixed length; every later chunk
         * is preceded by a character holding its length.
         */
        private fun decodeStringTable(first: String, second: String): Array<String?> {
            val table = arrayOfNulls<String>(10)
            var count = 0
            var segment = first
            var inSecond = false
            var key = 60
            var chunkLength = 6
            var pos = 0
            while (true) {
                table[count++] = decodeChunk(key, segment.substring(pos, pos + chunkLength))
                pos += chunkLength
                if (pos < segment.length) {
                    chunkLength = segment[pos].code
                    pos++
                } else if (!inSecond) {
                    inSecond = true
                    segment = second
                    key = 77
                    chunkLength = 18
                    pos = 0
                } else {
                    return table
                }
            }
        }

        private fun decodeChunk(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x53).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 25
                    1 -> 67
                    2 -> 3
                    3 -> 12
                    4 -> 73
                    5 -> 47
                    else -> 83
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
