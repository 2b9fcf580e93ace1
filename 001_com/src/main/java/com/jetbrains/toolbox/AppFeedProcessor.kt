/*
 * Matches tools installed on disk against a remote feed of app descriptors and returns the ones
 * that match. collectItems first indexes the feed into appsByKey by product key and gathers
 * lowercase keywords. It then calls the subclass hook onCollected, where the protected helpers
 * scanDirectory, isExcluded and addItem are available. scanDirectory passes each accepted
 * directory to registerItem, which reads a small info file, finds the feed entry for it and builds
 * an InstalledTool. Each collectItems call clears items but keeps appsByKey and keywords, so
 * entries from earlier feeds still match.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.ArtifactInfo
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.Locale
import org.tinylog.kotlin.Logger

/**
 * Subclasses supply onCollected and may override adjustCode; settings is used only to create a
 * channel for each registered tool.
 */
abstract class AppFeedProcessor(
    private val settings: ChannelLocator
) {

    companion object {
        // Key and message table, decoded once when the class is loaded
        private val mainStrings: Array<String> = decodeStrings()

        // Each packed string is a run of parts, every part prefixed by its length as a char
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Each pass walks one packed string: the first part's length is preset, and the char
            // after each part gives the next part's length.
            val result = arrayOfNulls<String>(66)
            var count = 0
            var packed = ""
            var length = packed.length
            var partLength = '\u0007'.code
            // Starting at -1 lets the increment at the loop top land on 0 for the first part and
            // skip the length char before every later part; with length 7, the first part is
            // substring(0, 7) and the next length is read at index 7.
            var index = -1
            var key = 86
            var secondPass = false
            while (true) {
                index++
                val part = packed.substring(index, index + partLength)
                result[count++] = decrypt(key, toChars(part))
                index += partLength
                if (index < length) {
                    partLength = packed[index].code
                    continue
                }
                // After the first string ends, the loop restarts once with a new string, first
                // length and key, then stops.
                if (secondPass) break
                secondPass = true
                packed = ""
                length = packed.length
                partLength = '\t'.code
                index = -1
                key = 6
            }
            return result as Array<String>
        }

        /**
         * Only a one-char part gets its char XORed with 0x2d before decrypt; longer parts pass
         * through unchanged.
         */
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2d).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mask picked by position mod 7, so the masks repeat
         * every seven chars; index 8 uses mask 26. Interning makes equal results share one
         * instance.
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 96
                    1 -> 26
                    2 -> 22
                    3 -> 88
                    4 -> 56
                    5 -> 29
                    else -> 45
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Holds one feed descriptor per product key; registerItem looks tools up here, so it is empty
     * until collectItems has run.
     */
    private val appsByKey = mutableMapOf<String, JsonObject>()
    private val keywords = mutableListOf<String>()
    private val items = mutableListOf<InstalledTool>()

    fun collectItems(remoteFeed: List<AppDescriptor>): MutableList<InstalledTool> {
        // Only items is reset here, and the same list object is returned, so a caller's reference
        // changes on the next call.
        items.clear();

        appsForEach@ for (app in remoteFeed) {
            try {
                val appDescriptor = app.toJsonObject()
                val productName = appDescriptor[mainStrings[25]]?.let {
                    it.asJsonObject()?.get(mainStrings[27])?.contentOrDefault("")
                } ?: continue
                if (productName.isEmpty()) continue
                // A suffix is appended when this field has a given ending, so such entries get a
                // key apart from the plain product.
                val key = if (appDescriptor[mainStrings[20]].contentOrDefault("").endsWith((mainStrings[32])))
                    productName + mainStrings[15] else productName;
                appsByKey[key]?.let {
                    // An existing key is replaced only when this app's platformBuild is lower than
                    // the stored descriptor's value (0 if missing): stored 5 and new 3 replaces,
                    // new 5 is skipped.
                    if (app.platformBuild >= it[mainStrings[0]].asJsonObject()[mainStrings[4]].intOrDefault(0)) {
                        continue@appsForEach;
                    }
                }
                appsByKey[key] = appDescriptor;
                // Words longer than three chars are kept, lowercased in the default locale; "My
                // Sample App" adds only "sample", and duplicates are not removed.
                app.displayName.split(" ").filter { !it.isBlank() }.forEach {
                    val display = it.trim().lowercase(Locale.getDefault())
                    if (display.length > 3) keywords.add(display)
                }
                val build = app.build.lowercase(Locale.getDefault())
                if (build.length > 3) keywords.add(build)
            } catch (exception: Throwable) {
                Logger.error(
                    exception,
                    mainStrings[62] + app.id + " " + app.build + mainStrings[21] + exception.message
                )
            }
        }
        Logger.info(mainStrings[40] + appsByKey.keys.joinToString(mainStrings[47]))
        Logger.info(mainStrings[30] + keywords.joinToString(mainStrings[3]))
        // Runs after indexing so that lookups made through scanDirectory see the full map.
        onCollected()

        return items
    }

    abstract fun onCollected()

    /**
     * True if the name contains any of three fixed strings, ignoring case, or contains any
     * collected keyword once lowercased.
     */
    protected fun isExcluded(appName: String): Boolean {
        return appName.contains(mainStrings[1], true) ||
                appName.contains(mainStrings[22], true) ||
                appName.contains(mainStrings[35], true) ||
                appName.lowercase(Locale.getDefault()).let {
                    keywords.any { k -> k.length > 3 && it.contains(k) }
                };
    }

    /**
     * An empty or missing path is ignored; on macOS only paths with a given ending are accepted,
     * and windowsUninstall is passed on only on other systems.
     */
    protected fun scanDirectory(dirPath: String, windowsUninstall: String? = null) {
        if (dirPath.isEmpty()) return;
        val location = File(dirPath)
        if (!location.exists()) return;
        if (HostOs.isMacOs()) {
            if (!dirPath.endsWith(mainStrings[53])) return;
            registerItem(
                location.canonicalPath,
                File(location, mainStrings[2]).absolutePath
            );
            return;
        }
        registerItem(
            location.canonicalPath,
            File(location, mainStrings[55]).absolutePath,
            windowsUninstall
        );
    }

    private fun registerItem(dirPath: String, filePath: String, windowsUninstall: String? = null) {
        val jetbrains = File(filePath)
        val hasInfoFile = jetbrains.exists()
        Logger.info(mainStrings[56] + filePath + mainStrings[23] + hasInfoFile)
        if (!hasInfoFile) return;
        // Info files over 1024 bytes are rejected before being read.
        if (jetbrains.length() > 1024) {
            Logger.b(filePath + mainStrings[9])
            return
        }
        val data = try {
            jetbrains.readText()
        } catch (exception: IOException) {
            Logger.c(exception)
            return
        }
        Logger.info(mainStrings[41] + dirPath + mainStrings[48] + data)

        val properties = jetbrains.parentFile.child(mainStrings[44])
        val meta = data.split("")
        // The info text must split into exactly two parts, or nothing is registered.
        if (meta.size != 2) return
        // A properties file, if present and decodable, takes precedence; otherwise an ArtifactInfo
        // is built from the two parts.
        val info = (if (properties.exists())
            try {
                toolboxJson.decodeFromString(
                    ArtifactInfo.serializer(),
                    properties.readText()
                )
            } catch (th: Throwable) {
                Logger.c(th, mainStrings[26])
                null
            }
        else
            null)
                ?: ArtifactInfo(meta[1], meta[1], meta[0])
        // adjustCode lets subclasses remap the checksum before lookup, using the directory.
        val app = appsByKey[adjustCode(info.checksum, dirPath)]
        if (app == null) {
            Logger.b(mainStrings[8] + info.checksum)
            return
        }
        // Copies are edited so the descriptor kept in appsByKey stays unchanged across
        // registrations.
        val channel = app.toMutableMap()
        val descriptor = channel[mainStrings[16]].asJsonObject().toMutableMap()
        if (HostOs.isMacOs()) {
            descriptor.putBoolean(mainStrings[34], false)
        }
        channel.putString(mainStrings[29], info.title)
        channel.putString(mainStrings[10], info.url)
        channel.putObject(mainStrings[14], descriptor)
        try {
            // The icon is optional; any failure reading it is logged and registration continues
            // without it.
            if (!info.description.isNullOrEmpty()) {
                val icon = jetbrains.parentFile.child(info.description)
                if (icon.exists()) {
                    channel.putString(
                        mainStrings[37],
                        mainStrings[52] + Base64.getEncoder()
                            .encodeToString(icon.readBytes())
                    )
                }
            }
        } catch (th: Throwable) {
            Logger.b(th, mainStrings[13])
        }
        val executablePath = channel[mainStrings[14]].asJsonObject()[mainStrings[63]]
            .stringOrDefault("")
        // A declared executable that is not a file under dirPath stops registration; an empty path
        // skips this check.
        if (executablePath.isNotEmpty() && !File(dirPath, executablePath).isFile) {
            Logger.info(mainStrings[11] + data + mainStrings[19] + executablePath)
            return
        }
        val uninstallPath = if (windowsUninstall != null) File(windowsUninstall) else null
        // An existing explicit uninstaller wins; otherwise a fixed path under dirPath is tried,
        // and on Windows a missing one is only logged.
        val uninstall = if (uninstallPath != null && uninstallPath.exists())
            uninstallPath else File(dirPath).child(mainStrings[6]).child(mainStrings[38])
        if (HostOs.isWindowsOs() && !uninstall.exists())
            Logger.b(mainStrings[5] + dirPath)

        val item = InstalledTool.createTool(
            channel.toJsonTree(),
            dirPath,
            settings.createChannel(
                File(
                    dirPath
                ), app[mainStrings[39]].stringOrDefault(),
                mainStrings[54] + info.url,
                true
            ),
            if (uninstall.exists()) uninstall.canonicalPath else null)
        Logger.info(mainStrings[64] + item + mainStrings[12] + dirPath)
        items.add(item)
    }

    /**
     * Identity by default, so feed keys must equal the checksum unless a subclass overrides this.
     */
    protected open fun adjustCode(code: String, path: String): String = code;

    /**
     * Lets subclasses add tools directly, without the feed lookup; invalid ones are logged and
     * dropped.
     */
    protected fun addItem(item: InstalledTool) {
        if (!item.isValid()) {
            Logger.c(mainStrings[7] + item.toKey())
            return
        }
        items.add(item)
    }
}
