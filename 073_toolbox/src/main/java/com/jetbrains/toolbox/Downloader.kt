/*
 * Keeps the program's settings in memory, backed by a JSON file, and tells listeners when they
 * change. The constructor writes the file if it is missing or empty and then loads it. If strict
 * decoding fails, parseSettings rebuilds each section on its own with defaults, and the result is
 * saved. Changes go through update or mergeSettings: each first snapshots the old settings and
 * then calls persistChanges, which saves and emits an (old, new) pair only when something differs.
 * save moves the proxy password into the keychain before writing. getSettingsCopy builds a Config
 * view that includes the profiles given to setAccounts.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.keychain.KeychainStore
import com.jetbrains.toolbox.serialization.Catalog
import com.jetbrains.toolbox.serialization.ConfigOptions
import com.jetbrains.toolbox.serialization.DownloadSettings
import com.jetbrains.toolbox.serialization.InstallSettings
import com.jetbrains.toolbox.serialization.ItemLists2
import com.jetbrains.toolbox.serialization.KeyValueEntry
import com.jetbrains.toolbox.serialization.Preferences
import com.jetbrains.toolbox.serialization.Profile
import com.jetbrains.toolbox.serialization.ProxyConfig
import com.jetbrains.toolbox.serialization.ProxyMode
import com.jetbrains.toolbox.serialization.ProxySettings
import com.jetbrains.toolbox.serialization.Session
import com.jetbrains.toolbox.serialization.SettingsEntry
import com.jetbrains.toolbox.serialization.ThemeSettings
import com.jetbrains.toolbox.serialization.ToggleState
import com.jetbrains.toolbox.serialization.TokenData
import com.jetbrains.toolbox.serialization.ToolboxSettings
import com.jetbrains.toolbox.serialization.UpdateSettings
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.tinylog.b.VX

/**
 * Manages application configuration, provides access to settings, and exposes reactive state flows.
 */
class Downloader(
    private val file: File,
    private val configProvider: Scheduler,
    private val pathProvider: WritablePathFinder = WritablePathFinder(),
    private val keychain: KeychainStore = KeychainStore()
) : SettingsSource {

    /**
     * The companion builds the string table once, before any instance exists; settings keys, log
     * texts and command arguments below are all indexes into it.
     */
    companion object {
        private val STRINGS: Array<String> = buildStrings()

        // Decodes the string table used by this class.
        @Suppress("UNCHECKED_CAST")
        private fun buildStrings(): Array<String> {
            // The table has 48 slots, so every STRINGS index used in this class must be below 48.
            val table = arrayOfNulls<String>(48)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = '\u000c'.code
            var pos = -1
            // Each outer pass reads one segment whose length is in chunk, decodes it and stores it
            // in the next slot. pos++ steps past the character that held the length. The first
            // length comes from chunk's initial value; later lengths are read from the character
            // just past the previous segment.
            outer@ while (true) {
                var key = 69
                pos++
                var part = data.substring(pos, pos + chunk)
                var stage = -1
                while (true) {
                    // Stage -1 decodes the first source with key 69; stage 0 decodes the second
                    // source with key 88.
                    val decoded = decode(key, toChars(part))
                    if (stage == 0) {
                        table[count++] = decoded
                        pos += chunk
                        // The table is returned only after the second source runs out; running out
                        // of the first source instead switches to the second one.
                        if (pos >= length) {
                            return table as Array<String>
                        }
                        chunk = data[pos].code
                    } else {
                        table[count++] = decoded
                        pos += chunk
                        if (pos < length) {
                            chunk = data[pos].code
                            continue@outer
                        }
                        // Switching sources resets pos to -1 and sets the next segment length to 2
                        // before key becomes 88.
                        data = ""
                        length = "".length
                        chunk = 2
                        pos = -1
                    }
                    key = 88
                    pos++
                    part = data.substring(pos, pos + chunk)
                    stage = 0
                }
            }
        }

        /**
         * A segment of one character gets its single character XORed with 0x19 before decode.
         * Longer segments are passed through unchanged.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a mask that repeats every 7 positions. For example,
         * index 8 uses mask 123 (since 8 % 7 = 1), so with key 69 the character is XORed with 62.
         * intern makes repeated table entries share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 30
                    1 -> 123
                    2 -> 102
                    3 -> 77
                    4 -> 104
                    5 -> 18
                    else -> 25
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Carries (old, new) settings pairs, emitted only by persistChanges.
     */
    private val settingsStore = ApiClient<Pair<ToolboxSettings, ToolboxSettings>>()
    /**
     * Volatile so that a settings object replaced by load or mergeSettings is seen by other
     * threads.
     */
    @Volatile
    private var settings: ToolboxSettings = ToolboxSettings()
    @Volatile
    private var licenses: List<Profile> = emptyList()

    /**
     * Kotlin runs initializers in declaration order, so watcher and the three ApiClient fields
     * below are still unset here. The code called from this block touches only file, settings,
     * keychain and settingsStore.
     */
    init {
        try {
            if (!file.exists()) {
                VX.c("$file${STRINGS[25]}")
                writeDefaults()
            } else if (file.length() == 0L) {
                VX.c("$file${STRINGS[33]}")
                writeDefaults()
            }
            load()
        } catch (e: Throwable) {
            // Any failure is logged and swallowed, so the instance keeps whatever settings were
            // assigned before the error.
            VX.d(e, STRINGS[14])
        }
    }

    /**
     * Created after the init block, so it receives an instance whose settings are already loaded.
     */
    private val watcher = CertificateTrustStore(this)
    private val urlState = ApiClient<String>()
    private val tokenState = ApiClient<String>()
    private val updatesState = ApiClient<Unit>()

    val settingsFlow: EventFlow<Pair<ToolboxSettings, ToolboxSettings>>
        get() = settingsStore.getFlow()

    /**
     * Returns the [CertificateTrustStore] bound to this instance.
     */
    fun getWatcher(): CertificateTrustStore = watcher

    /**
     * Writes the current settings to the configuration file.
     */
    private fun writeDefaults() {
        // When called from init, settings is still the default ToolboxSettings(), so this writes a
        // default file.
        save()
    }

    /**
     * Returns a copy of the current settings.
     * Implements the [SettingsSource] interface.
     */
    override fun getSettings(): ToolboxSettings = settings.copy()

    /**
     * Provides access to the underlying configuration file.
     */
    fun getFile(): File = file

    /**
     * Reads the stored value from the keychain.
     */
    fun getDeviceId(): String {
        // This is the same keychain entry that save stores the proxy password into.
        return keychain.loadPassword(STRINGS[0])
    }

    /**
     * Updates the settings with the provided block.
     */
    suspend fun update(block: (ToolboxSettings) -> Unit) {
        // Clone current
        val temp = ToolboxSettings.outputJson.decodeFromJsonElement(ToolboxSettings.serializer(), ToolboxSettings.outputJson.encodeToJsonElement(ToolboxSettings.serializer(), settings))

        // block mutates the live settings in place. temp must be a separate JSON round-trip copy;
        // otherwise persistChanges would compare the object with itself and never save or emit.
        block(settings)

        persistChanges(temp)
    }

    /**
     * Merges the provided configuration into the existing settings.
     */
    suspend fun mergeSettings(targetSettings: Config) {
        // old is decoded from the JSON, so it is a distinct object that later changes to settings
        // do not affect.
        val json = ToolboxSettings.json.encodeToJsonElement(ToolboxSettings.serializer(), settings).jsonObject
        val old = ToolboxSettings.json.decodeFromJsonElement(ToolboxSettings.serializer(), json)

        val remoteJson = ToolboxSettings.json.encodeToJsonElement(Config.serializer(), targetSettings).jsonObject
        val merged = json.toMutableMap()

        // Only top-level keys are merged. A remote section replaces the whole local section, so a
        // nested local field missing from the remote object is dropped.
        for ((k, v) in remoteJson) {
            merged[k] = v
        }

        val newJson = JsonObject(merged)
        // parseSettings is used rather than strict decoding, so a malformed section falls back to
        // defaults instead of failing the merge.
        val newSettings = parseSettings(newJson)

        // settings is replaced before persistChanges so the comparison sees the merged value.
        settings = newSettings
        persistChanges(old)
    }

    /**
     * Returns the stored token, falling back to the resolved path, or null when disabled.
     */
    fun getSettingsValue(): String? {
        // A disabled account returns null before any token or path lookup.
        val disabled = !settings.getAccount().isEnabled()
        if (disabled) {
            return null
        }

        // The token wins; if there is none, the resolved path is used, which may itself be null.
        return settings.getToken() ?: pathProvider.getResolvedPath()
    }

    /**
     * Exposes the flow of URL updates.
     *
     * @return An [EventFlow] emitting [String] objects.
     */
    fun getSettingsStateFlow(): EventFlow<String> = urlState.getFlow()

    /**
     * Provides access to the mutable state for URL updates.
     *
     * @return The [ApiClient] used for URL state.
     */
    fun getUrlStateMutable(): ApiClient<String> = urlState

    /**
     * Exposes the flow of token updates.
     *
     * @return An [EventFlow] emitting [String] token objects.
     */
    fun getTokenFlow(): EventFlow<String> = tokenState.getFlow()

    /**
     * Provides access to the mutable state for token updates.
     *
     * @return The [ApiClient] used for token state.
     */
    fun getTokenStateMutable(): ApiClient<String> = tokenState

    /**
     * Returns a flow that emits update notifications.
     */
    fun getUpdatesFlow(): EventFlow<Unit> = updatesState.getFlow()

    /**
     * Returns the mutable state for updates.
     */
    fun getUpdatesStateMutable(): ApiClient<Unit> = updatesState

    /**
     * Builds a [Config] snapshot of the current settings.
     */
    fun getSettingsCopy(): Config {
        // settings is read once, so every field comes from one object even if another thread swaps
        // it.
        val s = settings
        val proxy = s.getProxy()
        val state = s.getConfig()

        // The password is never copied. The settings entry gets "" when the keychain holds a
        // non-empty value, and null otherwise. priority becomes text.
        val proxySettings = ProxySettings(
            toggle = proxy.getMode(),
            config = proxy.getConfigUrl(),
            description = proxy.getDescription(),
            priority = proxy.getPriority().toString(),
            settings = KeyValueEntry(proxy.getSettings().getValue(), if (getDeviceId().isNotEmpty()) "" else null)
        )

        // Config field names differ from the getters (update takes getStringA, advance takes
        // getUpdate, feature takes getInstall); keep these pairings when editing.
        return Config(
            config = state,
            hidden = s.getHidden(),
            update = s.getStringA(),
            install = s.getCount(),
            proxy = proxySettings,
            account = s.getAccount(),
            toggle = s.getToggle(),
            download = s.getDownload(),
            theme = s.getTheme(),
            advance = s.getUpdate(),
            feature = s.getInstall(),
            title = Catalog(name = s.getTitle().getValue() ?: "", licenses = licenses),
            extra = Extra(
                windowMode = getWindowMode(),
                windowSize = pathProvider.getResolvedPath() ?: ""
            )
        )
    }

    /**
     * When sandboxed, every occurrence of the home directory's absolute path is removed. For
     * example, "/home/u/x" with home "/home/u" becomes "/x".
     */
    private fun getWindowMode(): String {
        return if (OperatingSystem.isSandboxed()) {
            val mode = AppPaths.getWindowMode()
            val h = AppPaths.getHomeDir()
            mode.replace(h.absolutePath, "")
        } else {
            AppPaths.getWindowMode()
        }
    }

    /**
     * The strict decode is tried first. On failure the error is logged, the file is copied, the
     * text is re-read leniently, settings are rebuilt, and the result is saved. The early return
     * stops raw from overwriting them.
     */
    private fun load() {
        val raw = try {
            val text = file.readText()
            ToolboxSettings.json.decodeFromString(ToolboxSettings.serializer(), text)
        } catch (t: Throwable) {
            VX.d("${STRINGS[8]}${t.message}")
            val h = file
            file.copyTo(File(h.absolutePath + ""), true)

            // Text that is not JSON at all becomes an empty object, so every section takes its
            // defaults.
            val j = try {
                ToolboxSettings.json.parseToJsonElement(file.readText())
            } catch (u: Throwable) {
                JsonObject(emptyMap())
            }
            settings = parseSettings(j)
            save()
            return
        }

        settings = raw
    }

    /**
     * Each section is read separately, so one bad section does not discard the others; a root that
     * is not an object gives all defaults.
     */
    private fun parseSettings(j: JsonElement): ToolboxSettings {
        if (j !is JsonObject) return ToolboxSettings()

        // Every value in this map must be an object, and each is decoded to a SettingsEntry.
        val w = readValue(j, MapSerializer(String.serializer(), JsonObject.serializer()), STRINGS[42])
            .map { (key, value) -> key to readValue(value, SettingsEntry.serializer()) }
            .toMap()
            .toMutableMap()

        val options = readValue(j, ConfigOptions.serializer(), STRINGS[3])

        val upKeys = arrayOf(STRINGS[28])
        val up = findNode(j, upKeys)
        // Defaults to true when missing or not a boolean, and uses its own error texts.
        val bus = booleanOf(up, true, upKeys, STRINGS[32], STRINGS[36])

        val urlKeys = arrayOf(STRINGS[29])
        val url = findNode(j, urlKeys)
        val which = stringOf(url, urlKeys)

        val sslKeys = arrayOf(STRINGS[18])
        val ssl = findNode(j, sslKeys)
        // Defaults to 2 when missing or not an integer.
        val mode = intOf(ssl, sslKeys, 2)

        val title = readValue(j, ItemLists2.serializer(), STRINGS[7])

        // Two-element key arrays walk one nested object deep.
        val inferKeys = arrayOf(STRINGS[24], STRINGS[15])
        val infer = findNode(j, inferKeys)
        val imp = booleanOf(infer, false, inferKeys)

        val repoKeys = arrayOf(STRINGS[4], STRINGS[9])
        val repo = findNode(j, repoKeys)
        val proxyVal = proxyModeOf(repo, repoKeys)

        val destKeys = arrayOf(STRINGS[4], STRINGS[31])
        val dest = findNode(j, destKeys)
        val proxyConfigVal = stringOrEmpty(dest, destKeys)

        val kKeys = arrayOf(STRINGS[4], STRINGS[21])
        val k = findNode(j, kKeys)
        val s1 = stringOrEmpty(k, kKeys)

        val vKeys = arrayOf(STRINGS[4], STRINGS[19])
        val v = findNode(j, vKeys)
        val prio = intOrZero(v, vKeys)

        // Proxy settings come from a nested object inside the proxy section.
        val l = readValue(j, KeyValueEntry.serializer(), STRINGS[4], STRINGS[11])

        val propName = ProxyConfig(
            toggle = imp,
            enabled = proxyVal,
            config = proxyConfigVal,
            description = s1,
            priority = prio,
            settings = l
        )

        val ext = readValue(j, Preferences.serializer(), STRINGS[16])
        val diff = readValue(j, ToggleState.serializer(), STRINGS[30])
        val temp = readValue(j, DownloadSettings.serializer(), STRINGS[5])
        val gt = readValue(j, ThemeSettings.serializer(), STRINGS[37])
        val itemStart = readValue(j, UpdateSettings.serializer(), STRINGS[43])
        val count = readValue(j, InstallSettings.serializer(), STRINGS[44])
        val ver = readValue(j, TokenData.serializer(), STRINGS[22])

        return ToolboxSettings(
            autoSwitch = options,
            backupEnabled = bus,
            token = which,
            dataType = mode,
            importEnabled = title,
            extra = w,
            proxy = propName,
            authentication = ext,
            toggle = diff,
            download = temp,
            theme = gt,
            update = itemStart,
            install = count,
            title = ver
        )
    }

    /**
     * A missing or non-object node decodes an empty object, so the serializer's defaults apply.
     * Any decode error is logged and gives that same fallback.
     */
    private fun <T> readValue(j: JsonObject, deserializer: KSerializer<T>, vararg path: String): T {
        return try {
            val node = findNode(j, path)
            if (node is JsonObject) {
                ToolboxSettings.json.decodeFromJsonElement(deserializer, node)
            } else {
                ToolboxSettings.json.decodeFromJsonElement(deserializer, JsonObject(emptyMap()))
            }
        } catch (e: Throwable) {
            VX.a("${STRINGS[23]}${path.toString()}")
            ToolboxSettings.json.decodeFromJsonElement(deserializer, JsonObject(emptyMap()))
        }
    }

    // Walks the given keys; stops at the first element that is not an object.
    private fun findNode(j: JsonObject, keys: Array<out String>): JsonElement? {
        var node: JsonElement? = j
        for (k in keys) {
            // A missing key yields null. A non-object part-way stops the walk and is returned:
            // keys [a, b] on {"a":5} return the primitive 5.
            if (node !is JsonObject) return node
            node = node[k]
        }
        return node
    }

    private fun booleanOf(
        e: JsonElement?,
        default: Boolean,
        keys: Array<out String>,
        errorPrefix: String = STRINGS[1],
        errorInfix: String = STRINGS[17]
    ): Boolean {
        // JsonNull.booleanOrNull is null, so a missing node gives default.
        if (e == null) return JsonNull.booleanOrNull ?: default
        return try {
            // jsonPrimitive throws for objects and arrays; that error is logged and default is
            // returned. A value such as "yes" has no boolean form and also gives default.
            val v = e.jsonPrimitive
            v.booleanOrNull ?: default
        } catch (err: Throwable) {
            VX.a("$errorPrefix${keys.joinToString("")}$errorInfix${err.message}")
            JsonNull.booleanOrNull ?: default
        }
    }

    private fun stringOf(e: JsonElement?, keys: Array<out String>): String? {
        // Both a missing node and a non-primitive node give null.
        if (e == null) return JsonNull.contentOrNull
        return try {
            val v = e.jsonPrimitive
            v.contentOrNull
        } catch (err: Throwable) {
            VX.a("${STRINGS[1]}${keys.joinToString("")}${STRINGS[17]}${err.message}")
            JsonNull.contentOrNull
        }
    }

    private fun stringOrEmpty(e: JsonElement?, keys: Array<out String>): String {
        return stringOf(e, keys) ?: ""
    }

    /**
     * A value with no integer form, or a failed read, gives default.
     */
    private fun intOf(e: JsonElement?, keys: Array<out String>, default: Int): Int {
        if (e == null) return JsonNull.intOrNull ?: default
        return try {
            val v = e.jsonPrimitive
            v.intOrNull ?: default
        } catch (err: Throwable) {
            VX.a("${STRINGS[1]}${keys.joinToString("")}${STRINGS[17]}${err.message}")
            JsonNull.intOrNull ?: default
        }
    }

    // Accepts numbers as well as numeric strings.
    private fun intOrZero(e: JsonElement?, keys: Array<out String>): Int {
        // For example, 8080 or "8080" gives 8080, while "abc", a missing node or an object gives
        // 0.
        if (e == null) return JsonNull.intOrNull ?: JsonNull.contentOrNull?.toIntOrNull() ?: 0
        return try {
            val v = e.jsonPrimitive
            v.intOrNull ?: v.contentOrNull?.toIntOrNull() ?: 0
        } catch (err: Throwable) {
            VX.a("${STRINGS[1]}${keys.joinToString("")}${STRINGS[17]}${err.message}")
            JsonNull.intOrNull ?: JsonNull.contentOrNull?.toIntOrNull() ?: 0
        }
    }

    private fun proxyModeOf(e: JsonElement?, keys: Array<out String>): ProxyMode {
        // A missing node is treated as empty and becomes DISABLED; the two prefixes only change
        // the log text.
        if (e == null) return proxyModeFrom(JsonNull, STRINGS[39])
        return try {
            proxyModeFrom(e.jsonPrimitive, STRINGS[27])
        } catch (err: Throwable) {
            VX.a("${STRINGS[1]}${keys.joinToString("")}${STRINGS[17]}${err.message}")
            proxyModeFrom(JsonNull, STRINGS[27])
        }
    }

    private fun proxyModeFrom(raw: JsonPrimitive, errorPrefix: String): ProxyMode {
        return try {
            // Null or empty content becomes DISABLED without decoding. Other content is decoded
            // leniently, and an unknown value is logged and also becomes DISABLED.
            if (raw.contentOrNull.isNullOrEmpty()) {
                ProxyMode.DISABLED
            } else {
                val formatter = JsonHelper.lenientJson
                formatter.decodeFromString(ProxyMode.serializer(), raw.content)
            }
        } catch (err: Throwable) {
            VX.c("$errorPrefix${err.message}")
            ProxyMode.DISABLED
        }
    }

    /**
     * Moves the proxy password to the keychain and writes the settings file.
     */
    private fun save() {
        // The password is cleared from the in-memory settings before writing, so neither the file
        // nor settings keeps it after save.
        val s = settings.getProxy().getSettings().getPassword()
        if (s != null) {
            if (s != keychain.loadPassword(STRINGS[26])) {
                VX.a(STRINGS[47])
                keychain.storePassword(STRINGS[0], s)
            }
        }
        settings.getProxy().getSettings().setPassword(null)
        val hidden = file.isHidden
        // hidden is read before the first command, so the command after the write runs only when
        // the file was hidden to begin with.
        if (OperatingSystem.isWindows() && hidden) {
            CommandRunner.run(STRINGS[35], arrayOf(STRINGS[41], file.canonicalPath))
        }
        file.writeText(ToolboxSettings.outputJson.encodeToString(ToolboxSettings.serializer(), settings))
        if (OperatingSystem.isWindows() && hidden) {
            CommandRunner.run(STRINGS[10], arrayOf(STRINGS[46], file.canonicalPath))
        }
    }

    /**
     * Saves the settings file if changes are detected and emits the old and new settings.
     */
    internal suspend fun persistChanges(oldSettings: ToolboxSettings) {
        // Equal settings cause neither a write nor an emission. Saving comes before emit, so
        // listeners see the file already written.
        if (settings != oldSettings) {
            save()
            settingsStore.emit(oldSettings to settings)
        }
    }

    /**
     * Sets the account profiles exposed through [getSettingsCopy].
     */
    fun setAccounts(accounts: Map<String, Session>) {
        // The list is replaced in full, and map keys are ignored. The whole profile is kept only
        // when the access token is empty and the id, refresh and type tokens are all non-empty;
        // otherwise only the account id is kept.
        licenses = accounts.map { (_, profile) ->
            val q = profile.getProfile()
            val t = profile.getToken()
            val token = if (t.getAccessToken().isNullOrEmpty() && !t.getIdToken().isNullOrEmpty() && !t.getRefreshToken().isNullOrEmpty() && !t.getTokenType().isNullOrEmpty()) {
                q
            } else {
                Profile(accountId = q.getAccountId())
            }
            token
        }
    }

    /**
     * This is the same KeychainStore instance that save and getDeviceId use.
     */
    fun getKeychain(): KeychainStore {
        return keychain
    }
}
