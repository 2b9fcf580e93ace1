/*
 * Holds the settings as an AppSettings tree backed by a file, loads it when constructed, writes it
 * back after changes and tells subscribers about each transition. Construction writes a fresh tree
 * when the file is missing or empty, then load reads it, runs migrateTree and saves if migration
 * changed anything. updateState and replaceTree take a snapshot of the old state, change _state,
 * and commitState saves and notifies stateChanges listeners only when the two differ. save moves a
 * credential value into the keychain and drops keys before writing, while buildTree returns a tree
 * with keychain, pending and path entries added.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import com.jetbrains.toolbox.keychain.KeychainStore
import java.io.File
import org.tinylog.a.W7

class SettingsStore(
    private val file: File,
    private val settingsProvider: ToolboxPathResolver = ToolboxPathResolver(),
    val keychain: KeychainStore = KeychainStore()
) : StateProvider {
    private var _state = AppSettings()
    /**
     * Replaced by setPending and read only in buildTree.
     */
    private var _pending: fQ = ConfigBuilder.toJsonArray()
    private val transitions = ChangeNotifier<Pair<AppSettings, AppSettings>>()

    /**
     * Any failure while creating or loading is caught and passed to W7.i.d, so construction never
     * throws and _state keeps whatever was set before the failure.
     */
    init {
        try {
            when {
                // A missing file and a zero-length file are handled the same way: a fresh tree is
                // written before load reads the file.
                !file.exists() -> {
                    W7.i.c(file.toString() + decodedStrings[31])
                    resetFile()
                }
                file.length() == 0L -> {
                    W7.i.c(file.toString() + decodedStrings[3])
                    resetFile()
                }
            }
            load()
        } catch ( e: Throwable ) {
            W7.i.d(e, decodedStrings[20])
        }
    }

    override fun getState(): AppSettings = _state
    fun getFile(): File = file
    fun getKeychainEntry(): String = keychain.loadPassword(decodedStrings[9])

    fun updateState(builder: (AppSettings) -> Unit) {
        // The snapshot is taken before builder runs, so commitState can compare it with the
        // changed _state and skip the save and notification when nothing differs.
        val oldState = AppSettings(getState().getRoot().C())
        builder.invoke(_state)
        commitState(oldState)
    }

    fun replaceTree(newTree: fR) {
        val oldState = AppSettings(getState().getRoot().C())
        _state.setRoot(newTree)
        commitState(oldState)
    }

    val storedString: String?
        get() = if (_state.isDevMode())
            _state.getExecutablePath() ?: settingsProvider.getResolvedPath()
        else null

    /**
     * The notifier is public so other code can fire it, while names exposes only registration.
     */
    val nameListeners = ChangeNotifier<String>()
    val names: Flow<String>
        get() = nameListeners.view

    val pathListeners = ChangeNotifier<String>()
    val paths: Flow<String>
        get() = pathListeners.view

    val errorListeners = ChangeNotifier<Unit>()
    val errors: Flow<Unit>
        get() = errorListeners.view

    /**
     * Adds derived entries to the tree from getRoot().C() and returns it; nothing here calls save
     * or notifies listeners.
     */
    fun buildTree() : fR {
        val tree = _state.getRoot().C()
        // With a keychain entry present, decodedStrings[1] in the nested object is set to an empty
        // string, and both levels are then set back on their parents.
        if (getKeychainEntry().isNotEmpty()) {
            val ideaProps = ConfigBuilder.asObjectOrEmpty(tree.a(decodedStrings[14]))
            val migratedCredentials =
                ConfigBuilder.asObjectOrEmpty(ideaProps.a(decodedStrings[37]))

            migratedCredentials.a(decodedStrings[1], "")

            ideaProps.a(decodedStrings[37], migratedCredentials)
            tree.a(decodedStrings[14], ideaProps)
        }

        val certificateTrustNode = ConfigBuilder.asObjectOrEmpty(tree.a(decodedStrings[11]))

        val pending = _pending
        val trustManagerPem = ConfigBuilder.asString(certificateTrustNode.a(decodedStrings[26]))
        // The stored value under decodedStrings[26] is filled from the decodedStrings[23] entry of
        // pending.first() only when it is empty and pending.b() is above zero.
        if (trustManagerPem.isEmpty() &&
            pending.b() > 0
        ) {
            val configPem =
                ConfigBuilder.asObjectOrEmpty(pending.first())
            certificateTrustNode.a(
                decodedStrings[26], ConfigBuilder.asString(
                    configPem.a(decodedStrings[23])
                )
            )
        }

        // pending itself is set on the node on every call, whether or not the value above was
        // filled.
        certificateTrustNode.a(decodedStrings[21], pending)
        tree.a(decodedStrings[11], certificateTrustNode)

        val resolved = settingsProvider.getResolvedPath()


        // A null resolved path becomes an empty string, so the entry always holds a string.
        val ProcessesResolvedData = resolved ?: ""

        // The object under decodedStrings[5] is replaced whole on each call: two flags set to
        // true, the logs path and the resolved path.
        tree.a(
            decodedStrings[5], ConfigBuilder.objectOf(
                *arrayOf(
                    decodedStrings[12] to true,
                    decodedStrings[13] to true,
                    decodedStrings[29] to getRelativePath(),
                    decodedStrings[32] to ProcessesResolvedData
                )
            )
        )

        return tree
    }

    private fun getRelativePath(): String {
        // In portable mode the home path is cut out of logsPath, so home /opt/app with logs
        // /opt/app/logs gives /logs; otherwise the full path is returned.
        return if (AppEnvironment.instance.isPortable()) {
            AppDirectories.instance.logsPath
                .replace(AppDirectories.instance.homeDir.absolutePath, "")
        } else {
            AppDirectories.instance.logsPath
        }
    }

    /**
     * Returns true when either step below changed the tree; load uses this to decide whether to
     * save.
     */
    fun migrateTree(tree: fR): Boolean {
        var changes = false
        if (ConfigBuilder.hasKey(tree, decodedStrings[24])) {
            tree.g(decodedStrings[7])
            changes = true
        }
        // When decodedStrings[33] is absent, a SaveLauncherPath goes under decodedStrings[22], and
        // its flag is true if the resolver finds a path or decodedStrings[16] has a value. That
        // value is carried along, and decodedStrings[28] is removed.
        if (tree.a(decodedStrings[33]) == null) {
            changes = true
            val customLauncherPath: fN? = tree.a(decodedStrings[16])
            val saveLauncherPath = SaveLauncherPath(
                settingsProvider.getResolvedPath() != null || customLauncherPath != null,
                customLauncherPath
            )
            tree.a(decodedStrings[22], ConfigBuilder.buildObject(saveLauncherPath))
            tree.g(decodedStrings[28])
        }
        return changes
    }

    private fun load(): fR {
        val tree = try {
            AppFileReader.instance.read(file)
        } catch ( e: Throwable) {
            W7.i.b(e, decodedStrings[41] + e.message)
            ConfigBuilder.buildObject()
        }
        val oldState = getState()
        _state.setRoot(tree)
        val settingsChanged = migrateTree(tree)

        // Migration edits the tree in place, so the tree is set again and written only when
        // something changed.
        if (settingsChanged) {
            _state.setRoot(tree)
            save()
        }
        if (getState() != oldState) {
            transitions.notifyListeners(oldState to getState())
        }

        return tree
    }

    private fun save() {
        val bundle = getState().getRoot().C()
        val ideaProps = ConfigBuilder.asObjectOrEmpty(bundle.a(decodedStrings[2]))
        val credentials = ConfigBuilder.asObjectOrEmpty(ideaProps.a(decodedStrings[30]))
        // The value under decodedStrings[1] is written to the keychain only when it differs from
        // the stored one, which avoids needless keychain writes; it is then removed from the tree
        // either way.
        if (ConfigBuilder.hasKey(credentials, decodedStrings[34])) {
            val node: fN = credentials.a(decodedStrings[1])
            if (!node.n()) {
                val rawProxyCredentials = ConfigBuilder.stringOrDefault(node, "")
                if (rawProxyCredentials != keychain.loadPassword(decodedStrings[17])) {
                    W7.i.a(decodedStrings[40])
                    keychain.storePassword(
                        decodedStrings[17],
                        rawProxyCredentials
                    )
                }
                credentials.g(decodedStrings[1])
            }
            ideaProps.a(decodedStrings[37], credentials)
            bundle.a(decodedStrings[14], ideaProps)
        }

        // This key is never written to the file
        bundle.g(decodedStrings[0])

        // With the marker key present, the section is reset when it still holds the entry
        if (ConfigBuilder.hasKey(bundle, decodedStrings[38])) {
            val oldFormatConfig = ConfigBuilder.asObjectOrEmpty(bundle.a(decodedStrings[11])).a(
                decodedStrings[39]
            )
            if (oldFormatConfig != null) {
                bundle.a(decodedStrings[11], ConfigBuilder.objectOf())
            }
        }
        // The root is set to the stripped tree before writing, so memory and file hold the same
        // content.
        _state.setRoot(bundle)
        AppFileReader.instance.writeFormattedText(file, bundle)
    }

    private fun commitState(oldState: AppSettings) {
        // Listeners get the pair (old, new) only after the file has been written.
        if (_state != oldState) {
            save()
            transitions.notifyListeners(oldState to getState())
        }
    }

    private fun resetFile() {
        // Goes through replaceTree, so the new tree is saved and announced when it differs from
        // the current state.
        val tree = ConfigBuilder.buildObject(LazyValueWriter.instance)
        replaceTree(tree)
    }

    val stateChanges: Flow<Pair<AppSettings, AppSettings>>
        get() = transitions.view
    /**
     * Created after the init block has run, with this store passed in.
     */
    val observers = CertificateTrustManager(this)

    fun setPending(value: fQ) {
        // Only stored; it takes effect the next time buildTree runs, with no save or notification.
        _pending = value
    }

    companion object {
        private val decodedStrings = decodeStrings()

        private fun decodeStrings(): Array<String> {
            // Two runs fill the 42 slots, and the first decodeRun returns the next free index for
            // the second.
            val array : Array<String?> = arrayOfNulls<String>(42)
            var counter = 0
            // Two encoded runs, each with its own first chunk length and key
            counter = decodeRun(array, counter, "", 8, 97)
            decodeRun(array, counter, "", 34, 9)
            @Suppress("UNCHECKED_CAST")
            return array as Array<String>
        }

        // Each chunk after the first is preceded by a char holding its length
        private fun decodeRun(array: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var counter = start
            var chunkLength = firstLength
            var byteRead = -1
            val dataLength : Int = data.length

            while (true) {
                byteRead++
                array[counter++] = decode(key, prepare(data.substring(byteRead, byteRead + chunkLength)))
                byteRead += chunkLength
                if (byteRead >= dataLength) {
                    return counter
                }
                chunkLength = data[byteRead].code
            }
        }

        private fun prepare(s: String): CharArray {
            val xorArr = s.toCharArray()
            // A chunk of a single char gets an extra XOR with 0x78 before decode.
            if (xorArr.size < 2) {
                xorArr[0] = (xorArr[0].code xor 0x78).toChar()
            }
            return xorArr
        }

        private fun decode(key: Int, xorArr: CharArray): String {
            var nextChar = 0
            while (nextChar < xorArr.size) {
                // Same scheme as the other decode: the index modulo 7 picks a value, which is
                // XORed with key and then with the char.
                val tempVal = when (nextChar % 7) {
                    0 -> 102
                    1 -> 34
                    2 -> 114
                    3 -> 83
                    4 -> 56
                    5 -> 64
                    else -> 120
                }
                xorArr[nextChar] = (xorArr[nextChar].code xor (key xor tempVal)).toChar()
                nextChar++
            }
            return String(xorArr).intern()
        }
    }
}
