/*
 * Represents one application build, either installed or detected, by pairing an AppManifest with a
 * ChannelDescriptor, an install path and an app path, plus detected and flagged flags, an optional
 * uninstaller path and a title. Instances never change; copyWithFlag returns a new one. The
 * companion factory builds instances from a JSON object or a manifest, decoding JSON leniently and
 * normalising each path through java.io.File when it exists. It also resolves files inside an
 * install directory and holds string tables built once, on first use of the companion, from
 * character pools. Equality and hashing cover all eight stored fields.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import kotlinx.serialization.json.JsonObject
import java.io.File

class BuildInfo : FileLocation {
    /**
     * Stores its arguments as given; only the companion factory normalises paths, so direct
     * callers pass paths exactly as they should be stored.
     */
    constructor(
        app: AppManifest,
        channel: ChannelDescriptor,
        path: String,
        appPath: String,
        isDetected: Boolean = false,
        uninstaller: String? = null,
        flagged: Boolean = false,
        title: String = ""
    ) {
        this.channel = channel
        this.uninstallerFile = uninstaller
        this.flagged = flagged
        this.title = title
        this.installPath = path
        this.detected = isDetected
        this.appPath = appPath
        this.settings = app
    }

    /**
     * The manifest that supplies item name, version, validity, JSON output and the sort order used
     * by comparator.
     */
    private val settings: AppManifest
    val channel: ChannelDescriptor
    private val appPath: String
    private val detected: Boolean
    private val title: String
    private val flagged: Boolean
    val installPath: String
    val uninstallerFile: String?
    val channelId: String
        get() {
            return this.channel.channelId
        }
    val itemName: String
        get() {
            return this.settings.appId
        }
    val itemVersion: String
        get() {
            return this.settings.build
        }

    val isDetected: Boolean
        get() {
            return this.detected
        }

    val isInstallable: Boolean
        get() {
            // Delegates the decision to DownloadTask.fileOps, so the answer can change between
            // calls even though this object does not.
            return DownloadTask.fileOps.canInstall(this)
        }

    val isNotDetected: Boolean
        get() {
            return !this.isDetected
        }

    val isValid: Boolean
        get() {
            // All three checks must pass; for example, a build whose channel id is the empty
            // string is invalid whatever its manifest says.
            return this.channel.channelId != "" && this.installPath != "" && this.settings.isValid
        }
    val isFlagged: Boolean
        get() {
            return this.flagged
        }


    override fun getSettings(): AppManifest {
        return this.settings
    }

    override fun getFile(): File {
        return File(this.appPath)
    }

    fun describe(): String {
        // Joins two table entries with the channel id and the manifest's JSON text, then appends a
        // closing brace.
        return BuildInfo.strings[1] + this.channelId + BuildInfo.strings[4] + this.settings.toJsonString() + '}'
    }

    fun toJson(cutIcons: Boolean = false): JsonObject {
        return this.settings.toJson(cutIcons)
    }

    fun getInstallDir(path: String? = null): File {
        // A null argument falls back to installPath; the result is a file inside that directory,
        // built by getInstallFileFrom, not the directory itself.
        return InstalledItemFactory.getInstallFileFrom(File(path.let { it ?: installPath }))
    }

    fun copyWithFlag(isFlagged: Boolean): BuildInfo {
        // The title argument is not passed, so the copy gets the constructor's default empty
        // title; every other field is carried over and only flagged changes.
        return BuildInfo(
            this.settings,
            this.channel,
            this.installPath,
            this.appPath,
            this.detected,
            this.uninstallerFile,
            isFlagged
        )
    }

    fun hasSameInstallPath(other: BuildInfo): Boolean {
        // Compares only the raw installPath strings, so two builds that differ in manifest or
        // channel still match here.
        return this.installPath == other.installPath
    }

    override fun toString(): String {
        return BuildInfo.strings[3] + this.settings.appId + ' ' + this.settings.build + ' ' + this.installPath
    }

    override fun hashCode(): Int {
        // Uses the usual 31-multiplier combination over the same eight fields equals compares,
        // with booleans as 1 or 0 and a null uninstaller as 0, so equal objects always hash alike.
        var result = this.settings.hashCode()
        result = result * 31 + this.channel.hashCode()
        result = result * 31 + this.installPath.hashCode()
        result = result * 31 + this.appPath.hashCode()
        result = result * 31 + (if (this.detected) 1 else 0)
        result = result * 31 + (this.uninstallerFile?.hashCode() ?: 0)
        result = result * 31 + (if (this.flagged) 1 else 0)
        result = result * 31 + this.title.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is BuildInfo) {
            return false
        }

        // Title and the flagged state take part, so a copy made by copyWithFlag with a different
        // flag is not equal to its source.
        return this.settings == other.settings && this.channel == other.channel && this.installPath == other.installPath && this.appPath == other.appPath && this.detected == other.detected && this.uninstallerFile == other.uninstallerFile && this.flagged == other.flagged && this.title == other.title
    }

    /**
     * Factory for BuildInfo instances plus helpers that locate files inside install directories.
     */
    companion object InstalledItemFactory {
        private val strings: Array<String> =
        run {
            // Fills nine slots; the final map with !! throws if any slot is still null when the
            // loop ends.
            val strings_buffer = arrayOfNulls<String>(9)
            var strings_index = 0
            var binPool = ""
            var strings_ld = "".length
            // Length of the first slice; after that, each slice's length is read from the
            // character just before it in the pool.
            var sliceLen = '\u000e'.code
            var sliceOff = -1
            var keyMask = 28
            var binLen = -1
            writeStrings@ while (true) {
                sliceOff++
                val binSlice = binPool.substring(sliceOff, sliceOff + sliceLen)
                // Each slice passes through decodeChars and then decryptString with the current
                // key.
                val binary_clearText = decryptString(keyMask, decodeChars(binSlice))
                strings_buffer[strings_index++] = binary_clearText

                sliceOff += sliceLen
                // While the pool has characters left, the loop reads the next length and keeps
                // slicing the same pool.
                if (sliceOff < strings_ld) {
                    // every following slice starts with its length
                    sliceLen = binPool[sliceOff].code
                    continue@writeStrings
                }

                // binLen starts at -1 and is set to 0 only when the second pool is loaded, so the
                // loop runs over at most two pools.
                if (binLen == 0) {
                    break@writeStrings
                }

                // the second pool is decrypted with its own key
                binPool = ""
                strings_ld = "".length
                sliceLen = '\u0005'.code
                sliceOff = -1
                keyMask = 32
                binLen = 0
            }
            strings_buffer.map({ it!! }).toTypedArray()
        }
        /**
         * Shared ItemComparator that orders builds by their manifests only.
         */
        val comparator: Comparator<BuildInfo> = ItemComparator.instance

        private val factoryStrings: Array<String> =
        run {
            // Built by the same two-pool slicing scheme as strings, but with fifteen slots, its
            // own keys and its own decode functions.
            val strings_buffer = arrayOfNulls<String>(15)
            var strings_index = 0
            var binPool = ""
            var strings_ld = "".length
            var sliceLen = '\u0007'.code
            var sliceOff = -1
            var keyMask = 14
            var binLen = -1
            writeStrings@ while (true) {
                sliceOff++
                val binSlice = binPool.substring(sliceOff, sliceOff + sliceLen)
                val binary_clearText = decryptFactoryString(keyMask, decodeFactoryChars(binSlice))
                strings_buffer[strings_index++] = binary_clearText

                sliceOff += sliceLen
                if (sliceOff < strings_ld) {
                    // every following slice starts with its length
                    sliceLen = binPool[sliceOff].code
                    continue@writeStrings
                }

                if (binLen == 0) {
                    break@writeStrings
                }

                // the second pool is decrypted with its own key
                binPool = ""
                strings_ld = "".length
                sliceLen = '\u0007'.code
                sliceOff = -1
                keyMask = 16
                binLen = 0
            }
            strings_buffer.map({ it!! }).toTypedArray()
        }

        fun createItem(
            baseItem: JsonObject,
            installPath: String,
            channel: ChannelDescriptor,
            windowsUninstallerFile: String?
        ): BuildInfo {
            // Treats the install path as the app path too and marks the build as detected.
            return this.createFromJson(baseItem, installPath, installPath, channel, windowsUninstallerFile, true)
        }

        fun createItemWithTitle(
            baseItem: AppManifest,
            installPath: String,
            channel: ChannelDescriptor,
            windowsUninstallerFile: String?,
            title: String
        ): BuildInfo {
            // Like createItem but takes a ready manifest and keeps the given title.
            return this.createItemWithItem(baseItem, installPath, installPath, channel, windowsUninstallerFile, true, title)
        }

        fun createItemWithAppPath(
            baseItem: JsonObject,
            installPath: String,
            appPath: String,
            channel: ChannelDescriptor
        ): BuildInfo {
            // Uses a separate app path, marks the build as not detected and sets no uninstaller.
            return this.createFromJson(baseItem, installPath, appPath, channel, null, false)
        }

        fun createItemWithAppPathAndItem(
            baseItem: AppManifest,
            installPath: String,
            appPath: String,
            channel: ChannelDescriptor
        ): BuildInfo {
            return this.createItemWithItem(baseItem, installPath, appPath, channel, null, false)
        }

        fun getInstallFile(installDir: String): File {
            // Both this and getInstallFileFrom name a file inside the given directory, but they
            // use different table entries, so they can resolve to different files.
            return File(installDir, factoryStrings[2])
        }

        fun getInstallFileFrom(installDir: File): File {
            return File(installDir, factoryStrings[4])
        }

        private fun createFromJson(
            baseItem: JsonObject,
            installPath: String,
            appPath: String,
            channel: ChannelDescriptor,
            windowsUninstallerFile: String?,
            isDetected: Boolean
        ): BuildInfo {
            // Decodes the JSON with the lenient Json instance; a decoding failure propagates to
            // the caller before any BuildInfo is built.
            return this.createItemWithItem(
                JsonHelper.lenientJson.decodeFromJsonElement(
                AppManifest.serializer(),
                baseItem
            ), installPath, appPath, channel, windowsUninstallerFile, isDetected
            )
        }

        private fun createItemWithItem(
            baseItem: AppManifest,
            installPath: String,
            appPath: String,
            channel: ChannelDescriptor,
            windowsUninstallerFile: String?,
            isDetected: Boolean,
            title: String = ""
        ): BuildInfo {
            // Each path is replaced by File.getPath only when something exists there; otherwise
            // the raw string is kept unchanged.
            val installDir = File(installPath)
            val file = File(appPath)
            return BuildInfo(
                baseItem, channel, if (installDir.exists()) {
                    installDir.getPath()
                } else {
                    installPath
                }, if (file.exists()) {
                    file.getPath()
                } else {
                    appPath
                }, isDetected, windowsUninstallerFile, false, title
            )
        }

        private fun decodeChars(bin: String): CharArray {
            val charArray = bin.toCharArray()
            // Only a one-character slice is altered here, by XORing its single character with a
            // constant; longer slices are returned unchanged.
            if (charArray.size < 2) {
                val first = charArray[0]
                charArray[0] = (first.code xor ('6'.code xor 'E'.code)).toChar()
            }

            return charArray
        }

        private fun decryptString(key: Int, charArray: CharArray): String {
            for (i in charArray.indices) {
                var up = 0
                // The per-position value cycles every seven characters; for example, position 8
                // gives remainder 1, so up is 96, and with key 28 the mask is 28 xor 96 = 124.
                val remainder = i % 7
                if (remainder == 0) {
                    up = 16
                } else if (remainder == 1) {
                    up = 96
                } else if (remainder == 2) {
                    up = 1
                } else if (remainder == 3) {
                    up = 19
                } else if (remainder == 4) {
                    up = 29
                } else if (remainder == 5) {
                    up = 47
                } else if (remainder == 6) {
                    up = 115
                }

                val c = charArray[i]
                charArray[i] = (c.code xor (key xor up).toChar().code).toChar()
            }

            // Interning makes equal table strings share one instance.
            return String(charArray).intern()
        }

        private fun decodeFactoryChars(bin: String): CharArray {
            val charArray = bin.toCharArray()
            // Same rule as decodeChars but with its own constant.
            if (charArray.size < 2) {
                val first = charArray[0]
                charArray[0] = (first.code xor 0x4c).toChar()
            }

            return charArray
        }

        private fun decryptFactoryString(key: Int, charArray: CharArray): String {
            // Same cycling-mask scheme as decryptString, with its own seven per-position values.
            for (i in charArray.indices) {
                var up = 0
                val remainder = i % 7
                if (remainder == 0) {
                    up = 91
                } else if (remainder == 1) {
                    up = 115
                } else if (remainder == 2) {
                    up = 17
                } else if (remainder == 3) {
                    up = 118
                } else if (remainder == 4) {
                    up = 77
                } else if (remainder == 5) {
                    up = 67
                } else if (remainder == 6) {
                    up = 76
                }

                val c = charArray[i]
                charArray[i] = (c.code xor (key xor up).toChar().code).toChar()
            }

            return String(charArray).intern()
        }
    }
}
