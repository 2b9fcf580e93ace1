/*
 * Owns a Settings object backed by a config file and a keychain, and notifies listeners when it
 * changes. During construction an empty root is applied through updateRoot if the file is missing
 * or empty. The file is then read and migrated, and saved if a migration changed anything. Changes
 * go through update or updateRoot: each captures state.root.C() as the old state, applies the
 * change, then saves and dispatches an (old, new) pair if the two differ. buildConfig produces an
 * enriched config with auth, updater-rule and location entries. saveConfig moves a token found in
 * the config into the keychain before writing.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import com.jetbrains.toolbox.keychain.KeychainStore
import java.io.File
import org.tinylog.a.W7

class UpdateContext(val file: File,
                    private val defaultProvider: WritableDirLocator = WritableDirLocator(),
                    private val secretStore: KeychainStore = KeychainStore()) : StateHolder2 {

    /**
     * The Settings instance is never reassigned in this class; all changes go through setRoot or
     * the update block.
     */
    override var state: Settings = Settings()
        private set

    /**
     * Holds the updater rules that buildConfig inserts; it starts as buildArray() and is replaced
     * by setFilter.
     */
    private var filter: fQ = buildArray()

    /**
     * Fired by loadConfig and setState with (old, new) Settings pairs.
     */
    private val stateListeners = Signal<Pair<Settings, Settings>>()

    val stateFlow: ReadableSignal<Pair<Settings, Settings>>
        get() = stateListeners.flow

    /**
     * Assigned after the try block, so it is set even when loading throws.
     */
    val scope: CertificateStore
    val keyListeners = Signal<String>()
    val keyFlow: ReadableSignal<String>
        get() = keyListeners.flow

    val valueListeners = Signal<String>()
    val valueFlow: ReadableSignal<String>
        get() = valueListeners.flow
    val changeListeners = Signal<Unit>()
    val changeFlow: ReadableSignal<Unit>
        get() = changeListeners.flow

    companion object {
        private var strings: Array<String> = arrayOf()

        // strings are kept in two encoded blocks, each decoded with its own key
        init {
            val decoded = arrayOfNulls<String>(42)
            var index = 0
            var encoded = ""
            var length = "".length
            var chunkLength = '\b'.code
            var offset = -1
            var key = 53
            var secondPart = false
            while (true) {
                offset++
                decoded[index++] = decode(key, mask(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = encoded[offset].code
                    continue
                }
                // The end of the first block switches to the second block and its key; the end of
                // the second block ends the loop.
                if (secondPart) {
                    break
                }
                encoded = ""
                length = "".length
                chunkLength = '\u000c'.code
                offset = -1
                key = 68
                secondPart = true
            }
            strings = decoded as Array<String>
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-character chunk gets the extra XOR with 0xf.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xf).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 56
                    1 -> 88
                    2 -> 32
                    3 -> 2
                    4 -> 20
                    5 -> 105
                    else -> 15
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * A missing file and a zero-length file are handled alike. Any exception from creating,
     * reading or migrating is logged and swallowed, so construction still completes.
     */
    init {
        try {
            if (!file.exists()) {
                W7.i.c(file.toString() + strings[6])
                createDefaultFile()
            } else if (file.length() == 0L) {
                W7.i.c(file.toString() + strings[4])
                createDefaultFile()
            }
            loadConfig()
        } catch (e: Throwable) {
            W7.i.d(e, strings[38])
        }
        this.scope = CertificateStore(this)
    }

    /**
     * Read from the keychain on every access; buildConfig adds the auth entries only when this is
     * non-empty.
     */
    val storedToken: String
        get() = secretStore.loadPassword(strings[21])

    /**
     * Null unless auto-install is on. Otherwise the override path wins, falling back to the
     * locator's resolved value, which may itself be null.
     */
    val userName: String?
        get() {
            if (!state.isAutoInstall)  {
                return null
             } else {
                 return state.overridePath
                         ?: defaultProvider.resolved
             }
        }

    /**
     * The old root is captured before the block mutates state in place, so setState can compare
     * the two.
     */
    fun update(block: Settings.() -> Unit) {
        val oldRoot = state.root.C()
        val oldState = Settings(oldRoot)
        state.block()
        setState(oldState)
    }

    fun updateRoot(value: fR) {
        val oldState = state.root.C()
        state.setRoot(value)
        setState(Settings(oldState))
    }

    fun setFilter(rules: fQ) {
        filter = rules
    }

    /**
     * Starts from state.root.C(). When the include value under strings[37] is empty and at least
     * one rule exists, the first rule's strings[20] field is copied into the updater under
     * strings[14]. For example, rules [{strings[20]: x}] with an empty include value give
     * updater[strings[14]] = x.
     */
    fun buildConfig(): fR {
        val config = state.root.C()
        if (storedToken.isNotEmpty()) {
            val auth = config.a(strings[9]).asObject()
            val github = auth.a(strings[7]).asObject()
            github.a(strings[26], "")
            auth.a(strings[17], github)
            config.a(strings[33], auth)
        }

        val updaterObj = config.a(strings[35]).asObject()
        val updaterRules = filter
        val includeAllValue = updaterObj.a(strings[37]).asString()
        if (includeAllValue.isEmpty() && updaterRules.b() > 0) {
            val specialValue = updaterRules.first().asObject().a(strings[20]).asString()
            updaterObj.a(strings[14], specialValue)
        }
        updaterObj.a(strings[25], updaterRules)
        config.a(strings[5], updaterObj)

        val appDir = defaultProvider.resolved

        // Adds an object with two true flags, the location path, and the resolved app dir, or ""
        // when none resolves.
        config.a(
                strings[10],
                pairOf(
                        strings[12] to true,
                        strings[2] to true,
                        strings[27] to locationPath,
                        strings[29] to (appDir ?: "")
                )
        )
        return config
    }

    private val locationPath: String
        get() {
            // On Linux every occurrence of the data dir's absolute path is removed from the config
            // dir text; elsewhere the config dir is used as is.
            return if (Linux.isLinux) {
                AppPaths.configDir.replace(AppPaths.dataDir.absolutePath, "")
            } else {
                AppPaths.configDir
            }
        }

    /**
     * Returns true if any rewrite ran, which makes loadConfig save. If strings[36] exists,
     * strings[39] is removed. If strings[41] is absent, an object under strings[32] is built,
     * enabled when an app dir resolves or a strings[34] value exists, and strings[23] is removed.
     */
    fun applyMigrations(config: fR): Boolean {
        var dirty = false

        if (config.hasKey(strings[36])) {
            config.g(strings[39])
            dirty = true
        }

        if (config.a(strings[41]) == null) {
            val loginValue = config.a(strings[34])
            val enabled = defaultProvider.resolved != null || loginValue != null
            config.a(strings[32], buildObject { enabled(enabled, loginValue) })
            config.g(strings[23])
            dirty = true
        }

        return dirty
    }

    private fun loadConfig(): fR {
        val config = try {
            // If reading fails, the error is logged and an empty object is used instead, so
            // migrations still run.
            ConfigFileStore.readFile(file)
        } catch (error: Throwable) {
            W7.i.b(error, strings[13] + error.message)
            buildObject()
        }

        val oldState = state
        state.setRoot(config)

        if (applyMigrations(config)) {
            // Applies the root again after migrations have edited config, then writes it out.
            state.setRoot(config)
            saveConfig()
        }

        if (state != oldState) {
            stateListeners.dispatch(oldState to state)
        }

        return config
    }

    private fun saveConfig() {
        val oldConfig = state.root
        val config = oldConfig.C()

        // move a token found in the config into the secret store and drop it from the config
        val auth = config.a(strings[33]).asObject()
        val github = auth.a(strings[17]).asObject()
        // A token is copied to the keychain under strings[21] only when it differs from the
        // keychain value under strings[15]. It is removed from the config whenever configToken.n()
        // is false.
        if (github.hasKey(strings[24])) {
            val configToken = github.a(strings[24])
            if (!configToken.n()) {
                val token = configToken.getStringOr("")
                if (token != secretStore.loadPassword(strings[15])) {
                    W7.i.a(strings[31])
                    secretStore.storePassword(strings[21], token)
                }
                github.g(strings[24])
            }
            auth.a(strings[17], github)
            config.a(strings[33], auth)
        }
        config.g(strings[1])
        // An updater object containing strings[14] is replaced wholesale by an empty object, which
        // drops the value buildConfig adds.
        if (config.hasKey(strings[5])) {
            val updaterObj = config.a(strings[5]).asObject()
            if (updaterObj.a(strings[14]) != null) {
                config.a(strings[5], pairOf())
            }
        }
        // The root is updated before writing, so state holds the stripped config even if writeFile
        // throws.
        state.setRoot(config)
        ConfigFileStore.writeFile(file, config)
    }

    /**
     * Nothing is saved or dispatched when state is unchanged; when it has changed, saving happens
     * before listeners are notified.
     */
    private fun setState(oldState: Settings) {
        if (state != oldState) {
            saveConfig()
            stateListeners.dispatch(oldState to state)
        }
    }

    private fun createDefaultFile() {
        updateRoot(buildObject { })
    }

    val secretStoreRef: KeychainStore
        get() = secretStore
}
