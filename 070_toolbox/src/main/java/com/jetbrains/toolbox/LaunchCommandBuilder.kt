/*
 * Builds the command string that starts an installed app, and picks one of three forms by
 * operating system. buildCommand adds the current local date-time to a prefix, then hands it to
 * the Windows, Linux or macOS builder. Each builder resolves the app's path from the install path
 * and the item details, fails through ErrorLog when that path is missing, and places the path
 * between decoded string fragments. The macOS form also depends on package type and build number,
 * and an unrecognised system also ends in ErrorLog.failWithAll.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PackageType
import java.io.File
import java.time.LocalDateTime
import kotlin.b.pO

object LaunchCommandBuilder {

    /**
     * The OS checks run in order, so the first one that reports true decides the form. Because of
     * the timestamp, two calls usually produce different strings.
     */
    fun buildCommand(target: AppItem): String {
        val value = LocalDateTime.now().toString()
        val withLove = STRINGS[17] + value
        return if (OperatingSystem.isWindowsOs()) {
            buildPlainCommand(target, withLove)
        } else if (OperatingSystem.isLinuxOs()) {
            buildDirectCommand(target, withLove)
        } else if (OperatingSystem.isMacOs()) {
            buildArchiveCommand(target, withLove)
        } else {
            ErrorLog.failWithAll(STRINGS[20])
        }
    }

    /**
     * Resolves the executable against the install path and checks that it exists. It then passes
     * the absolute path through pO.a and PathProviders.needsQuoting before inserting it between
     * fragments.
     */
    private fun buildPlainCommand(target: AppItem, withLove: String): String {
        val cmd = FileUtils.resolveFile(File(target.getInstallPath()), target.getItem().getDetails().getRelativePath())
        if (!cmd.exists()) {
            ErrorLog.failWithAll(STRINGS[26] + target.getItem().getDisplayName() + STRINGS[14] + target.getFile())
        }
        val absPath2 = PathProviders.needsQuoting(pO.a(cmd.absolutePath))
        return (STRINGS[25] + withLove + STRINGS[3] + absPath2 + STRINGS[4]).a()
    }

    /**
     * Unlike the Windows form, this uses the absolute path with no extra processing, and the
     * failure message names only the install path.
     */
    private fun buildDirectCommand(target: AppItem, withLove: String): String {
        val absPath1 = FileUtils.resolveFile(File(target.getInstallPath()), target.getItem().getDetails().getRelativePath())
        if (!absPath1.exists()) {
            ErrorLog.failWithAll(STRINGS[26] + target.getInstallPath())
        }
        val absPath2 = absPath1.absolutePath
        return STRINGS[10] + withLove + STRINGS[12] + absPath2 + STRINGS[16]
    }

    private fun buildArchiveCommand(target: AppItem, withLove: String): String {
        val typ = ConfigReader.getDescriptors()
        val packageType = target.getItem().getDetails().getPackageType()
        val file = target.getFile()
        // Only Dmg and Zip are accepted; any other type falls to the else branch, which fails with
        // the type in its message.
        val absPath = when (packageType) {
            PackageType.Dmg -> {
                if (!file.exists() || !file.absolutePath.b(STRINGS[1])) {
                    ErrorLog.failWithAll(STRINGS[23] + file)
                }
                // A null result from mountImage leads to the failure branch just below.
                val absPath3 = DmgMounter.mountImage(file)?.absolutePath
                if (absPath3 == null) {
                    ErrorLog.failWithAll(STRINGS[6] + file)
                }
                // When descriptors are present a disk image is rejected like an unsupported type
                if (typ != null) {
                    ErrorLog.failWithAll(STRINGS[18] + packageType)
                }
                absPath3
            }
            PackageType.Zip -> {
                // For a zip, the relative path is resolved against the install path through
                // resolveWithinRoot and then made canonical before the existence check.
                val s = FileUtils.resolveWithinRoot(
                    File(target.getInstallPath()),
                    target.getItem().getDetails().getRelativePath()
                ).canonicalPath
                if (!File(s).exists()) {
                    ErrorLog.failWithAll(STRINGS[9] + s + STRINGS[24])
                }
                s
            }
            else -> {
                ErrorLog.failWithAll(STRINGS[18] + packageType)
            }
        }
        // Catches an empty path that got past the branch checks above.
        if (absPath.isEmpty()) {
            ErrorLog.failWithAll(STRINGS[8] + file)
        }
        // Build numbers of 201000 and above take the STRINGS[19]/STRINGS[15] pair, and lower ones
        // take STRINGS[13]/STRINGS[27]; for example, 200999 gets the second pair.
        val info = if (target.getItem().getBuildInfo().getBuildNumber() >= 201000)
            STRINGS[19] + absPath + STRINGS[15]
        else
            STRINGS[13] + absPath + STRINGS[27]

        return (STRINGS[2] + withLove + STRINGS[22] + info + STRINGS[21]).a()
    }

    // String table is stored encoded and unpacked once when the object loads
    private val STRINGS: Array<String> = decodeTable()

    /**
     * Fills 28 slots from two blocks: key 30 with a starting segment length of 21, then key 76
     * with 38. The char after each segment gives the next segment's length.
     */
    private fun decodeTable(): Array<String> {
        val table = Array(28) { "" }
        var index = 0
        var packed = ""
        var length = packed.length
        var chunk = 21
        var key = 30
        var secondPart = false
        var pos = -1
        while (true) {
            pos++
            table[index++] = decode(key, toChars(packed.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = packed[pos].code
            } else if (secondPart) {
                break
            } else {
                // Continue with the second packed block under another key
                packed = ""
                length = packed.length
                chunk = 38
                key = 76
                secondPart = true
                pos = -1
            }
        }
        return table
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x1a).toChar()
        }
        return chars
    }

    /**
     * Example: at position 3 the mask is 127, so with key 30 each such char is xored with 30 xor
     * 127 = 97.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 91
                1 -> 54
                2 -> 12
                3 -> 127
                4 -> 22
                5 -> 28
                else -> 26
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
