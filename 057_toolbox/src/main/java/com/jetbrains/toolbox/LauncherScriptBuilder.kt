/*
 * Turns a FeedItem into a launch script string. buildScript stamps the current local time, asks
 * Settings which platform is running and passes the item and stamp to one of three private
 * builders. Each builder resolves an executable under the item's install location, reports a
 * missing file through ErrorLogger.fail and splices the path between entries of a text table.
 * decodeAll builds that table once, on first use, through toKeyedChars and decodeString, so every
 * builder depends on its index layout.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PackageType
import java.io.File
import java.time.LocalDateTime
import kotlin.b.pO

/*
 * Builds the launch scripts for an installed item. Each platform has its own
 * command layout, so the builder picks the implementation appropriate for the
 * detected operating system.
 */
object LauncherScriptBuilder {

    /**
     * Filled when the object initializes; each index used below names a fixed entry, so reordering
     * the table changes every message and fragment.
     */
    private val strings: Array<String> = decodeAll()

    /**
     * The platform checks run in the order Windows, Linux, Mac, and the first true one wins; if
     * none matches, the result is ErrorLogger.fail with entry 4.
     */
    fun buildScript(item: FeedItem): String {
        val now = LocalDateTime.now()
        val timeStamp = strings[25] + now.toString()
        val command = if (Settings.instance.isWindows()) {
            windowsCommand(item, timeStamp)
        } else if (Settings.instance.isLinux()) {
            macCommand(item, timeStamp)
        } else if (Settings.instance.isMac()) {
            linuxCommand(item, timeStamp)
        } else {
            ErrorLogger.fail(strings[4])
        }
        return command
    }

    /*
     * Resolves the launcher path inside the install directory and builds the
     * Windows command around it.
     */
    private fun windowsCommand(
        item: FeedItem,
        timeStamp: String
    ): String {
        val appFile = File(item.installPath)
        // executablePath is resolved against the install directory, and only that resolved file is
        // checked for existence.
        val filePath = FileUtils.resolveFile(appFile, item.baseItem.launcher.executablePath)
        if (!filePath.exists()) {
            ErrorLogger.fail("${strings[10]}${item.baseItem.name}${strings[2]}${item.appFile}")
        }
        var script = strings[3]
        script += timeStamp
        val path = filePath.absolutePath
        val binaries = BinaryFiles.instance
        // The quoting result for the absolute path goes after the stamp, between entries 23 and
        // 26.
        val needsQuoting = binaries.needsQuoting(pO.a(path))
        script += strings[23]
        script += needsQuoting
        script += strings[26]
        return script.a()
    }

    /*
     * Resolves the executable inside the install directory and builds the
     * command around its absolute path.
     */
    private fun macCommand(
        item: FeedItem,
        timeStamp: String
    ): String {
        val appFile = File(item.installPath)
        val filePath = FileUtils.resolveFile(appFile, item.baseItem.launcher.executablePath)
        if (!filePath.exists()) {
            ErrorLogger.fail(strings[21] + item.installPath)
        }
        // The layout is fixed: entry 1, the stamp, entry 0, the absolute executable path, then
        // entry 17.
        return strings[1] + timeStamp + strings[0] + filePath.absolutePath + strings[17]
    }

    /*
     * Builds the launch command depending on the packaging type of the
     * artifact (DMG or ZIP).
     */
    private fun linuxCommand(
        item: FeedItem,
        timeStamp: String
    ): String {
        val packageType = item.baseItem.launcher
        val pkgType = packageType.packageType
        val appFile = item.appFile
        var appPath: String
        // A Dmg item needs an existing appFile that passes the b check, and
        // ArchiveManager.findLauncher must then return a launcher inside it, or the build fails.
        if (pkgType == PackageType.Dmg) {
            val filePath = if (appFile.exists() && appFile.absolutePath.b(strings[8])) appFile else {
                ErrorLogger.fail(strings[10] + appFile)
            }

            val followURL = ArchiveManager.findLauncher(filePath)?: run {
                ErrorLogger.fail(strings[11] + appFile)
            }
            appPath = followURL.absolutePath

        } else {
            // Any package type other than Dmg or Zip fails here, with the type named in the
            // message.
            if (pkgType != PackageType.Zip) {
                ErrorLogger.fail(strings[5] + pkgType)
            }

            val launcherMeta = item.baseItem.launcher
            val execName = launcherMeta.executablePath

            val resolved = FileUtils.resolveChild(File(item.installPath), execName)
            // The canonical form drops relative segments, so the existence check and the script
            // use the same normalized path.
            appPath = resolved.canonicalPath
            var filePath = File(appPath)
            if (!filePath.exists()) {
                ErrorLogger.fail(strings[18] + appPath + strings[6])
            }
        }

        if (appPath.isEmpty()) {
            ErrorLogger.fail(strings[24] + appFile)

        }

        val majorVersionNumber = item.baseItem.build.number
        // Build numbers at or above 201000 get the wrapper from entries 15/14 and lower ones the
        // wrapper from 22/19; 203000 takes the first, 193000 the second.
        val launcherPrefix = if (majorVersionNumber >= 201000) {
            strings[15] + appPath + strings[14]
        } else {
            strings[22] + appPath + strings[19]
        }

        return (strings[9] + timeStamp + strings[13] + launcherPrefix + strings[16]).a()
    }

    /**
     * A one-character input has its only char XORed with 37 before decoding; longer inputs pass
     * through unchanged.
     */
    private fun toKeyedChars(s: String): CharArray {
        val charArray = s.toCharArray()
        if (charArray.size < 2) {
            charArray[0] = (charArray[0].code xor 37).toChar()
        }
        return charArray
    }

    /**
     * Each char is XORed in place with key XOR a mask picked by position modulo 7; with key 116
     * the first char uses 116 xor 69 = 49. Interning lets equal entries share one instance.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        var i = 0
        val k = chars.size
        while (k > i) {
            var c = chars[i]
            var mask = when (i % 7) {
                0 -> 69
                1 -> 108
                2 -> 127
                3 -> 29
                4 -> 78
                5 -> 45
                else -> 37
            }
            chars[i] = (c.code xor (key xor mask)).toChar()
            i += 1
        }
        return String(chars).intern()
    }

    /**
     * Reads segments whose length is the char code just before each one and stores each decoded
     * segment in the next slot. Segments of the first input use key 116; once it runs out, a
     * second input is read with key 120 until it also runs out.
     */
    private fun decodeAll(): Array<String> {
        val result = Array(28) { "" }
        var index = 0

        var s = ""
        var n = 2
        var i = -1
        while (true) {
            var key = 116
            var chunk = s.substring(++i, i + n)
            var flag = false
            while (true) {
                chunk = decodeString(key, toKeyedChars(chunk))
                if (flag) {
                    result[index++] = chunk
                    i += n
                    if (i >= s.length) return result
                    n = s[i].code
                } else {
                    result[index++] = chunk
                    i += n
                    if (i >= s.length) {
                        s = ""
                        i = -1
                        n = 15
                    } else {
                        n = s[i].code
                        break
                    }
                }
                key = 120
                chunk = s.substring(++i, i + n)
                flag = true
            }
        }
    }
}
