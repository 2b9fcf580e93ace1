/*
 * Keeps the application's ProjectSettings in memory, loads them from a JSON file when constructed,
 * and writes them back whenever a change alters them. Loading first tries a strict decode. If that
 * fails, parseSettings rebuilds the settings section by section, using defaults for any part that
 * is missing or malformed. update and mergeSettings both take an independent copy of the old
 * state, change the settings, then call applySettings, which saves, switches the locale if needed
 * and emits the old/new pair. toPersistedState and setAccounts convert between the live settings
 * and an exported form, and log and key strings come from a table the companion object builds
 * once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.keychain.SecretKeychain
import com.jetbrains.toolbox.serialization.AuthSession
import com.jetbrains.toolbox.serialization.ConnectionSettings
import com.jetbrains.toolbox.serialization.Description
import com.jetbrains.toolbox.serialization.DownloadConfig
import com.jetbrains.toolbox.serialization.DownloadGraph
import com.jetbrains.toolbox.serialization.DownloadSettings
import com.jetbrains.toolbox.serialization.FlagHolder
import com.jetbrains.toolbox.serialization.ItemGroup
import com.jetbrains.toolbox.serialization.NamedEntry2
import com.jetbrains.toolbox.serialization.ProjectSettings
import com.jetbrains.toolbox.serialization.ProxyConfig
import com.jetbrains.toolbox.serialization.ProxyMode
import com.jetbrains.toolbox.serialization.SettingsData
import com.jetbrains.toolbox.serialization.ToggleSettings
import com.jetbrains.toolbox.serialization.UiSettings
import com.jetbrains.toolbox.serialization.UpdatePreferences
import com.jetbrains.toolbox.serialization.UpdateSettings
import com.jetbrains.toolbox.serialization.UserInfo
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
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Kotlin runs property initializers and init blocks in declaration order, so the init block below
 * runs before settingsStore, stringFlow, pathFlow and notificationFlow are assigned; code reached
 * from init must not touch those properties.
 */
class SettingsManager(
    val settingsFile: File,
    private val storage: Storage,
    private val identityProvider: PathResolver = PathResolver(),
    val keychain: SecretKeychain = SecretKeychain()
) : SnapshotProvider {
    /**
     * Volatile only makes replacing the reference visible to other threads; update changes this
     * same object in place instead of replacing it.
     */
    @Volatile
    private var settings: ProjectSettings = ProjectSettings()
    /**
     * Stays null until setAccounts is called; hasAccounts tests exactly this.
     */
    @Volatile
    private var accountList: List<UserInfo>? = null
    /**
     * Each emission is a pair of the settings before and after a change, produced only by
     * applySettings.
     */
    private val settingsChanges: StateHolder<Pair<ProjectSettings, ProjectSettings>> = StateHolder()

    val stateChangesFlow: StateFlow<Pair<ProjectSettings, ProjectSettings>>
        get() = settingsChanges.asFlow()

    /**
     * A missing or zero-length file is first written from the default in-memory settings, so
     * loadSettings always has a file to read; any Throwable is logged and the defaults are kept.
     */
    init {
        try {
            if (!settingsFile.exists()) {
                Logger.b(settingsFile.toString() + strings[6])
                applyDefaults()
            } else if (settingsFile.length() == 0L) {
                Logger.b(settingsFile.toString() + strings[16])
                applyDefaults()
            }
            loadSettings()
        } catch (e: Throwable) {
            Logger.error(e, strings[24])
        }

        // Runs even when loading failed, using the language of whatever settings are in memory at
        // this point.
        setupLocale(settings.authServiceGate.language.code)
    }

    val settingsStore: CertificateTrustManager = CertificateTrustManager(this)

    val stringFlow: StateHolder<String> = StateHolder()
    val pathFlow: StateHolder<String> = StateHolder()
    val notificationFlow: StateHolder<Unit> = StateHolder()

    /**
     * At this point settings is still the freshly constructed ProjectSettings(), so the file gets
     * the defaults.
     */
    private fun applyDefaults() {
        saveSettings()
    }

    override fun getSnapshot(): ProjectSettings {
        return settings.copy()
    }

    /**
     * Read from the keychain on every access; an empty string is returned when no secret is
     * stored.
     */
    val token: String
        get() = keychain.getSecret(strings[43])
            ?: ""

    /**
     * Deep-copies the current state by encoding it to a JSON tree and decoding it back, so old
     * shares no nested objects with settings; updateFunc then changes the live object and
     * applySettings can still see the difference.
     */
    suspend fun update(updateFunc: Function1<ProjectSettings, Unit>) {
        val old: ProjectSettings = ProjectSettings.prettyJson.decodeFromJsonElement(
            ProjectSettings.serializer(),
            ProjectSettings.prettyJson.encodeToJsonElement(
                ProjectSettings.serializer(),
                settings
            )
        )

        updateFunc.invoke(settings)
        applySettings(old)
    }

    /**
     * Merges at the top level only: every key of the AppSettings JSON replaces the same key of the
     * current JSON, and nested objects are replaced whole. For example, current
     * {"threads":2,"huid":"a"} merged with {"threads":4} gives {"threads":4,"huid":"a"}. The
     * result goes through parseSettings, so a bad value falls back to its default.
     */
    suspend fun mergeSettings(appSettings: AppSettings) {
        val currentJson = ProjectSettings.json
            .encodeToJsonElement(ProjectSettings.serializer(), settings)
            .jsonObject
        // Decoded from the same tree, this is an independent copy used only for the comparison in
        // applySettings.
        val oldSettings = ProjectSettings.json.decodeFromJsonElement(
            ProjectSettings.serializer(),
            currentJson
        )
        val overrides = ProjectSettings.json
            .encodeToJsonElement(AppSettings.serializer(), appSettings)
            .jsonObject

        val merged = currentJson
            .toMutableMap()
            .apply {
                overrides.entries.forEach { (k, v) ->
                    put(k, v)
                }
            }
            .let { JsonObject(it) }
            .let {
                parseSettings(it)
            }

        // Unlike update, this replaces the reference with a new object before the change is
        // applied.
        settings = merged
        applySettings(oldSettings)
    }

    /**
     * Null whenever authholder is disabled; otherwise the override wins, and if there is none the
     * resolver's result is used, which may itself be null.
     */
    val currentUser: String?
        get() {
            if (!settings.authholder.enabled) {
                return null
            }
            return settings.identityOverride
                ?: identityProvider.resolve()
        }

    fun getStringChanges(): StateFlow<String> {
        return stringFlow.asFlow()
    }

    fun getPathChanges(): StateFlow<String> {
        return pathFlow.asFlow()
    }

    fun getNotificationChanges(): StateFlow<Unit> {
        return notificationFlow.asFlow()
    }

    /**
     * True after any call to setAccounts, even with an empty map.
     */
    fun hasAccounts(): Boolean {
        return accountList != null
    }

    /**
     * Reads settings once into current, so every exported field comes from the same object even if
     * settings is replaced meanwhile.
     */
    fun toPersistedState(): AppSettings {
        val current = settings
        val connection = current.proxy

        val downloadSettings = current.downloadSettings
        val httpsEnabled = current.httpsEnabled
        val huid = current.huid
        val threads = current.threads

        // The proxy secret is kept in the keychain, so it is not exported
        val proxyConfig = ProxyConfig(
            connection.enabled,
            connection.mode,
            connection.host,
            connection.port.toString(),
            NamedEntry2(connection.credentials.name, null)
        )
        val authholder = current.authholder
        val tokenProvider = current.tokenProvider
        val downloadGraph = current.downloadGraph
        val authServiceGate = current.authServiceGate
        val autoDownloadGate = current.autoDownloadGate
        val agreementgate = current.agreementgate
        // A null tunnelProvider value is exported as an empty string.
        val rawToken = current.tunnelProvider.value ?: ""

        val itemGroup = ItemGroup(rawToken, accountList ?: emptyList())

        val platformPath = getPlatformPath()
        // Uses only the resolver, not identityOverride, unlike currentUser.
        val identity = identityProvider.resolve() ?: ""

        val itemState = ItemState(platformPath = platformPath, identity = identity)

        return AppSettings(
            downloadSettings,
            httpsEnabled,
            huid,
            threads,
            proxyConfig,
            authholder,
            tokenProvider,
            downloadGraph,
            authServiceGate,
            autoDownloadGate,
            agreementgate,
            itemGroup,
            itemState
        )
    }

    /**
     * In portable mode every occurrence of the install directory's absolute path is removed. With
     * launcher "/opt/app/bin/launcher" and install dir "/opt/app" the result is "/bin/launcher".
     */
    private fun getPlatformPath(): String {
        return if (Settings.current.isPortable()) {
            InstallPaths.current.launcherPath().replace(InstallPaths.current.installDir().absolutePath, "")
        } else {
            InstallPaths.current.launcherPath()
        }
    }

    /**
     * Strict decode first; on any failure the text is parsed only as a JSON tree (an empty object
     * if it is not JSON at all), rebuilt with parseSettings and saved, so the file is rewritten in
     * the recovered form.
     */
    private fun loadSettings() {
        try {
            val raw = settingsFile.readText()
            settings = ProjectSettings.json.decodeFromString(ProjectSettings.serializer(), raw)
            return
        } catch (e: Throwable) {
            Logger.c(strings[27] + e.message)
            val original = settingsFile.absolutePath
            val backupFile = File(original + "")
            settingsFile.copyTo(backupFile, true)
            val jsonObject = try {
                ProjectSettings.json.parseToJsonElement(settingsFile.readText())
            } catch (e: Throwable) {
                JsonObject(emptyMap())
            }
            settings = parseSettings(jsonObject)
            saveSettings()
        }
    }

    /**
     * Any root that is not an object yields full defaults; otherwise each section is read on its
     * own, so one malformed section does not lose the others.
     */
    private fun parseSettings(rawSettings: JsonElement): ProjectSettings {
        if (rawSettings !is JsonObject) {
            return ProjectSettings()
        }
        val mappingsMap = getSerialized(
            rawSettings,
            MapSerializer(String.serializer(), JsonObject.serializer()),
            strings[46]
        )
        // Each mapping value is decoded from its own object (empty path), so a bad entry keeps its
        // key and gets the serializer's defaults instead of being dropped.
        val mappingsTransformed: Map<String, SettingsData> = mappingsMap.entries
            .associate { (key, value) ->
                key to getSerialized(value, SettingsData.serializer())
            }
            .toMutableMap()

        val initialDescription = getSerialized(
            rawSettings,
            DownloadSettings.serializer(),
            strings[38]
        )

        // A missing or unreadable value reaches convert as JsonNull, whose booleanOrNull is null,
        // so httpsEnabled defaults to true.
        val httpsEnabled = readPrimitive(rawSettings, arrayOf(strings[47]), strings[44], strings[19]) {
            it.booleanOrNull ?: true
        }
        val huid = readPrimitive(rawSettings, arrayOf(strings[23]), strings[7], strings[5]) {
            it.contentOrNull
        }
        // Any value that is not an integer, such as "x", and any missing value give 2 threads.
        val threads = readPrimitive(rawSettings, arrayOf(strings[32]), strings[7], strings[5]) {
            it.intOrNull ?: 2
        }

        val daemonInit = getSerialized(
            rawSettings,
            DownloadConfig.serializer(),
            strings[17]
        )

        // Proxy values sit one level down, under the first path element.
        val trustAllCerts = readPrimitive(rawSettings, arrayOf(strings[11], strings[15]), strings[7], strings[5]) {
            it.booleanOrNull ?: false
        }
        val proxyMode = readPrimitive(rawSettings, arrayOf(strings[37], strings[31]), strings[7], strings[5]) {
            proxyModeOf(it)
        }
        val proxyHost = readPrimitive(rawSettings, arrayOf(strings[37], strings[8]), strings[7], strings[5]) {
            it.contentOrNull ?: ""
        }
        val proxyUsername = readPrimitive(rawSettings, arrayOf(strings[37], strings[25]), strings[7], strings[5]) {
            it.contentOrNull ?: ""
        }
        // The port may be stored either as a number or as a string
        val proxyPort = readPrimitive(rawSettings, arrayOf(strings[37], strings[0]), strings[7], strings[5]) {
            // Examples: 8080 or "8080" gives 8080, "abc" gives 0, and a missing port reaches
            // convert as JsonNull and also gives 0.
            it.intOrNull ?: it.contentOrNull?.toIntOrNull() ?: 0
        }
        // Decoded from the object two levels down; if that node is absent or is not an object, the
        // serializer's defaults are used.
        val proxyCredentials = getSerialized(
            rawSettings,
            NamedEntry2.serializer(),
            strings[37],
            strings[39]
        )

        val proxy = ConnectionSettings(
            trustAllCerts,
            proxyMode,
            proxyHost,
            proxyUsername,
            proxyPort,
            proxyCredentials
        )
        val authholder = getSerialized(
            rawSettings,
            ToggleSettings.serializer(),
            strings[14]
        )
        val tokenProvider = getSerialized(
            rawSettings,
            FlagHolder.serializer(),
            strings[10]
        )
        val downloadGraph = getSerialized(
            rawSettings,
            DownloadGraph.serializer(),
            strings[2]
        )
        val authServiceGate = getSerialized(
            rawSettings,
            UiSettings.serializer(),
            strings[22]
        )
        val autoDownloadGate = getSerialized(
            rawSettings,
            UpdatePreferences.serializer(),
            strings[34]
        )
        val agreementgate = getSerialized(
            rawSettings,
            UpdateSettings.serializer(),
            strings[9]
        )
        val tunnelProvider = getSerialized(
            rawSettings,
            Description.serializer(),
            strings[42]
        )

        return ProjectSettings(
            downloadSettings = initialDescription,
            httpsEnabled = httpsEnabled,
            huid = huid,
            threads = threads,
            daemonInit = daemonInit,
            mappings = mappingsTransformed,
            proxy = proxy,
            authholder = authholder,
            tokenProvider = tokenProvider,
            downloadGraph = downloadGraph,
            authServiceGate = authServiceGate,
            autoDownloadGate = autoDownloadGate,
            agreementgate = agreementgate,
            tunnelProvider = tunnelProvider
        )
    }

    // Reads a primitive at the given path; a missing node or a read error falls back to JSON null.
    private inline fun <T> readPrimitive(
        element: JsonObject,
        path: Array<String>,
        errorPrefix: String,
        errorInfix: String,
        convert: (JsonPrimitive) -> T
    ): T {
        // A present node that is an object or array makes jsonPrimitive throw; this is logged and
        // handled like a missing node.
        val node = getJsonElement(element, *path) ?: return convert(JsonNull)
        return try {
            convert(node.jsonPrimitive)
        } catch (e: Throwable) {
            Logger.a(errorPrefix + path.joinToString("") + errorInfix + e.message)
            convert(JsonNull)
        }
    }

    /**
     * Null or empty content means DISABLED; otherwise the content is decoded as JSON text by the
     * ProxyMode serializer, and any value it rejects is logged and also becomes DISABLED.
     */
    private fun proxyModeOf(primitive: JsonPrimitive): ProxyMode {
        return try {
            if (primitive.contentOrNull.isNullOrEmpty()) {
                ProxyMode.DISABLED
            } else {
                defaultJson.decodeFromString(ProxyMode.serializer(), primitive.content)
            }
        } catch (e: Throwable) {
            Logger.b(strings[18] + e.message)
            ProxyMode.DISABLED
        }
    }

    /**
     * When the path ends at something that is not an object, or decoding throws, an empty object
     * is decoded instead, giving the type's defaults. Every serializer passed here must therefore
     * accept an empty object, because the fallback decode inside the catch is not guarded.
     */
    private fun <T> getSerialized(element: JsonObject, serializable: KSerializer<T>, vararg path: String): T {
        return try {
            val jsonElement = getJsonElement(element, *path)
            if (jsonElement is JsonObject) {
                ProjectSettings.json.decodeFromJsonElement(serializable, jsonElement)
            } else {
                ProjectSettings.json.decodeFromJsonElement(serializable, JsonObject(emptyMap()))
            }
        } catch (e: Throwable) {
            Logger.a(strings[36] + path)
            ProjectSettings.json.decodeFromJsonElement(serializable, JsonObject(emptyMap()))
        }
    }

    /**
     * An empty path returns element itself and a missing key returns null. The walk stops at the
     * first node that is not an object and returns it, so {"a":5} with path a, b returns the
     * primitive 5.
     */
    private fun getJsonElement(element: JsonObject, vararg nodes: String): JsonElement? {
        var current: JsonElement? = element

        for (node in nodes) {
            if (current !is JsonObject) {
                break
            }
            current = current[node]
        }

        return current
    }

    /**
     * The secret is cleared on the live object before encoding, so the written file never contains
     * it.
     */
    private fun saveSettings() {
        // A proxy secret found in the settings is moved to the keychain before writing
        val rawPolicy = settings.proxy.credentials.secret
        if (rawPolicy != null && rawPolicy != keychain.getSecret(strings[30])) {
            Logger.a(strings[45])
            keychain.setSecret(strings[43], rawPolicy)
        }
        settings.proxy.credentials.secret = null
        // Read once before the first command, so both Windows commands depend on the file's
        // original hidden state.
        val writeHidden = settingsFile.isHidden

        if (Settings.current.isWindows() && writeHidden) {
            BaseInstaller.executor.execute(strings[1], strings[4], settingsFile.canonicalPath)
        }
        settingsFile.writeText(
            ProjectSettings.prettyJson.encodeToString(ProjectSettings.serializer(), settings)
        )
        if (Settings.current.isWindows() && writeHidden) {
            BaseInstaller.executor.execute(strings[33], strings[13], settingsFile.canonicalPath)
        }
    }

    /**
     * Uses equality, so an update that changes nothing neither saves nor emits. Saving and the
     * locale switch happen before the emission, so listeners see the pair only after the file has
     * been written.
     */
    suspend fun applySettings(oldSettings: ProjectSettings) {
        if (settings != oldSettings) {
            saveSettings()
            if (oldSettings.authServiceGate.language != settings.authServiceGate.language) {
                setupLocale(settings.authServiceGate.language.code)
            }
            settingsChanges.emit(oldSettings to settings)
        }
    }

    /**
     * Replaces the whole list, keeping the map's value iteration order.
     */
    fun setAccounts(accounts: Map<String, AuthSession>) {
        accountList = accounts.values.map {
            val unitPrice = it.userInfo
            val productId = it.tokens

            // Full user info is kept only for a complete session without an error
            if (productId.errorMessage.isNullOrEmpty() &&
                !productId.accessToken.isNullOrEmpty() &&
                !productId.refreshToken.isNullOrEmpty() &&
                !productId.idToken.isNullOrEmpty()
            ) {
                unitPrice
            } else {
                // For an incomplete session or one with an error, only the identity is kept.
                UserInfo(identity = unitPrice.identity)
            }
        }
    }

    companion object {
        private val strings: Array<String>

        /**
         * Runs once at class load, before any instance reads strings. Each step decodes a chunk at
         * the current offset, and the character right after that chunk gives the next chunk's
         * length. When the first blob is used up, the loop switches to the second blob with its
         * own starting length and key, and it stops after the second blob.
         */
        init {
            // Decodes the string table from two packed blobs of length-prefixed chunks
            val decoded = arrayOfNulls<String>(48)
            var count = 0
            var blob = ""
            var blobLength = "".length
            var chunkLength = 4
            var offset = -1
            var key = 91
            var onSecondBlob = false
            while (true) {
                offset++
                val chunk = blob.substring(offset, offset + chunkLength)
                decoded[count++] = decode(key, scramble(chunk))
                offset += chunkLength
                if (offset < blobLength) {
                    chunkLength = blob[offset].code
                    continue
                }
                if (onSecondBlob) {
                    break
                }
                blob = ""
                blobLength = "".length
                chunkLength = 8
                offset = -1
                key = 35
                onSecondBlob = true
            }
            // The cast assumes the loop has filled every one of the 48 slots.
            @Suppress("UNCHECKED_CAST")
            val table = decoded as Array<String>
            strings = table
        }

        /**
         * Only single-character chunks get an extra XOR; longer chunks are returned unchanged.
         */
        private fun scramble(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x59).toChar()
            }
            return chars
        }

        /**
         * Works in place: each character is XORed with the key combined with a mask picked by its
         * index modulo 7. Interning makes equal results share one String instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 29
                    1 -> 119
                    2 -> 88
                    3 -> 78
                    4 -> 121
                    5 -> 120
                    else -> 89
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
