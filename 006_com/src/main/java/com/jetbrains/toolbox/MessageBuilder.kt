/*
 * Builds a platform-specific text for a detected item. A fixed prefix plus the current local
 * date-time is passed as withLove into one of three builders, chosen by operating system. Each
 * builder locates the item's executable or application, stops through Dialogs.fail when it is
 * missing or the package type is unsupported, and places the path between fixed strings from the
 * decoded table. The Windows and macOS results are finished by StringsKt.a, while the Linux one is
 * returned as built.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PackageType
import java.io.File
import java.time.LocalDateTime
import kotlin.b.pM
import kotlin.text.StringsKt

internal object MessageBuilder {
    fun buildMessage(item: DetectedItem): String {
        val s = StringBuilder().append(strings[26]).append(LocalDateTime.now().toString()).toString()
        // Windows is checked first, then Linux, then macOS; an unrecognised system ends in
        // Dialogs.fail instead of producing a message.
        return when {
            Capabilities.isWindows() -> buildEncodedFileMessage(item, s)
            Capabilities.isLinux() -> buildPlainFileMessage(item, s)
            Capabilities.isMac() -> buildArchiveMessage(item, s)
            else -> {
                Dialogs.fail(strings[16])
            }
        }
    }

    private fun buildEncodedFileMessage(item: DetectedItem, withLove: String): String {
        // The executable path from the package info is resolved under the install directory. A
        // missing file ends the call through Dialogs.fail, with the item's display name and
        // location in the message.
        val file = FileUtils.resolveChild(File(item.installPath), item.baseItem.packageInfo().executablePath())
        if (!file.exists()) {
            val message = StringBuilder().append(strings[2]).append(item.baseItem.displayName()).append(strings[8]).append(item.location()).toString()
            Dialogs.fail(message)
        }
        // The absolute path goes through WindowsShell.needsQuoting before it is embedded in the
        // message.
        val quoted = WindowsShell.needsQuoting(pM.a(file.absolutePath))
        val builder = StringBuilder()
        return StringsKt.a(builder.append(strings[0]).append(withLove).append(strings[1]).append(quoted).append(strings[9]).toString())
    }

    private fun buildPlainFileMessage(item: DetectedItem, withLove: String): String {
        val file = FileUtils.resolveChild(File(item.installPath), item.baseItem.packageInfo().executablePath())
        if (!file.exists()) {
            val message = StringBuilder().append(strings[4]).append(item.installPath).toString()
            Dialogs.fail(message)
        }
        val builder = StringBuilder()
        // Unlike the Windows form, the path is appended as it is, with no quoting step and no
        // final StringsKt.a pass.
        return builder.append(strings[20]).append(withLove).append(strings[5]).append("").append(file.absolutePath).append(strings[17]).toString()
    }

    private fun buildArchiveMessage(item: DetectedItem, withLove: String): String {
        val ss = DebugFlags.stringTable
        val aq1 = item.baseItem.packageInfo().packageType()
        val ss1 = ss
        val file = item.location()
        val s = ""
        val s1: String = run {
            // A DMG item must exist and its absolute path must pass the StringsKt.b check against
            // a table entry; only then is an application looked up inside it. Every other DMG
            // outcome falls through to the Dialogs.fail below.
            if (aq1 == PackageType.Dmg) {
                if (file.exists()) {
                    val absolutePath = file.absolutePath
                    if (StringsKt.b(absolutePath, strings[12])) {
                        val file1 = AppLocator.findApplication(file)
                        if (file1 == null) {
                            val message = StringBuilder().append(strings[15]).append(file).toString()
                            Dialogs.fail(message)
                        }
                        val absolutePath1 = file1.absolutePath
                        // The found application path is used only when the debug string table is
                        // null; otherwise the call fails with the same message used for an
                        // unsupported package type.
                        if (ss1 == null) return@run absolutePath1
                        Dialogs.fail(StringBuilder().append(strings[11]).append(aq1).toString())
                    }
                }
                val message = StringBuilder().append(strings[2]).append(file).toString()
                Dialogs.fail(message)
            }
            // Past the DMG branch only ZIP packages continue; any other type fails, with the type
            // appended to the message.
            if (aq1 != PackageType.Zip) {
                Dialogs.fail(StringBuilder().append(strings[11]).append(aq1).toString())
            }
            val s2 = item.baseItem.packageInfo().executablePath()
            // For ZIP, the executable is resolved within the install root and canonicalized, and
            // that canonical path must exist on disk.
            val canonicalPath = FileUtils.resolveWithinRoot(File(item.installPath), s2).canonicalPath
            if (!File(canonicalPath).exists()) {
                val message = StringBuilder().append(strings[27]).append(canonicalPath).append(strings[25]).toString()
                Dialogs.fail(message)
            }
            canonicalPath
        }
        if (s1.isEmpty()) {
            val message = StringBuilder().append(strings[19]).append(file).toString()
            Dialogs.fail(message)
        }
        val s2: String
        // Build numbers from 201000 up use one pair of wrappers around the path and lower numbers
        // use another; for example, 201000 takes the first branch and 200999 the second.
        if (item.baseItem.build().number() >= 201000) {
            val builder = StringBuilder()
            s2 = builder.append(strings[14]).append(s1).append(strings[6]).toString()
        } else {
            val builder = StringBuilder()
            s2 = builder.append(strings[24]).append(s1).append(strings[22]).toString()
        }
        val s3 = s2
        val builder = StringBuilder()
        return StringsKt.a(builder.append(strings[10]).append(withLove).append(strings[21]).append(s3).append(strings[3]).toString())
    }

    // Decoded string constants
    private val strings: Array<String> = run {
        val ss = Array(28) { "" }
        var i = 0
        var s = ""
        var length = "".length
        var c = '\u001d'
        var i1 = -1
        l1@ while (true) {
            var i2 = 80
            i1++
            var s1 = s.substring(i1, i1 + c.code)
            var i3 = -1
            while (true) {
                val s2 = decodeString(i2, xorChars(s1))
                when (i3) {
                    0 -> {
                        ss[i++] = s2
                        i1 += c.code
                        if (i1 >= length) break@l1
                        c = s[i1]
                    }
                    else -> {
                        ss[i++] = s2
                        i1 += c.code
                        if (i1 < length) {
                            c = s[i1]
                            continue@l1
                        }
                        s = ""
                        length = "".length
                        c = ','
                        i1 = -1
                    }
                }
                i2 = 54
                i1++
                s1 = s.substring(i1, i1 + c.code)
                i3 = 0
            }
        }
        ss
    }

    private fun xorChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x1c).toChar()
        }
        return cs
    }

    private fun decodeString(i: Int, cs: CharArray): String {
        val length = cs.size
        var i2 = 0
        while (true) {
            if (length <= i2) {
                return (String(cs) as java.lang.String).intern()
            }
            val c = cs[i2]
            val i7 = when (i2 % 7) {
                0 -> 17
                1 -> 108
                2 -> 7
                3 -> 116
                4 -> 90
                5 -> 46
                else -> 28
            }
            cs[i2] = (c.code xor (i xor i7)).toChar()
            i2++
        }
    }
}
