/*
 * Holds the live SettingsStore, loaded from a JSON file at construction, and publishes each change
 * as a (previous, current) pair. Changes go through updateState or applySettings, which take a
 * snapshot before mutating. setState then compares that snapshot with the live store, and on a
 * difference it writes the file through saveSettings and dispatches the pair. Loading runs
 * migrateSettings and saves when that reports a change. toJson builds a separate tree that adds
 * pending notifications, path data and keychain-dependent entries, while keys and log text come
 * from a table decoded once in the companion init.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import com.Zc.Za.Zc.Zl.Zgp
import com.jetbrains.toolbox.keychain.KeychainStore
import org.tinylog.Za.ZVk
import java.io.File

class SettingsModel(
    val file: File,
    private val environment: ToolboxDirectory = ToolboxDirectory(),
    val properties: KeychainStore = KeychainStore()
) : SettingsProvider {
    /**
     * Never reassigned in this class; every change mutates this one instance through
     * setNotificationState.
     */
    private var settings: SettingsStore = SettingsStore()
    /**
     * Pending notifications state
     */
    private var pendingNotifications: Zgp = buildArray()
    /**
     * Each dispatched pair is ordered (previous, current); setState and loadSettings send them.
     */
    private val newSettingsSubject: EventBus<Pair<SettingsStore, SettingsStore>> = EventBus()

    /**
     * Kotlin runs initializers in declaration order, so the fields declared after this block are
     * not yet set while it runs; settings, pendingNotifications and newSettingsSubject already
     * are.
     */
    init {
        val strings = stringTable
        try {
            // A missing or zero-length file is first filled with defaults through resetToDefaults,
            // which saves when the state differs; loadSettings then reads that file back.
            if (!file.exists()) {
                ZVk.Zd.Zb(file.toString() + strings[27])
                resetToDefaults()
            } else if (file.length() == 0L) {
                ZVk.Zd.Zb(file.toString() + strings[38])
                resetToDefaults()
            }
            loadSettings()
        } catch (e: Throwable) {
            ZVk.Zd.Zc(e, strings[22])
        }
    }

    val pathController: ItemSource3 = ItemSource3(this)
    val pathSubject: EventBus<String> = EventBus<String>()
    val localeSubject: EventBus<String> = EventBus<String>()
    val updatePathTrigger: EventBus<Unit> = EventBus<Unit>()

    fun getSettingsUpdates(): ObservableSource<Pair<SettingsStore, SettingsStore>> {
        return newSettingsSubject.observe()
    }

    private fun resetToDefaults() {
        applySettings(buildObject(DefaultSettingsContent))
    }

    override fun getState(): SettingsStore {
        return settings
    }

    fun getKeychainValue(): String {
        return properties.lookup(stringTable[30])
    }

    /**
     * The snapshot is built before transform runs, so setState can compare the old state against
     * the mutated live store and save and notify only on a real difference.
     */
    fun updateState(transform: (SettingsStore) -> Unit) {
        val mergedEntry = getState().getNotificationState().Za()
        val previousNode = SettingsStore(mergedEntry)
        transform(settings)
        setState(previousNode)
    }

    /**
     * Replaces the notification state with json, then lets setState decide whether to save and
     * dispatch.
     */
    fun applySettings(json: Zga) {
        val mergedEntry = getState().getNotificationState().Za()
        settings.setNotificationState(json)
        setState(SettingsStore(mergedEntry))
    }

    /**
     * Returns null unless opted in; otherwise the stored path, falling back to
     * environment.dataDir, which can itself be null.
     */
    fun getInstallPath(): String? {
        if (!settings.getOptedIn()) {
            return null
        }
        return settings.getInstallPath() ?: environment.dataDir
    }

    fun getPathUpdates(): ObservableSource<String> {
        return pathSubject.observe()
    }

    fun getLocaleUpdates(): ObservableSource<String> {
        return localeSubject.observe()
    }

    fun getUpdatePathTriggers(): ObservableSource<Unit> {
        return updatePathTrigger.observe()
    }

    /**
     * When the keychain lookup is non-empty, a nested entry in the output is set to an empty
     * string.
     */
    fun toJson(): Zga {
        val strings = stringTable
        val configState = settings.getNotificationState().Za()
        if (getKeychainValue().length > 0) {
            val configEntry = asObjectOrEmpty(configState.Zc(strings[1]))
            val innerEntry = asObjectOrEmpty(configEntry.Zc(strings[11]))
            innerEntry.Za(strings[18], "")
            configEntry.Za(strings[11], innerEntry)
            configState.Za(strings[1], configEntry)
        }
        val notifications = asObjectOrEmpty(configState.Zc(strings[16]))
        val pending = pendingNotifications
        // Fall back to the first pending item when no value is set yet
        if (getStringOrDefault(notifications.Zc(strings[20])).length == 0 && pending.Za() > 0) {
            notifications.Za(strings[20], getStringOrDefault(asObjectOrEmpty(pending.first()).Zc(strings[23])))
        }
        // The pending list is always written, even when empty.
        notifications.Za(strings[33], pending)
        configState.Za(strings[16], notifications)
        val dataDir = environment.dataDir
        // Adds a section with two fixed true flags, the app path from getRelativeAppPath and
        // dataDir, or an empty string when dataDir is null.
        configState.Za(
            strings[32],
            objectOf(
                strings[3] to true,
                strings[0] to true,
                strings[29] to getRelativeAppPath(),
                strings[14] to (dataDir ?: "")
            )
        )
        return configState
    }

    /**
     * In relative mode every occurrence of the base directory's absolute path is removed, e.g.
     * current "/opt/app/bin/run" with base "/opt/app" gives "/bin/run".
     */
    private fun getRelativeAppPath(): String {
        if (PathMode.isRelative()) {
            val path = AppLocation.currentPath()
            val absolutePath = AppLocation.baseDir().absolutePath
            return path.replace(absolutePath, "")
        }
        return AppLocation.currentPath()
    }

    /**
     * Returns true when the config was changed and needs saving. If the key checked second is
     * already present, it returns early with only the result of the first step. Otherwise it adds
     * a section built from hasData and the previous value and always returns true.
     */
    fun migrateSettings(config: Zga): Boolean {
        val strings = stringTable
        var migrate = false
        if (hasKey(config, strings[8])) {
            config.Za(strings[5])
            migrate = true
        }
        if (config.Zc(strings[6]) != null) {
            return migrate
        }
        val previousValue = config.Zc(strings[7])
        val hasData = environment.dataDir != null || previousValue != null
        config.Za(strings[13], buildObject(MigratedSectionBuilder(hasData, previousValue)))
        config.Za(strings[41])
        return true
    }

    private fun loadSettings(): Zga {
        val strings = stringTable
        val config: Zga = try {
            JsonFiles.read(file)
        } catch (e: Throwable) {
            // A read or parse failure is logged and replaced by an empty object, so loading
            // continues with empty settings.
            ZVk.Zd.Zb(e, strings[21] + e.message)
            buildObject()
        }
        val previous = getState()
        settings.setNotificationState(config)
        if (migrateSettings(config)) { // minor cleanup of settings
            settings.setNotificationState(config)
            saveSettings()
        }
        // make sure all listeners have been notified
        if (getState() != previous) {
            newSettingsSubject.dispatch(previous to getState())
        }
        return config
    }

    private fun saveSettings() {
        val strings = stringTable
        val configNode = getState().getNotificationState().Za()
        val props = asObjectOrEmpty(configNode.Zc(strings[39]))
        val pathResult = asObjectOrEmpty(props.Zc(strings[9]))
        if (hasKey(pathResult, strings[10])) {
            val pathValue = pathResult.Zc(strings[18])
            if (!pathValue.Zg()) {
                // Move the value out of the file into the keychain
                val pathString = getString(pathValue, "")
                if (pathString != properties.lookup(strings[12])) {
                    ZVk.Zd.Za(strings[2])
                    properties.store(strings[30], pathString)
                }
                pathResult.Za(strings[18])
            }
            props.Za(strings[11], pathResult)
            configNode.Za(strings[1], props)
        }
        configNode.Za(strings[19])
        if (hasKey(configNode, strings[31])) {
            val legacyValue = asObjectOrEmpty(configNode.Zc(strings[16])).Zc(strings[17])
            if (legacyValue != null) {
                configNode.Za(strings[16], objectOf(strings[20] to legacyValue))
            }
        }
        // The live store gets the cleaned node before the write, so memory and file hold the same
        // content.
        settings.setNotificationState(configNode)
        JsonFiles.write(file, configNode)
    }

    /**
     * No-op updates cause neither a disk write nor a dispatch.
     */
    private fun setState(previous: SettingsStore) {
        if (settings != previous) {
            saveSettings()
            newSettingsSubject.dispatch(previous to settings)
        }
    }

    /**
     * Sets the pending notifications
     */
    fun setPendingItems(items: Zgp) {
        // Only read by toJson; setting it neither saves nor notifies.
        pendingNotifications = items
    }

    /**
     * The table is filled once when the class is loaded, before any instance uses it.
     */
    companion object {
        private val stringTable: Array<String>

        /**
         * Only a one-character input is changed here, by XOR with 0x6b; longer inputs are passed
         * on unchanged to decodeStrings.
         */
        private fun toXorChars(str: String): CharArray {
            val arr = str.toCharArray()
            if (arr.size < 2) {
                arr[0] = (arr[0].toInt() xor 0x6b).toChar()
            }
            return arr
        }

        /**
         * Each char is XORed with offset xor a per-position key that repeats every seven chars,
         * e.g. index 8 uses the index-1 key 55; the result is interned.
         */
        private fun decodeStrings(offset: Int, arr: CharArray): String {
            val xorArr = arr.size
            for (idx in 0 until xorArr) {
                val c = arr[idx]
                val cMod = when (idx % 7) {
                    0 -> 65
                    1 -> 55
                    2 -> 88
                    3 -> 110
                    4 -> 27
                    5 -> 22
                    else -> 107
                }
                arr[idx] = (c.toInt() xor (offset xor cMod)).toChar()
            }
            return String(arr).intern()
        }

        init {
            // Decodes the string table in two passes, each with its own key
            val chars = arrayOfNulls<String>(42)
            var strIdx = 0
            var encoded = ""
            var strLen = "".length
            var chunkLen = 29
            var prevChar = -1
            var xorCode = 45
            var secondPass = false
            // Each round skips one position and decodes chunkLen chars. The char right after the
            // chunk then gives the next length. When the input is used up, the second pass starts
            // with its own length and key, and the loop ends after it.
            while (true) {
                prevChar += 1
                val chunk = encoded.substring(prevChar, prevChar + chunkLen)
                chars[strIdx++] = decodeStrings(xorCode, toXorChars(chunk))
                prevChar += chunkLen
                if (prevChar < strLen) {
                    chunkLen = encoded[prevChar].toInt()
                    continue
                }
                if (secondPass) {
                    break
                }
                encoded = ""
                strLen = "".length
                chunkLen = 12
                prevChar = -1
                xorCode = 8
                secondPass = true
            }
            // The cast assumes both passes together fill all 42 slots.
            stringTable = chars as Array<String>
        }
    }
}
