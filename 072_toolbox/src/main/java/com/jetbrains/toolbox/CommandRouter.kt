/*
 * Routes named commands from a request object to a set of application services, and publishes
 * results and status events back through two observable streams. handleCommand reads an action
 * name from the request, pulls its arguments out with Collections helpers, calls the matching
 * collaborator, and returns either a serialized result or an empty string. Results posted through
 * addResult wait in a lock-guarded queue until publishPending flushes them and marks the router
 * initialized. After that, they go straight to the result stream. Status, message and progress
 * events go to a separate event stream as encoded native messages. Most keys, action names and log
 * texts come from a table of strings that the companion object builds once from encoded data.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import com.jetbrains.toolbox.interop.nativeui.NativeMessage
import com.jetbrains.toolbox.interop.nativeui.encodeStatus
import java.io.File
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W9

/**
 * Each constructor argument is a val that the router only calls into or subscribes to, and none is
 * replaced after construction.
 */
class CommandRouter(
    private val uiController: FeedPresenter,
    private val settingsStore: FeedUpdater,
    private val userSettings: TaskRegistry,
    private val notifier: UriRouter,
    private val sessionManager: TokenManager,
    private val connectivity: LicenseManager,
    private val updater: ProjectListManager,
    private val appStatus: BaseUpdater,
    private val tracker: TaskTracker,
    private val shellController: UpdateController,
    private val shortcutManager: DeepLinkHandler,
    private val serviceController: FeedRefresher,
    private val bus: SettingsManager,
    private val appState: EventHub,
    private val lifecycle: Context2
) {
    /**
     * Kotlin initializes in declaration order, so this block runs before the fields declared after
     * it exist. Keep that in mind before any subscription callback is made to touch them.
     */
    init {
        appState.opened().subscribe(OpenedListener(this))
        appState.closed().subscribe(ClosedListener(this))
        appState.focused().subscribe(FocusedListener(this))
        appState.hidden().subscribe(HiddenListener(this))
        appState.shown().subscribe(ShownListener(this))
        appState.reloaded().subscribe(ReloadedListener(this))
        tracker.progressUpdates().subscribe(ProgressListener(this))
        appState.ready().subscribe(ReadyListener(this))
        bus.settingsChanges().subscribe(SettingsChangeListener(this))
        bus.statusChanges().subscribe(StatusChangeListener(this))
        bus.progressChanges().subscribe(ProgressChangeListener(this))
        shellController.statusUpdates().subscribe(UpdateStatusListener(this))
        settingsStore.updates().subscribe(FeedUpdateListener(this))
        userSettings.changes().subscribe(TaskRegistryListener(this))
        shortcutManager.requests().subscribe(DeepLinkListener(this))
        uiController.itemsChanged().subscribe(FeedItemsListener(this))
        uiController.stateChanged().subscribe(FeedStateListener(this))
        sessionManager.tokenChanges().subscribe(TokenListener(this))
        bus.changes().subscribe(SettingsListener(this))
        bus.getAccounts().changes().subscribe(AccountsListener(this))
    }

    /**
     * Carries (result key, payload) pairs to subscribers of getResultsStream. It receives the
     * queued pairs from publishPending and, after initialization, each pair posted through
     * addResult.
     */
    private val resultSource = ListenerRegistry<Pair<String, fR>>()
    /**
     * Carries encoded status, message and progress events. It is exposed both as an observable and
     * as the raw registry through getEventSource.
     */
    private val eventSource = ListenerRegistry<NativeMessage>()
    /**
     * Written only under lock and only at the end of publishPending. addResult reads it once
     * without the lock and again inside it.
     */
    private var initialized = false
    private val lock = ReentrantLock()
    /**
     * Results posted before initialization, in arrival order, with at most one entry per key.
     */
    private val pending = mutableListOf<Pair<String, fR>>()

    /**
     * Dispatches on the action string stored under the request's action key. Query actions return
     * an object serialized by ProtoCodec. Every other recognized action performs its side effect
     * and returns an empty string, including the strings[64] branch when its validation fails. An
     * unknown action yields a text built around the action name instead of throwing.
     */
    fun handleCommand(request: fR): String {
        val action = Collections.getString(request.a(strings[45]))
        return when (action) {
            strings[77] -> {
                buildSystemInfo().let { ProtoCodec.instance.serialize(it) }
            }

            strings[24] -> {
                uiController.dispatchAction(FeedEvent.USER_REQUEST)
                ""
            }

            strings[114] -> {
                val container = false
                shellController.checkAndUpdate(container)
                ""
            }

            strings[38] -> {
                uiController.setActive(false)
                ""
            }

            strings[97] -> {
                tracker.track(Collections.getString(request.a(strings[132])))
                ""
            }

            strings[83] -> {
                ProtoCodec.instance.serialize(shellController.getStatus())
            }

            strings[57] -> {
                val shells = uiController.getSnapshot()
                ProtoCodec.instance.serialize(shells)
            }

            strings[121] -> {
                // Resets flags with default arguments, then refreshes application status. The
                // strings[115] branch uses the same call with notify set and then emits an empty
                // event.
                serviceController.setFlags()
                appStatus.refresh()
                ""
            }

            strings[146] -> {
                val container = Collections.getString(request.a(strings[46]))
                appStatus.openUrl(container)
                ""
            }

            strings[145] -> {
                val container = Collections.getString(request.a(strings[16]))
                appStatus.openPage(container)
                ""
            }

            strings[98] -> {
                appStatus.openPage(strings[4])
                ""
            }

            strings[122] -> {
                // Both lists fall back to empty when the key is missing or its value is not an
                // array, so setSelections always receives two lists.
                val payload =
                    request.a(strings[134])?.let { Collections.toArrayOrNull(it) }
                        ?.map { Collections.getString(it) } ?: emptyList()
                val item =
                    request.a(strings[94])?.let { Collections.toArrayOrNull(it) }
                        ?.map { Collections.getString(it) } ?: emptyList()
                serviceController.setSelections(payload, item)
                ""
            }

            strings[118] -> {
                launchUpdater()
                ""
            }

            strings[66] -> {
                serviceController.reset(true)
                ""
            }

            strings[11] -> {
                val fieldName = Collections.getString(request.a(strings[125]))
                val body = Collections.getString(request.a(strings[72]))
                val payload = Collections.toObject(request.a(strings[78]))
                serviceController.sendRequest(fieldName, body, payload)
                ""
            }

            strings[42] -> {
                appState.show()
                ""
            }

            strings[110] -> {
                Cleaner.start(appState.getMainPanel())
                ""
            }

            strings[140] -> {
                appStatus.cancel()
                ""
            }

            strings[1] -> {
                val container = Collections.toObject(request.a(strings[111]))
                bus.applyPatch(container)
                ""
            }

            strings[70] -> {
                bus.snapshot().let { ProtoCodec.instance.serialize(it) }
            }

            // Resolves a fixed file name inside the settings directory and validates that path
            // before storing the new string. If validation or the update throws, a failure result
            // is posted instead.
            strings[64] -> {
                val container = Collections.getString(request.a(strings[149]))
                val payload = File(bus.getSettings().getDirectory())
                val item = FileUtils.resolveFile(payload, strings[79])
                try {
                    CleanupTask.pathGuard.validatePath(item.absolutePath, true)
                    bus.update(StringSetter(container))
                } catch (e: Throwable) {
                    // The failure result goes through addResult, so before publishPending it is
                    // queued rather than emitted.
                    addResult(strings[119], Collections.objectOf())
                }
                ""
            }

            // Selects the account, then dispatches the same user-request feed event that the
            // strings[24] branch sends.
            strings[15] -> {
                val container1 = Collections.getString(request.a(strings[132]))
                val creds = Collections.getBoolean(request.a(strings[39]))
                bus.getAccounts().select(container1, creds)
                uiController.dispatchAction(FeedEvent.USER_REQUEST)
                ""
            }

            strings[92] -> {
                val container = appStatus
                sessionManager.notifySession(container)
                ""
            }

            strings[22] -> {
                sessionManager.clearSession()
                ""
            }

            strings[49] -> {
                val container = Collections.getString(request.a(strings[40]))
                // Runs on the async executor with this router passed in, so the command returns
                // before the task has finished.
                AsyncExecutor.execute(BackgroundTask(this, container))
                ""
            }

            strings[32] -> {
                val container = Collections.getBoolean(request.a(strings[104]))
                val payload = Collections.getBoolean(request.a(strings[6]))
                this.applyAutoStart(container, payload)
                ""
            }

            strings[75] -> {
                updater.reload()
                ""
            }

            strings[17] -> {
                val container = Collections.toObject(request.a(strings[117]))
                val item = Collections.toObject(request.a(strings[25]))
                uiController.installFromFile(container, item)
                ""
            }

            // This branch and the next three read the target object from the same key and differ
            // only in the extra argument and in the setter handed to the settings bus.
            strings[21] -> {
                val container = Collections.toObject(request.a(strings[131]))
                val fieldName = Collections.getBoolean(request.a(strings[58]))
                this.postUpdate(container, fieldName)
                ""
            }

            strings[43] -> {
                val container = Collections.toObject(request.a(strings[131]))
                val fieldName = Collections.getBoolean(request.a(strings[33]))
                this.postStateChange(container, fieldName)
                ""
            }

            strings[68] -> {
                val container = Collections.toObject(request.a(strings[131]))
                val item = Collections.toObject(request.a(strings[127]))
                this.postPair(container, item)
                ""
            }

            strings[9] -> {
                val container = Collections.toObject(request.a(strings[131]))
                this.postEvent(container)
                ""
            }

            strings[27] -> {
                val container = Collections.toObject(request.a(strings[54]))
                val item = Collections.toObject(request.a(strings[127]))
                uiController.requestVersionSwitch(container, item)
                ""
            }

            strings[88] -> {
                val container = Collections.toObject(request.a(strings[120]))
                uiController.launchApp(container)
                ""
            }

            strings[56] -> {
                val container = Collections.toObject(request.a(strings[120]))
                val item = Collections.toObject(request.a(strings[127]))
                uiController.switchVersion(container, item)
                ""
            }

            strings[93] -> {
                uiController.checkForUpdates(
                    Collections.toObject(request.a(strings[120]))
                )
                ""
            }

            strings[50] -> {
                uiController.refreshAll()
                ""
            }

            strings[5] -> {
                val container = Collections.toObject(request.a(strings[120]))
                uiController.repairApp(container)
                ""
            }

            strings[137] -> {
                val container = Collections.toObject(request.a(strings[120]))
                uiController.requestUpdate(container)
                ""
            }

            strings[74] -> {
                val container = Collections.toObject(request.a(strings[120]))
                val item = Collections.getString(request.a(strings[81]))
                uiController.setAppName(container, item)
                ""
            }

            strings[91] -> {
                val container = Collections.toObject(request.a(strings[120]))
                uiController.startApp(container)
                ""
            }

            strings[14] -> {
                val container = Collections.toObject(request.a(strings[120]))
                shortcutManager.dispatchRequest(container)
                ""
            }

            strings[135] -> {
                // This branch and the next one both call applyToAll with the array from the
                // request and a fixed string chosen by the action.
                val container = Collections.toArray(request.a(strings[53]))
                val item = strings[29]
                uiController.applyToAll(container, item)
                ""
            }

            strings[28] -> {
                val container = Collections.toArray(request.a(strings[12]))
                val item = strings[130]
                uiController.applyToAll(container, item)
                ""
            }

            strings[7] -> {
                uiController.openSettings(
                    Collections.toObject(request.a(strings[120]))
                )
                ""
            }

            strings[36] -> {
                val container = Collections.toObject(request.a(strings[120]))
                uiController.setOptions(container, Collections.toArray(request.a(strings[150])))
                ""
            }

            strings[67] -> {
                // Stores the whole request object through a settings setter first. It then
                // requests a version switch with objects read from the same keys used by launchApp
                // and switchVersion.
                val container = request
                bus.update(FieldRefSetter(container))
                val payload = Collections.toObject(request.a(strings[120]))
                val item = Collections.toObject(request.a(strings[127]))
                uiController.requestVersionSwitch(payload, item)
                ""
            }

            strings[3] -> {
                val container = Collections.toObject(request.a(strings[120]))
                uiController.applyPolicy(container, appStatus)
                ""
            }

            strings[96] -> {
                val container = Collections.toObject(request.a(strings[120]))
                val item = Collections.toObject(request.a(strings[139]))
                uiController.applyChannelSettings(container, item)
                ""
            }

            strings[80] -> {
                val container = Collections.toObject(request.a(strings[120]))
                val item = Collections.toObject(request.a(strings[139]))
                uiController.moveApp(container, item)
                ""
            }

            strings[115] -> {
                serviceController.setFlags(notify = true)
                sendEmpty()
                ""
            }

            else -> {
                // The explicit return leaves the when expression directly, wrapping the
                // unrecognized action name between two fixed pieces of text.
                return strings[112] + action + strings[123]
            }
        }
    }

    fun logLine(receiver: String) {
        // Every plain space is replaced with a fixed string before routing, while other whitespace
        // passes through unchanged.
        notifier.route(receiver.replace(" ", strings[133]))
    }

    fun getResultsStream(): Observable<Pair<String, fR>> {
        val src = resultSource
        return src.asObservable()
    }

    fun getEventsStream(): Observable<NativeMessage> {
        val src1 = eventSource
        return src1.asObservable()
    }

    /**
     * Under the lock, emits queued results in order, clears the queue, and sends the current
     * message and the enabled status. It then shows the app unless running in the background, and
     * only then sets initialized. A concurrent addResult blocks on the lock and, seeing
     * initialized true, emits directly, so its result follows the flushed ones.
     */
    fun publishPending() {
        lock.withLock {
            W9.i.b(strings[126])
            pending.forEach {
                val message = strings[10] + it.first + strings[136]
                W9.i.a(message)
                resultSource.emit(it)
            }

            pending.clear()
            // Passing true suppresses the empty-message event, so this step emits a message event
            // only when there is text.
            sendMessage(bus.getSettings(), true)
            sendStatus(bus.getSettings())

            if (!lifecycle.isBackground()) {
                appState.show()
            }

            initialized = true
        }
    }

    fun showAppPanel() {
        Cleaner.start(appState.getAppPanel())
    }

    fun showUpdatePanel() {
        Cleaner.start(appState.getUpdatePanel())
    }

    /**
     * Returns the registry itself, unlike getEventsStream, so callers can emit into it as well as
     * subscribe.
     */
    fun getEventSource(): ListenerRegistry<NativeMessage> {
        return eventSource
    }

    /**
     * Posts an empty object under a fixed key. Like every result, it is queued until
     * initialization.
     */
    private fun notifyEmpty() {
        addResult(strings[65], Collections.objectOf())
    }

    /**
     * Turns a progress node into a keyed object, recursing into children so the result mirrors the
     * whole tree. The state is stored as its toString text, and a leaf yields an empty list under
     * the children key.
     */
    private fun buildSnapshot(progress: ProgressSnapshot): fR {
        val message = Collections.objectOf(
            strings[106] to progress.getId(),
            strings[128] to progress.getTitle(),
            strings[2] to progress.getDescription(),
            strings[85] to progress.getStatusText(),
            strings[23] to progress.getCurrent(),
            strings[20] to progress.getTotal(),
            strings[124] to progress.getState().toString(),
            strings[143] to progress.isIndeterminate(),
            strings[100] to progress.isCancellable(),
            strings[63] to progress.isFinished(),
            strings[109] to progress.getChildren().map { buildSnapshot(it) }
        )

        return message
    }

    // Results are queued until publishPending() has run, keeping only the latest per key
    private fun addResult(notification: String, message: fR) {
        // Double-checked: the unlocked read skips the lock after initialization, and the second
        // read inside the lock catches a flush that completed meanwhile. removeIf followed by add
        // moves a replaced key to the end. For example, queue [(a,1),(b,2)] plus (a,3) becomes
        // [(b,2),(a,3)], so b is emitted before a.
        if (!initialized) {
            lock.withLock {
                if (!initialized) {
                    pending.removeIf { it.first == notification }
                    pending.add(notification to message)
                    return
                }
            }
        }

        // Reached only after initialization, and emitted on the caller's thread without holding
        // the lock.
        resultSource.emit(notification to message)
    }

    /**
     * postStateChange and postUpdate pass identical arguments to different setter classes, so the
     * action key alone decides which setter is applied.
     */
    private fun postStateChange(container: fR, item: Boolean) {
        bus.update(KeyedFlagSetter(container, item))
    }

    private fun postUpdate(container: fR, item: Boolean) {
        bus.update(KeyedFlagSetterAlt(container, item))
    }

    private fun postPair(container: fR, item: fR) {
        // The setter receives the two objects in swapped order, item first.
        bus.update(TripleSetter(item, container))
    }

    private fun postEvent(container: fR) {
        val item = ObjectSetter(container)
        bus.update(item)
    }

    /**
     * Has three outcomes. Non-empty text is logged and emitted with the text as payload. Empty
     * text with item false emits a different event with an empty payload. Empty text with item
     * true is only logged; for example, publishPending with an empty message emits nothing.
     */
    private fun sendMessage(payload: Settings, item: Boolean = false) {
        val m = payload.getMessage()
        if (m.length > 0) {
            val message = strings[41] + m
            W9.i.b(message)
            eventSource.emit(
                encodeStatus(
                    strings[8],
                    strings[18],
                    m
                )
            )
        } else {
            if (!item) {
                W9.i.b(strings[148])
                eventSource.emit(
                    encodeStatus(
                        strings[60],
                        strings[18],
                        ""
                    )
                )
            } else {
                W9.i.b(strings[35])
            }
        }
    }

    /**
     * Activation always follows flag. The second value is stored only when flag is true, so
     * deactivating leaves the stored value as it was.
     */
    private fun applyAutoStart(flag: Boolean, container: Boolean) {
        connectivity.setActivated(flag)
        if (flag) {
            val item = BooleanSetter(container)
            bus.update(item)
        }
    }

    private fun sendStatus(payload: Settings) {
        // Maps the enabled flag to one of two fixed status words, which is both logged and sent as
        // the payload.
        val status = if (payload.isEnabled()) {
            strings[101]
        } else {
            strings[105]
        }

        val message = strings[59] + status
        W9.i.b(message)
        eventSource.emit(
            encodeStatus(
                strings[62],
                strings[89],
                status
            )
        )
    }

    /**
     * Emits the settings' progress value as the payload, with the same second argument that
     * sendMessage uses.
     */
    private fun sendProgress(payload: Settings) {
        val progress = payload.getProgress()
        eventSource.emit(
            encodeStatus(
                strings[86],
                strings[18],
                progress
            )
        )
    }

    /**
     * Resets the service without the true flag, then opens the current URL. On macOS it first
     * tries to pass the URL to a located binary. A null lookup makes the !! throw, and the catch
     * turns that, like any launch failure, into a warning and the openUrl fallback.
     */
    private fun launchUpdater() {
        serviceController.reset(false)
        val ctx = serviceController.currentUrl()
        val isMac = AppState.CurrentPlatform.isMac()
        if (isMac) {
            val args = listOf(
                strings[82],
                ctx
            )

            try {
                val root = AppDirs.findBinary(strings[113])!!
                ProcessLauncher.runWithMode(root, args)
                return
            } catch (t: Throwable) {
                W9.i.d(strings[108] + ctx + strings[30])
                appStatus.openUrl(ctx)
                return
            }
        }

        appStatus.openUrl(ctx)
    }

    /**
     * Also called by handleCommand after the strings[115] action. The payload is always empty.
     */
    fun sendEmpty() {
        eventSource.emit(
            encodeStatus(
                strings[52],
                strings[87],
                ""
            )
        )
    }

    /**
     * Returns platform facts for the system-info action: the binary name lowercased with the
     * default locale, an OS description, the app version, two fixed integers, and a flag that is
     * true when not sandboxed.
     */
    private fun buildSystemInfo(): fR {
        val payload = Collections.objectOf(
            strings[147] to AppState.CurrentPlatform.getBinaryName()
                .lowercase(Locale.getDefault()),
            strings[138] to describeOs(),
            strings[47] to appStatus.getVersion(),
            strings[99] to 90,
            strings[34] to 140,
            strings[55] to !AppState.CurrentPlatform.isSandboxed()
        )

        return payload
    }

    /**
     * Joins the data directory name and system version with a space. On Linux with a recognized
     * distribution, it puts the distribution name and version and a fixed separator in front, then
     * closes with a parenthesis: name N, version V and system part S give N V, separator, S, then
     * ')'. Other platforms, or an unknown distribution, get the system part alone.
     */
    private fun describeOs(): String {
        val sysDesc = "${AppState.CurrentPlatform.getDataDirName()} ${AppState.CurrentPlatform.getSystemVersion()}"
        return if (AppState.CurrentPlatform.isLinux() && FileUtils.getInstance() != LinuxDistribution.unknown()) {
            val distro = "${FileUtils.getInstance().getName()} ${FileUtils.getInstance().getVersion()}"
            "$distro${strings[107]}$sysDesc)"
        } else {
            sysDesc
        }
    }

    private companion object {
        /**
         * Holds 151 entries, filled once when the companion is initialized. Every index used above
         * points into this table, so reordering the encoded data changes every key and message.
         */
        private val strings: Array<String>

        init {
            // Two encoded blobs of length-prefixed chunks, each decoded with its own key
            val decoded = arrayOfNulls<String>(151)
            // count runs across both blobs, so entries from the second blob continue after those
            // from the first.
            var count = 0
            var data = ""
            var dataLength = data.length
            // Only the first chunk of each blob has a fixed length: 15 here and 8 for the second.
            // After each chunk, one character precedes the next chunk, and its char code is that
            // chunk's length.
            var chunkLength = 15
            // Starts at -1 because the loop increments before reading. In later passes, the same
            // increment steps over the length character.
            var index = -1
            var key = 9
            var secondBlob = false
            while (true) {
                index++
                val chunk = data.substring(index, index + chunkLength)
                decoded[count++] = decode(key, unpack(chunk))
                index += chunkLength
                // While data remains, reads the next length and continues. At the end of the first
                // blob it switches to the second, with its own key and initial length, and at the
                // end of the second it stops.
                if (index < dataLength) {
                    chunkLength = data[index].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                secondBlob = true
                data = ""
                dataLength = data.length
                chunkLength = 8
                index = -1
                key = 99
            }
            @Suppress("UNCHECKED_CAST")
            val table = decoded as Array<String>
            strings = table
        }

        // Single-character chunks carry an extra mask on their only character
        private fun unpack(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            return chars
        }

        /**
         * XORs each character with the key combined with a mask that repeats every seven
         * positions. With key 9, position 0 uses 9 xor 2 = 11, position 7 uses the same 11, and
         * position 1 uses 9 xor 25 = 16. Applying it twice with the same key restores the input.
         * Results are interned, so equal entries share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 2
                    1 -> 25
                    2 -> 69
                    3 -> 48
                    4 -> 8
                    5 -> 10
                    else -> 103
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
