/*
 * Loads, repairs, saves and publishes the app's settings kept in one JSON file. Construction
 * writes defaults when the file is missing or empty, then loads it; a strict decode is tried
 * first, and if it fails, each section is salvaged one by one from the raw JSON tree. Later
 * changes go through update or merge. Both capture an independent copy of the old settings first,
 * then let onSettingsChanged save the file, refresh the locale and emit the (old, new) pair on
 * changesFlow. The proxy password is moved into the keychain on every save rather than written to
 * the file.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.a.MapSerializer
import c.b.a.serializer
import c.b.e.JsonElement
import c.b.e.JsonNull
import c.b.e.JsonObject
import c.b.e.JsonPrimitive
import c.b.e.booleanOrNull
import c.b.e.contentOrNull
import c.b.e.intOrNull
import c.b.e.jsonObject
import c.b.e.jsonPrimitive
import com.jetbrains.toolbox.model.AccountEntry
import com.jetbrains.toolbox.model.AccountInfo
import com.jetbrains.toolbox.model.AccountList
import com.jetbrains.toolbox.model.AccountRecord
import com.jetbrains.toolbox.model.AccountSettings
import com.jetbrains.toolbox.model.AppSettings2
import com.jetbrains.toolbox.model.AutoUpdateMode
import com.jetbrains.toolbox.model.ConnectionSettings
import com.jetbrains.toolbox.model.GeneralSettings
import com.jetbrains.toolbox.model.LicenseInfo
import com.jetbrains.toolbox.model.LoggingSettings
import com.jetbrains.toolbox.model.ProxyConfig
import com.jetbrains.toolbox.model.ShortcutSettings
import com.jetbrains.toolbox.model.TelemetrySettings
import com.jetbrains.toolbox.model.ToolboxSettings
import com.jetbrains.toolbox.model.UpdateSettings
import com.jetbrains.toolbox.model.ViewSettings
import com.jetbrains.toolbox.model.WindowSettings
import com.jetbrains.toolbox.keychain.KeychainStore
import java.io.File
import org.tinylog.kotlin.Logger

class SettingsManager(
    private val file: File,
    private val environment: ConfigProvider,
    private val info: AppInfo = AppInfo(),
    val keychain: KeychainStore = KeychainStore()
) :
    SettingsProvider {
    @Volatile
    private var settings: ToolboxSettings = ToolboxSettings()

    /**
     * Null until setAccounts is first called; hasAccounts and buildState rely on this to tell
     * "never set" from "set to empty".
     */
    @Volatile
    private var accounts: List<AccountInfo>? = null
    private val changes: EventChannel<Pair<ToolboxSettings, ToolboxSettings>> = EventChannel()
    val changesFlow get() = changes.observe()

    /**
     * Runs after the three fields above are initialized. When the file is missing or empty, the
     * default settings are written first, so load always reads something. Any failure is only
     * logged, and the locale is still applied from whatever settings ended up in memory.
     */
    init {
        try {
            if (!file.exists()) {
                Logger.b("$file${strings[42]}")
                saveDefaults()
            } else if (file.length() == 0L) {
                Logger.b("$file${strings[19]}")
                saveDefaults()
            }

            load()
        } catch (t: Throwable) {
            Logger.error(t, strings[21])
        }

        setupLocale(settings.viewSettings.locale.code)
    }

    /**
     * Declared after init, so the trust manager is built with settings already loaded.
     */
    val store = CertificateTrustManager(this)

    private fun saveDefaults() {
        save()
    }

    override fun snapshot(): ToolboxSettings {
        return settings.copy()
    }

    fun getFile(): File {
        return file
    }

    /**
     * Yields an empty string instead of null when the keychain has no entry under this key.
     */
    fun getStoredValue(): String {
        return keychain.read(strings[37]) ?: ""
    }

    /**
     * The encode/decode round trip gives an old copy that shares no objects with settings. Without
     * it, updateFunc's in-place edits would also change oldSettings, and the comparison in
     * onSettingsChanged would always see them as equal.
     */
    suspend fun update(updateFunc: (ToolboxSettings) -> Unit) {
        val oldSettings = ToolboxSettings.prettyJson().decodeFromJsonElement(
            ToolboxSettings.serializer(),
            ToolboxSettings.prettyJson().encodeToJsonElement(ToolboxSettings.serializer(), settings)
        )
        updateFunc(settings)

        onSettingsChanged(oldSettings)
    }


    /**
     * The merge is shallow, at top level: each key present in state replaces the whole matching
     * section. For example, if a section holds {a, b} and state carries that section as {a}, the
     * merged section has no b, and parseSettings fills it from the serializer's defaults.
     */
    suspend fun merge(state: ValueWrapper) {
        val jsonSettings = ToolboxSettings.json().encodeToJsonElement(ToolboxSettings.serializer(), settings).jsonObject
        val oldSettings2 = ToolboxSettings.json().decodeFromJsonElement(ToolboxSettings.serializer(), jsonSettings)

        val newJsonSettings = ToolboxSettings.json().encodeToJsonElement(ValueWrapper.serializer(), state).jsonObject
        val mergedJson = jsonSettings.toMutableMap().apply {
            putAll(newJsonSettings)
        }
        settings = parseSettings(JsonObject(mergedJson))

        onSettingsChanged(oldSettings2)
    }

    /**
     * Null whenever windowSettings.enabled is false; otherwise the stored preferredId, falling
     * back to info.id.
     */
    val selectedId: String?
        get() {
            return if (settings.windowSettings.enabled) {
                settings.preferredId ?: info.id
            } else {
                null
            }
        }

    val firstState = EventChannel<String>()
    val firstStateFlow get() = firstState.observe()

    val secondState = EventChannel<String>()
    val secondStateFlow get() = secondState.observe()

    val thirdState = EventChannel<Unit>()
    val thirdStateFlow get() = thirdState.observe()


    /**
     * True after any setAccounts call, even one with an empty map.
     */
    fun hasAccounts(): Boolean {
        return accounts != null
    }


    /**
     * Builds the outgoing state from settings. The local names do not match the sections they
     * hold, so read them by the property on the right. appSettings is reduced to a LicenseInfo
     * whose version becomes a string and whose proxy keeps only its type, with no password. A
     * missing currentAccountId or account list becomes "" or an empty list.
     */
    fun buildState(): ValueWrapper {
        settings.apply {
            val ijHttpSettings = appSettings
            val cleanResetSettings = generalSettings
            val activationSettings = allowTelemetry
            val general = forceSendId
            val proxy = shellCount
            val autoUpdateMode = windowSettings
            val autoUpdateCheckUrl = loggingSettings
            val showDiffTool = connectionSettings
            val showTestsTab = viewSettings
            val useDebugBackend = telemetrySettings
            val disableCertificateVerification = shortcutSettings

            val ijHttp = LicenseInfo(
                ijHttpSettings.enabled,
                ijHttpSettings.updateMode,
                ijHttpSettings.endpoint,
                ijHttpSettings.version.toString(),
                ProxyConfig(ijHttpSettings.proxy.proxyType, null)
            )
            val accountList = AccountList(
                accountSettings.currentAccountId ?: "",
                this@SettingsManager.accounts ?: emptyList()
            )

            return ValueWrapper(
                cleanResetSettings,
                activationSettings,
                general,
                proxy,
                ijHttp,
                autoUpdateMode,
                autoUpdateCheckUrl,
                showDiffTool,
                showTestsTab,
                useDebugBackend,
                disableCertificateVerification,
                accountList,
                ProjectConfig(
                    searchFilter = getRelativePath(),
                    productCode = info.id ?: ""
                )
            )
        }
    }

    /**
     * In portable mode every occurrence of the home directory's absolute path is removed. For
     * example, "/home/u/tb" with home "/home/u" gives "/tb".
     */
    private fun getRelativePath(): String {
        return if (Platform.isPortable()) {
            AppPaths.location().replace(AppPaths.homeDir().absolutePath, "")
        } else {
            AppPaths.location()
        }
    }

    /**
     * A strict decode is tried first. On failure the file is parsed as a plain JSON tree, or as an
     * empty object if it is not even JSON. parseSettings then recovers what it can, and save
     * rewrites the file in normalized form.
     */
    private fun load() {
        try {
            settings = ToolboxSettings.json().decodeFromString(ToolboxSettings.serializer(), file.readText())
        } catch (t: Throwable) {
            Logger.c(strings[20] + t.message)
            val brokenFile = File(file.absolutePath + "")
            file.copyTo(brokenFile, overwrite = true)

            val elem = try {
                ToolboxSettings.json().parseToJsonElement(file.readText())
            } catch (ignore: Throwable) {
                JsonObject(emptyMap())
            }
            settings = parseSettings(elem)
            save()
        }
    }

    /**
     * Every field is read on its own, so one bad value falls back to its default without
     * discarding the rest. A root that is not an object yields full defaults.
     */
    private fun parseSettings(rawSettings: JsonElement): ToolboxSettings {
        // Each account entry is decoded separately. An entry that cannot be decoded becomes a
        // default AccountRecord, and its key is kept.
        if (rawSettings !is JsonObject) return ToolboxSettings()

        // --- Each map entry is decoded from its own object ---
        val accounts: MutableMap<String, AccountRecord> =
            decodeAt(
                rawSettings,
                MapSerializer(String.serializer(), JsonObject.serializer()),
                strings[11]
            ).mapValues { (_, obj) ->
                decodeAt(obj, AccountRecord.serializer())
            }.toMutableMap()

        val object0 = rawSettings

        val g = decodeAt(object0, GeneralSettings.serializer(), strings[23])

        // Fallbacks when the value is missing or has the wrong type: true here, 2 for shellCount
        // below, and false for forceTrust.
        val allowTelemetry = readValue(object0, arrayOf(strings[3]), strings[47], strings[24]) {
            it.booleanOrNull ?: true
        }

        val forceSendId = readValue(object0, arrayOf(strings[44]), strings[1], strings[31]) {
            it.contentOrNull
        }

        val shellCount = readValue(object0, arrayOf(strings[14]), strings[1], strings[31]) {
            it.intOrNull ?: 2
        }

        val autoUpdate = decodeAt(object0, UpdateSettings.serializer(), strings[25])

        val forceTrust = readValue(object0, arrayOf(strings[0], strings[45]), strings[1], strings[31]) {
            it.booleanOrNull ?: false
        }

        // --- Update mode, empty or unreadable values fall back to DISABLED ---
        val detailedPath = arrayOf(strings[32], strings[30])
        // Missing node: DISABLED. Node present but not a primitive: jsonPrimitive throws, the
        // error is logged, and the result is DISABLED. A primitive is passed on to
        // parseUpdateMode.
        val detailedNode = getNode(object0, detailedPath)
        val autoUpdateDetailed = if (detailedNode != null) {
            try {
                parseUpdateMode(detailedNode.jsonPrimitive, strings[12])
            } catch (e: Throwable) {
                Logger.a(strings[1] + detailedPath.joinToString("") + strings[31] + e.message)
                parseUpdateMode(JsonNull, strings[12])
            }
        } else {
            parseUpdateMode(JsonNull, strings[9])
        }

        val endpoint = readValue(object0, arrayOf(strings[32], strings[35]), strings[1], strings[31]) {
            it.contentOrNull ?: ""
        }

        val userId = readValue(object0, arrayOf(strings[32], strings[16]), strings[1], strings[31]) {
            it.contentOrNull ?: ""
        }

        // Numbers stored as text are accepted as well
        val tosVersionAcked = readValue(object0, arrayOf(strings[32], strings[33]), strings[1], strings[31]) {
            // A string value that is not a number, such as "abc", falls through both conversions
            // and gives 0.
            it.intOrNull ?: it.contentOrNull?.toIntOrNull() ?: 0
        }

        val appSettings = AppSettings2(
            forceTrust,
            autoUpdateDetailed,
            endpoint,
            userId,
            tosVersionAcked,
            decodeAt(object0, ProxyConfig.serializer(), strings[32], strings[17])
        )

        // --- Other settings sections ---
        val ui = decodeAt(object0, WindowSettings.serializer(), strings[27])

        val internal = decodeAt(object0, LoggingSettings.serializer(), strings[13])

        val iconCache = decodeAt(object0, ConnectionSettings.serializer(), strings[29])

        val pathMappings = decodeAt(object0, ViewSettings.serializer(), strings[41])

        val metrics = decodeAt(object0, TelemetrySettings.serializer(), strings[18])

        val keymap = decodeAt(object0, ShortcutSettings.serializer(), strings[34])

        val proxyRoot = decodeAt(object0, AccountSettings.serializer(), strings[28])

        // --- Build ToolboxSettings ---
        return ToolboxSettings(
            g,
            allowTelemetry,
            forceSendId,
            shellCount,
            autoUpdate,
            accounts,
            appSettings,
            ui,
            internal,
            iconCache,
            pathMappings,
            metrics,
            keymap,
            proxyRoot
        )
    }

    // Reads the primitive at the path; on failure logs and converts JsonNull instead
    private inline fun <T> readValue(
        root: JsonObject,
        path: Array<String>,
        errorPrefix: String,
        errorSuffix: String,
        convert: (JsonPrimitive) -> T
    ): T {
        // When the path is missing, or the read or convert fails, convert runs on JsonNull, so the
        // lambda's own fallback picks the result. Convert therefore has to handle JsonNull without
        // throwing.
        val element = getNode(root, path)
        return if (element != null) {
            try {
                convert(element.jsonPrimitive)
            } catch (e: Throwable) {
                Logger.a(errorPrefix + path.joinToString("") + errorSuffix + e.message)
                convert(JsonNull)
            }
        } else {
            convert(JsonNull)
        }
    }

    /**
     * A null or empty content means DISABLED. Otherwise the content is decoded with defaultJson,
     * and any decode error is logged and also gives DISABLED.
     */
    private fun parseUpdateMode(primitive: JsonPrimitive, errorPrefix: String): AutoUpdateMode {
        return try {
            if (primitive.contentOrNull.isNullOrEmpty()) {
                AutoUpdateMode.DISABLED
            } else {
                defaultJson().decodeFromString(AutoUpdateMode.serializer(), primitive.content)
            }
        } catch (e: Throwable) {
            Logger.b(errorPrefix + e.message)
            AutoUpdateMode.DISABLED
        }
    }

    // Decodes the section at the path, using defaults when it is missing or broken
    private fun <T> decodeAt(obj: JsonObject, serializer: KSerializer<T>, vararg path: String): T {
        // A missing node, or one that is not an object, decodes an empty object, so the
        // serializer's default values are used.
        return try {
            val node = getNode(obj, arrayOf(*path))
            if (node is JsonObject) ToolboxSettings.json().decodeFromJsonElement(serializer, node)
            else ToolboxSettings.json().decodeFromJsonElement(serializer, JsonObject(emptyMap()))
        } catch (t: Throwable) {
            Logger.a(strings[2] + path.contentToString())
            ToolboxSettings.json().decodeFromJsonElement(serializer, JsonObject(emptyMap()))
        }
    }

    /**
     * Walks one key per step. A missing key makes current null, and the walk stops and returns
     * null. If an intermediate value is not an object, the walk stops and returns that value as it
     * is.
     */
    private fun getNode(obj: JsonObject, nodes: Array<String>): JsonElement? {
        var current: JsonElement? = obj
        for (node in nodes) {
            if (current is JsonObject) {
                current = current[node]
            } else {
                break
            }
        }

        return current
    }

    /**
     * The password is written to the keychain only when it differs from the stored one. It is then
     * cleared from the in-memory settings, so the file never holds it, and neither do later
     * snapshots.
     */
    private fun save() {
        val password = settings.appSettings.proxy.password
        if (password != null && password != keychain.read(strings[5])) {
            Logger.a(strings[43])
            keychain.write(strings[5], password)
        }

        settings.appSettings.proxy.password = null

        // Hidden state is read once, before anything runs. That way the command after the write
        // runs whenever the command before it ran. Both get the file's canonical path and run only
        // on Windows.
        val wasHidden = file.isHidden
        if (Platform.isWindows() && wasHidden) {
            Shell.run(strings[38], strings[40], file.canonicalPath)
        }

        file.writeText(ToolboxSettings.prettyJson().encodeToString(ToolboxSettings.serializer(), settings))

        if (Platform.isWindows() && wasHidden) {
            Shell.run(strings[39], strings[46], file.canonicalPath)
        }
    }

    /**
     * Nothing happens when the settings are equal to the old ones. Otherwise the file is saved
     * before the change is emitted, and the locale is reapplied only if it changed.
     */
    internal suspend fun onSettingsChanged(oldSettings: ToolboxSettings) {
        if (oldSettings != settings) {
            save()
            if (oldSettings.viewSettings.locale != settings.viewSettings.locale) {
                setupLocale(settings.viewSettings.locale.code)
            }
            changes.emit(oldSettings to settings)
        }
    }


    /**
     * Map keys are dropped. An entry keeps its full account info only when it has no error message
     * and non-empty access, refresh and id tokens. An entry with, say, an empty refresh token is
     * reduced to AccountInfo carrying just its id.
     */
    fun setAccounts(accounts: Map<String, AccountEntry>) {
        this.accounts = accounts.map { (_, value) ->
            val basicAccountInfo = value.account
            value.credentials.let { signInfo ->
                if (signInfo.errorMessage.isNullOrEmpty() &&
                    !signInfo.accessToken.isNullOrEmpty() &&
                    !signInfo.refreshToken.isNullOrEmpty() &&
                    !signInfo.idToken.isNullOrEmpty()
                ) {
                    basicAccountInfo
                } else {
                    AccountInfo(id = basicAccountInfo.id)
                }
            }
        }
    }

    companion object {
        // Encoded string table of this class
        private val strings: Array<String>

        /**
         * The 48 entries are filled in two passes, each with its own key and first-entry length (5
         * with key 104, then 2 with key 42). After each entry, the character that follows it gives
         * the length of the next one. A pass ends when the index passes the data length, and the
         * second pass ends the loop.
         */
        init {
            val table = arrayOfNulls<String>(48)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = 5
            var index = -1
            var key = 104
            var lastSection = false
            while (true) {
                index++
                table[count++] = decode(key, toKeyChars(data.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = data[index].code
                    continue
                }
                if (lastSection) {
                    break
                }
                data = ""
                length = "".length
                chunk = 2
                index = -1
                key = 42
                lastSection = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        /**
         * A one-character entry has its character XORed with 0x2b before decode runs.
         */
        private fun toKeyChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2b).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a mask chosen by its position modulo 7, so the
         * masks repeat every seven characters. The result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 48
                    1 -> 2
                    2 -> 100
                    3 -> 110
                    4 -> 93
                    5 -> 124
                    else -> 43
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
