/*
 * Holds the persisted configuration as a ConfigStore backed by a JSON file, with a keychain for a
 * stored password and listener registries for change events. Construction loads the file and
 * resets the state first when the file is missing or empty. mutateState and restoreFrom copy the
 * current root, apply the change, and let updateState save and notify history listeners only if
 * the state differs. save moves a password field out of the tree into the keychain before writing,
 * and buildDocument produces an enriched document from the settings array, paths and cache
 * directory.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import com.jetbrains.toolbox.keychain.KeychainStore
import java.io.File
import kotlin.b.sU
import kotlin.text.replace
import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable
import org.tinylog.a.W7

class StateManager(
    val file: File,
    private val options: CacheDirLocator = CacheDirLocator(),
    val keychain: KeychainStore = KeychainStore()
) : StateProvider {

    override var state = ConfigStore()
        private set

    /**
     * Set through setSettings; buildDocument attaches it to a section and may take a name from its
     * first element.
     */
    private var settings: fQ = JsonHelper.createArray()

    /**
     * Receives (previous, current) pairs when load or updateState sees the state change.
     */
    private val historyRegistry = ListenerRegistry<Pair<ConfigStore, ConfigStore>>()

    val historyFlow: EventSource<Pair<ConfigStore, ConfigStore>>
        get() = historyRegistry.flow

    /**
     * historyRegistry and settings are declared above this block, so they are initialised before
     * resetState and load use them; any failure is logged instead of thrown, so construction
     * continues.
     */
    init {
        val guard = Guard.cachedInts
        try {
            run checkFile@{
                if (!file.exists()) {
                    W7.c(file.toString() + strings[37])
                    resetState()
                    // Leaves the block and skips the length check; load below still runs in either
                    // case.
                    if (guard != null) return@checkFile
                }
                if (file.length() == 0L) {
                    W7.c(file.toString() + strings[41])
                    resetState()
                }
            }
            load()
        } catch (th: Throwable) {
            W7.d(th, strings[34])
        }
    }

    @NotNull
    val scope = CertificateManager(this)

    @NotNull
    val pendingNamesRegistry = ListenerRegistry<String>()

    val pendingNamesFlow: EventSource<String>
        get() = pendingNamesRegistry.flow

    @NotNull
    val labelsRegistry = ListenerRegistry<String>()

    val labelsFlow: EventSource<String>
        get() = labelsRegistry.flow

    @NotNull
    val statusRegistry = ListenerRegistry<Unit>()

    val statusFlow: EventSource<Unit>
        get() = statusRegistry.flow

    /**
     * Reads the keychain entry that save also writes to.
     */
    fun getStorageKey(): String = keychain.loadPassword(strings[19])

    /**
     * The root is copied before the callback mutates state in place, so updateState still has the
     * old tree to compare against.
     */
    fun mutateState(callback: (ConfigStore) -> Unit) {
        val snapshot = state.root.C()
        val previous = ConfigStore(snapshot)
        callback(state)
        updateState(previous)
    }

    fun restoreFrom(root: fR) {
        val previousRoot = state.root.C()
        state.root = root
        updateState(ConfigStore(previousRoot))
    }

    @Nullable
    fun getPreferredName(): String? {
        // Returns null when not logged in; otherwise returns the optional path or, failing that,
        // the cache directory, which may itself be null.
        if (!state.isLoggedIn) return null
        return state.optionalPath ?: options.cacheDir
    }

    /**
     * A non-empty keychain password rewrites a nested object pair. A name from the first settings
     * element is filled in only when the section's current value is empty and the array has
     * elements. A fixed object holding two true flags, the relative config path and the cache
     * directory (empty when null) is then added.
     */
    fun buildDocument(): fR {
        val document = state.root.C()
        val sequence: CharSequence = getStorageKey()
        if (sequence.isNotEmpty()) {
            val outer = JsonHelper.asObject(document.a(strings[0]))
            val inner = JsonHelper.asObject(outer.a(strings[18]))
            inner.a(strings[36], "")
            outer.a(strings[40], inner)
            document.a(strings[31], outer)
        }
        val section = JsonHelper.asObject(document.a(strings[24]))
        val settingsArray = settings
        val currentValue: String = JsonHelper.getStringOr(section.a(strings[38]))
        if (currentValue.isEmpty() && settingsArray.b() > 0) {
            section.a(strings[15], JsonHelper.getStringOr(JsonHelper.asObject(sU.a(settingsArray) as fN).a(strings[27])))
        }
        section.a(strings[21], settingsArray)
        document.a(strings[13], section)
        val cacheDir = options.cacheDir
        val key = strings[22]
        val entries = arrayOf<Pair<String, Any>>(
            strings[35] to true,
            strings[7] to true,
            strings[1] to computeRelativePath(),
            strings[3] to (cacheDir ?: "")
        )
        document.a(key, JsonHelper.createObject(*entries))
        return document
    }

    /**
     * On Linux every occurrence of the base directory's absolute path is cut out of the config
     * path, case-sensitively. For example, base /home/u and config /home/u/.config/x give
     * /.config/x. Elsewhere the full path is returned.
     */
    private fun computeRelativePath(): String {
        return if (Charsets.companion.isLinux()) {
            val configDir = AppPaths.configDirPath
            val absolutePath = AppPaths.baseDir.absolutePath
            configDir.replace(absolutePath, "", false)
        } else {
            AppPaths.configDirPath
        }
    }

    /**
     * Falls back to a fresh object when reading fails; if migrateSettings changed the tree, it is
     * saved at once.
     */
    private fun load(): fR {
        val root = try {
            ConfigFileStore.readTree(file)
        } catch (th: Throwable) {
            W7.b(th, strings[29] + th.message)
            JsonHelper.buildObject()
        }
        val previous = this.state
        this.state.root = root
        if (migrateSettings(root)) {
            this.state.root = root
            save()
        }
        if (this.state != previous) {
            historyRegistry.notifyListeners(previous to this.state)
        }
        return root
    }

    /**
     * The password field leaves the nested object only after the keychain step, so the written
     * file does not carry it when that branch runs.
     */
    private fun save() {
        val root = state.root.C()
        val outer = JsonHelper.asObject(root.a(strings[31]))
        val inner = JsonHelper.asObject(outer.a(strings[40]))
        if (JsonHelper.hasKey(inner, strings[28])) {
            val value = inner.a(strings[28])
            if (!value.n()) {
                val s = JsonHelper.getStringOrDefault(value, "")
                if (s != keychain.loadPassword(strings[12])) {
                    W7.a(strings[14])
                    keychain.storePassword(strings[19], s)
                }
                inner.g(strings[28])
            }
            outer.a(strings[40], inner)
            root.a(strings[31], outer)
        }
        root.g(strings[32])
        if (JsonHelper.hasKey(root, strings[13])) {
            val staleValue = JsonHelper.asObject(root.a(strings[13])).a(strings[15])
            if (staleValue != null) {
                root.a(strings[13], JsonHelper.createObject())
            }
        }
        // state.root is set before writing, so the in-memory state matches what goes to the file.
        state.root = root
        ConfigFileStore.writeTree(file, root)
    }

    /**
     * Goes through restoreFrom, so the blank tree is saved and announced only if it differs from
     * the current state.
     */
    private fun resetState() {
        restoreFrom(JsonHelper.buildObject(LazyValueWriter))
    }

    /**
     * Saving comes before notification, so listeners see state that has already been written.
     */
    private fun updateState(previous: ConfigStore) {
        if (state != previous) {
            save()
            historyRegistry.notifyListeners(previous to state)
        }
    }

    fun setSettings(array: fQ) {
        settings = array
    }

    /**
     * Returns true when it removed a key because a marker key exists, or when it added a flag
     * object. That object is enabled if a cache directory or an existing node is present. When one
     * key is already set, only the removal step can apply.
     */
    fun migrateSettings(r: fR): Boolean {
        val changed: Boolean
        if (JsonHelper.hasKey(r, strings[26])) {
            r.g(strings[20])
            changed = true
        } else {
            changed = false
        }
        if (r.a(strings[11]) != null) {
            return changed
        }
        val node: fN? = r.a(strings[2])
        val enabled = options.cacheDir != null || node != null
        r.a(
            strings[16], JsonHelper.buildObject(
                FlagConfigurer(enabled, node)
            )
        )
        r.g(strings[23])
        return true
    }

    companion object {

        private fun decodeChars(s: String): CharArray = s.toCharArray().apply {
            if (size < 2) this[0] = (this[0].code xor 0x75).toChar()
        }

        private fun decodeString(key: Int, array: CharArray): String {
            for (index in array.indices) {
                val mask = when (index % 7) {
                    0 -> 3
                    1 -> 35
                    2 -> 126
                    3 -> 84
                    4 -> 77
                    5 -> 5
                    else -> 117
                }
                array[index] = (array[index].code xor (key xor mask)).toChar()
            }
            return String(array).intern()
        }

        private val strings = buildStrings()

        /**
         * Fills the 42 slots in order across both segments, using the same chunk-length rule as
         * the decoder in ListenerRegistry.
         */
        private fun buildStrings(): Array<String> {
            val strings = arrayOfNulls<String>(42)
            var i = 0
            // two packed segments, each with its own key and first chunk length
            for ((packed, firstLimit, key) in listOf(Triple("", 5, 16), Triple("", 4, 99))) {
                var delimiter = -1
                var limit = firstLimit
                while (true) {
                    delimiter++
                    strings[i++] = decodeString(key, decodeChars(packed.substring(delimiter, delimiter + limit)))
                    delimiter += limit
                    if (delimiter >= packed.length) {
                        break
                    }
                    limit = packed[delimiter].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }
    }
}
