/*
 * Holds application settings in memory, keeps them in sync with a JSON file and announces each
 * change to subscribers. The constructor writes defaults when the file is missing or empty, then
 * reads it; a file that fails to decode is rebuilt field by field with a default for each part
 * that cannot be read, and then rewritten. Changes arrive through update or updateFrom, which keep
 * a deep copy of the old settings; persist then compares old with new and, only when they differ,
 * saves, refreshes the locale and emits the (old, new) pair. A proxy secret is written to the
 * keychain and cleared from the settings before each write, so it never reaches the file.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.keychain.KeychainManager
import com.jetbrains.toolbox.model.Account
import com.jetbrains.toolbox.model.AccountEntry
import com.jetbrains.toolbox.model.AppearanceSettings
import com.jetbrains.toolbox.model.AppSettings
import com.jetbrains.toolbox.model.ChannelSelections
import com.jetbrains.toolbox.model.EntryData
import com.jetbrains.toolbox.model.Label
import com.jetbrains.toolbox.model.Limits
import com.jetbrains.toolbox.model.NetworkSettings
import com.jetbrains.toolbox.model.NetworkState
import com.jetbrains.toolbox.model.NotificationSettings
import com.jetbrains.toolbox.model.Options
import com.jetbrains.toolbox.ProxyMode
import com.jetbrains.toolbox.ProxyOptions
import com.jetbrains.toolbox.model.Rules
import com.jetbrains.toolbox.model.TextPayload
import com.jetbrains.toolbox.model.ToolboxSettings
import com.jetbrains.toolbox.model.UpdateSettings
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
import org.tinylog.kotlin.Logger

class SettingsManager(val file: File, private val environment: Environment, private val provider: PathResolver = PathResolver(), val keychain: KeychainManager = KeychainManager()) : MetadataProvider {
    /**
     * Current settings, replaced as a whole by load and updateFrom and changed in place by
     * update's callback; volatile so that a swap made on one thread is seen by readers on others.
     */
    @Volatile
    private var settings: ToolboxSettings = ToolboxSettings()
    /**
     * Stays null until setAccounts is first called, so hasAccounts reports whether that call has
     * happened, not whether any account exists.
     */
    @Volatile
    private var accounts: List<EntryData>? = null
    /**
     * Emits (old, new) pairs, and only from persist, after the new settings have already been
     * saved.
     */
    private val _settingsFlow = Signal<Pair<ToolboxSettings, ToolboxSettings>>()
    val settingsFlow: Subscribable<Pair<ToolboxSettings, ToolboxSettings>>
        get() = _settingsFlow.asSubscribable()

    /**
     * Runs after the settings initializer, so saveDefaults writes the default object. Any failure
     * during setup is caught, and setupLocale still runs on whatever settings were in place at
     * that moment.
     */
    init {
        try {
            if (!file.exists()) {
                Logger.b(file.toString() + stringTable[12])
                saveDefaults()
            } else if (file.length() == 0L) {
                Logger.b(file.toString() + stringTable[1])
                saveDefaults()
            }
            load()
        } catch (e: Throwable) {
            Logger.error(e, stringTable[29])
        }
        setupLocale(settings.appearance.locale.name)
    }

    /**
     * Built after the init block, so the settings it sees through this have already been loaded.
     */
    val updateNotifier: CertificateTrustManager = CertificateTrustManager(this)

    private fun saveDefaults() {
        save()
    }

    /**
     * Hands out the result of copy() instead of the live field.
     */
    override fun getMetadata(): ToolboxSettings {
        return settings.copy()
    }

    /**
     * Reads a secret from the keychain and returns an empty string when none is stored.
     */
    fun getStoredString(): String {
        return keychain.getSecret(stringTable[44]) ?: ""
    }

    /**
     * The JSON encode and decode round trip produces a deep copy that updateFunc's in-place edits
     * cannot reach, so persist can tell whether anything changed.
     */
    suspend fun update(updateFunc: (ToolboxSettings) -> Unit) {
        val oldSettings = ToolboxSettings.defaultJson.decodeFromJsonElement(ToolboxSettings.serializer(), ToolboxSettings.defaultJson.encodeToJsonElement(ToolboxSettings.serializer(), settings))
        updateFunc(settings)
        persist(oldSettings)
    }

    /**
     * Merges the state into the current settings at the top level only. A key in the patch
     * replaces the whole old value, and keys absent from the patch keep their old values. For
     * example, old {"a":1,"b":{"x":1}} with patch {"b":{"y":2}} gives {"a":1,"b":{"y":2}}.
     */
    suspend fun updateFrom(state: AppSettings2) {
        val oldJson: JsonObject = ToolboxSettings.lenientJson.encodeToJsonElement(ToolboxSettings.serializer(), settings).jsonObject
        val oldSettings = ToolboxSettings.lenientJson.decodeFromJsonElement(ToolboxSettings.serializer(), oldJson)
        val patch: JsonObject = ToolboxSettings.lenientJson.encodeToJsonElement(AppSettings2.serializer(), state).jsonObject
        val mappedPatch = oldJson.toMutableMap()
        for ((key, newValue) in patch.entries) {
            mappedPatch[key] = newValue
        }
        // Goes through the field-by-field parser, so a patch value that cannot be decoded falls
        // back to that field's default instead of failing the whole update.
        settings = parseSettings(JsonObject(mappedPatch))
        persist(oldSettings)
    }

    /**
     * Returns null when the scripts settings report no proxy. Otherwise it returns the configured
     * override, or the resolved path, which can itself be null.
     */
    fun getOptionalValue(): String? {
        if (!settings.shellScripts.hasProxy()) {
            return null
        }
        return settings.configPathOverride ?: provider.resolvedPath
    }

    /**
     * Public signals, each paired with a read-only subscribable view; whoever holds this manager
     * can emit on them.
     */
    val tokenState = Signal<String>()
    val tokenUpdates: Subscribable<String>
        get() = tokenState.asSubscribable()

    val emailState = Signal<String>()
    val emailUpdates: Subscribable<String>
        get() = emailState.asSubscribable()

    val refreshState = Signal<Unit>()
    val refreshUpdates: Subscribable<Unit>
        get() = refreshState.asSubscribable()

    fun hasAccounts() : Boolean {
        return accounts != null
    }

    /**
     * Builds the UI-facing state. Port becomes text, and proxy options keep only the mode, with
     * null as ProxyOptions' second argument. A missing token becomes "" and accounts that were
     * never set become an empty list.
     */
    fun toState() : AppSettings2 {
        // Reads the volatile field once, so every value below comes from the same snapshot even if
        // another thread replaces settings meanwhile.
        val settings = this.settings
        return AppSettings2(
            projects = settings.projects,
            autoUpdate = settings.autoUpdate,
            customDirectory = settings.customDirectory,
            maxCheckoutHistory = settings.rollbackMaxHistory,
            proxy = NetworkState(
                settings.network.mode,
                settings.network.url,
                settings.network.host,
                settings.network.port.toString(),
                ProxyOptions(settings.network.options.mode, null)
            ),
            scripts = settings.shellScripts,
            timing = settings.timing,
            options = settings.options,
            appearance = settings.appearance,
            updates = settings.updates,
            notifications = settings.notifications,
            account = Label(settings.account.token ?: "", accounts ?: emptyList()),
            extra = ExtraInfo(
                logsDir = resolveLogPath(),
                configDir = provider.resolvedPath ?: "",
            )
        )
    }

    /**
     * On Linux, removes every occurrence of the base directory's absolute path from the config
     * path. For example, "/home/u/.config/t" with base "/home/u" becomes "/.config/t". Other
     * systems return the full path.
     */
    private fun resolveLogPath() : String {
        return if (OperatingSystem.isLinux) {
            AppPaths.getConfigDirPath().replace(AppPaths.baseDir.absolutePath, "")
        } else {
            AppPaths.getConfigDirPath()
        }
    }

    /**
     * Tries a direct decode first. On failure, it parses the raw JSON tree, using an empty object
     * if even that fails, rebuilds each field separately and saves the result back.
     */
    private fun load() {
        try {
            settings = ToolboxSettings.lenientJson.decodeFromString(ToolboxSettings.serializer(), file.readText())
        } catch (e: Throwable) {
            Logger.c("${stringTable[20]}${e.message}")
            file.copyTo(File(file.absolutePath + ""), true)
            val raw = try {
                ToolboxSettings.lenientJson.parseToJsonElement(file.readText())
            } catch (e1: Throwable) {
                JsonObject(emptyMap())
            }
            settings = parseSettings(raw)
            // Rewrites the file in its recovered form, so the next start decodes it directly.
            save()
        }
    }

    /**
     * A top-level value that is not an object gives all-default settings. Otherwise each section
     * is read separately, so one broken section does not discard the others.
     */
    private fun parseSettings(raw: JsonElement): ToolboxSettings {
        if (raw !is JsonObject) {
            return ToolboxSettings()
        }
        // Each account value is decoded with an empty path, and findElement then returns that
        // account's object itself.
        val accountsMap = readPath(raw, MapSerializer(String.serializer(), JsonObject.serializer()), stringTable[9])
            .mapValues { readPath(it.value, AccountEntry.serializer()) }.toMutableMap()
        // Defaults used when a value is missing or invalid: autoUpdate true, rollback history 2,
        // port 0 and proxy mode DISABLED.
        return ToolboxSettings(
            projects = readPath(raw, AppSettings.serializer(), stringTable[2]),
            autoUpdate = findBoolean(raw, stringTable[23], default = true, logPrefix = stringTable[8], logSuffix = stringTable[28]),
            customDirectory = findString(raw, stringTable[22]),
            rollbackMaxHistory = findInt(raw, stringTable[4], default = 2),
            selections = readPath(raw, ChannelSelections.serializer(), stringTable[35]),
            network = NetworkSettings(
                hideTrayBar = findBoolean(raw, stringTable[39], stringTable[18], default = false),
                mode = findProxyMode(raw, stringTable[38], stringTable[21]),
                host = findStringOrEmpty(raw, stringTable[38], stringTable[47]),
                url = findStringOrEmpty(raw, stringTable[38], stringTable[3]),
                port = findIntOrZero(raw, stringTable[38], stringTable[24]),
                options = readPath(raw, ProxyOptions.serializer(), stringTable[38], stringTable[30])
            ),
            shellScripts = readPath(raw, Rules.serializer(), stringTable[31]),
            timing = readPath(raw, Limits.serializer(), stringTable[11]),
            options = readPath(raw, Options.serializer(), stringTable[40]),
            appearance = readPath(raw, AppearanceSettings.serializer(), stringTable[33]),
            updates = readPath(raw, UpdateSettings.serializer(), stringTable[10]),
            notifications = readPath(raw, NotificationSettings.serializer(), stringTable[37]),
            account = readPath(raw, TextPayload.serializer(), stringTable[41]),
            accounts = accountsMap
        )
    }

    /**
     * A missing path, a non-primitive value or content other than a boolean all yield default.
     * JsonNull.booleanOrNull is always null, so those fallbacks also reduce to default.
     */
    private fun findBoolean(obj: JsonObject, vararg path: String, default: Boolean = false, logPrefix: String = stringTable[13], logSuffix: String = stringTable[46]): Boolean {
        val el = findElement(obj, path) ?: return JsonNull.booleanOrNull ?: default
        return try {
            el.jsonPrimitive.booleanOrNull ?: default
        } catch (e: Throwable) {
            Logger.a("${logPrefix}${path.joinToString("")}${logSuffix}${e.message}")
            JsonNull.booleanOrNull ?: default
        }
    }

    /**
     * Returns null when the path is missing or holds an object or array. Any primitive, including
     * a number, comes back as its text.
     */
    private fun findString(obj: JsonObject, vararg path: String): String? {
        val el = findElement(obj, path) ?: return JsonNull.contentOrNull
        return try {
            el.jsonPrimitive.contentOrNull
        } catch (e: Throwable) {
            Logger.a("${stringTable[13]}${path.joinToString("")}${stringTable[46]}${e.message}")
            JsonNull.contentOrNull
        }
    }

    private fun findStringOrEmpty(obj: JsonObject, vararg path: String): String {
        return findString(obj, *path) ?: ""
    }

    /**
     * Content that does not parse as an Int, such as "3.5" or "x", gives default.
     */
    private fun findInt(obj: JsonObject, vararg path: String, default: Int): Int {
        val el = findElement(obj, path) ?: return JsonNull.intOrNull ?: default
        return try {
            el.jsonPrimitive.intOrNull ?: default
        } catch (e: Throwable) {
            Logger.a("${stringTable[13]}${path.joinToString("")}${stringTable[46]}${e.message}")
            JsonNull.intOrNull ?: default
        }
    }

    /**
     * Unlike findInt, this also accepts numbers stored as strings through intOrZero, and 0 is the
     * fallback.
     */
    private fun findIntOrZero(obj: JsonObject, vararg path: String): Int {
        val el = findElement(obj, path) ?: return intOrZero(JsonNull)
        return try {
            intOrZero(el.jsonPrimitive)
        } catch (e: Throwable) {
            Logger.a("${stringTable[13]}${path.joinToString("")}${stringTable[46]}${e.message}")
            intOrZero(JsonNull)
        }
    }

    // Accepts both numeric and string-encoded values.
    private fun intOrZero(primitive: JsonPrimitive): Int {
        // For example, 8080 and "8080" both give 8080, while "abc" and JsonNull give 0.
        val num = primitive.intOrNull ?: primitive.contentOrNull?.toIntOrNull()
        return num ?: 0
    }

    /**
     * A missing path, an empty string, unreadable content or a non-primitive value all end up as
     * DISABLED.
     */
    private fun findProxyMode(obj: JsonObject, vararg path: String): ProxyMode {
        val el = findElement(obj, path) ?: return decodeProxyMode(JsonNull, stringTable[16])
        return try {
            decodeProxyMode(el.jsonPrimitive, stringTable[36])
        } catch (e: Throwable) {
            Logger.a("${stringTable[13]}${path.joinToString("")}${stringTable[46]}${e.message}")
            decodeProxyMode(JsonNull, stringTable[36])
        }
    }

    private fun decodeProxyMode(primitive: JsonPrimitive, errorPrefix: String): ProxyMode {
        return try {
            val content = primitive.contentOrNull
            // Null or empty content is treated as DISABLED without calling the decoder.
            if (content.isNullOrEmpty()) {
                ProxyMode.DISABLED
            } else {
                sharedJson.decodeFromString(ProxyMode.serializer(), primitive.content)
            }
        } catch (e: Throwable) {
            Logger.b("${errorPrefix}${e.message}")
            ProxyMode.DISABLED
        }
    }

    /**
     * Whenever the value at the path is not an object (missing, primitive or array), or its decode
     * throws, the type is decoded from {}. This relies on every field of T having a default,
     * because a failure inside the catch is not caught here.
     */
    private fun <T> readPath(obj: JsonObject, serializer: KSerializer<T>, vararg path: String): T {
        return try {
            val res = findElement(obj, path)
            if (res is JsonObject) ToolboxSettings.lenientJson.decodeFromJsonElement(serializer, res) else ToolboxSettings.lenientJson.decodeFromJsonElement(serializer, JsonObject(emptyMap()))
        } catch (e: Throwable) {
            Logger.a("${stringTable[17]}${path.toString()}")
            ToolboxSettings.lenientJson.decodeFromJsonElement(serializer, JsonObject(emptyMap()))
        }
    }

    /**
     * An empty path returns obj itself. A missing key makes current null, and the next step
     * returns null.
     */
    private fun findElement(obj: JsonObject, nodes: Array<out String>): JsonElement? {
        var current: JsonElement? = obj
        for (node in nodes) {
            if (current !is JsonObject) {
                // If a path step lands on a non-object, that element is returned as it is. For
                // example, with ["proxy","port"] and "proxy":"x", the result is the primitive "x",
                // which later readers turn into their default.
                return current
            }
            current = current[node]
        }
        return current
    }

    /**
     * Moves the proxy secret to the keychain when it differs from what getSecret returns, then
     * nulls it. This changes the in-memory settings too, so afterwards the secret is available
     * only through the keychain.
     */
    private fun save() {
        val secret = settings.network.options.secret
        if (secret != null && secret != keychain.getSecret(stringTable[43])) {
            Logger.a(stringTable[7])
            keychain.setSecret(stringTable[44], secret)
        }
        settings.network.options.secret = null
        // Taken before writing, so that on Windows both external calls, one before and one after
        // the write, depend on whether the file was hidden before the save.
        val wasHidden = file.isHidden
        if (OperatingSystem.isWindows && wasHidden) {
            ProcessRunner.urlValidator.runExecutable(stringTable[42], arrayOf(stringTable[25], file.canonicalPath))
        }
        file.writeText(ToolboxSettings.defaultJson.encodeToString(ToolboxSettings.serializer(), settings))
        if (OperatingSystem.isWindows && wasHidden) {
            ProcessRunner.urlValidator.runExecutable(stringTable[5], arrayOf(stringTable[6], file.canonicalPath))
        }
    }

    /**
     * Compares old and new with !=. An unchanged update writes nothing, keeps the locale and emits
     * no event.
     */
    internal suspend fun persist(oldSettings: ToolboxSettings) {
        if (oldSettings != settings) {
            save()
            if (oldSettings.appearance.locale != settings.appearance.locale) {
                setupLocale(settings.appearance.locale.name)
            }
            _settingsFlow.emit(Pair(oldSettings, settings))
        }
    }

    /**
     * Replaces the whole list each time. Calling it with an empty map still makes hasAccounts
     * true.
     */
    fun setAccounts(accounts: Map<String, Account>) {
        this.accounts = accounts.values.map {
            val entry = it.entry
            val tokens = it.tokens
            // Keep the full entry only for a complete, error-free login.
            if (tokens.error.isNullOrEmpty() && !tokens.accessToken.isNullOrEmpty() && !tokens.refreshToken.isNullOrEmpty() && !tokens.idToken.isNullOrEmpty()) {
                entry
            } else {
                EntryData(id = entry.id)
            }
        }
    }

    /**
     * stringTable is filled once, when the class loads, and its 48 entries supply the log texts,
     * JSON keys and keychain names used above.
     */
    companion object {
        private val stringTable: Array<String>

        // Unpacks the encoded string table.
        init {
            val table = arrayOfNulls<String>(48)
            var index = 0
            var blob = ""
            var length = "".length
            var chunkLength = '\u0014'.code
            var offset = -1
            var key = 64
            var lastBlob = false
            // Reads length-prefixed chunks: each chunk's end gives, as a char code, the length of
            // the next chunk. When one source runs out, the loop switches once to a second source
            // with its own key and chunk length, and it stops at the end of that source.
            while (true) {
                offset++
                table[index++] = decodeChars(key, prepareChars(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = blob[offset].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                blob = ""
                length = "".length
                chunkLength = 2
                offset = -1
                key = 5
                lastBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            stringTable = table as Array<String>
        }

        /**
         * Changes only chunks shorter than two chars, XOR-ing their single char with a constant
         * before the main decode.
         */
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x36).toChar()
            }
            return chars
        }

        /**
         * XORs each char with the key combined with a mask chosen by the char's position modulo 7.
         * The result is interned, so equal entries share one instance.
         */
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 79
                    1 -> 99
                    2 -> 109
                    3 -> 124
                    4 -> 54
                    5 -> 126
                    else -> 54
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
