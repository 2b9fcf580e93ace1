/*
 * Wraps an EncodedContent settings object and exposes an installed application's properties by
 * reading keys from its authorized view. Derived values build on each other: channelInfo uses
 * isDetected, installPath, name and channelId, and isComplete checks channelId and installPath
 * before consulting the settings. Changes produce new instances instead of mutating this one:
 * transform passes the raw settings through a function and wraps the result, and withAutoUpdate
 * uses transform with a FlagWriter. Equality and hashing rest only on settings, while comparator
 * orders apps by name.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import java.util.Comparator

class InstalledApp internal constructor(
    internal val settings: EncodedContent
) {

    val name: String
        get() = settings.name

    val branch: String
        get() = settings.displayName

    val installPath: String
        get() = settings.withAuth().a(strings[10]).asString("")

    val homeDirectory: File
        get() = File(settings.withAuth().a(strings[3]).asString(""))

    fun resolveFile(intelliJInstallPath: String? = null): File {
        val effectiveInstallPath: String = intelliJInstallPath ?: installPath
        // An explicit path wins over the stored installPath; with a null argument the stored path
        // is used.
        return Companion.resolveFile(File(effectiveInstallPath))
    }

    val buildVersion: String?
        get() {
            val property = settings.withAuth().a(strings[8]).asString("")
            // An empty property maps to null, so callers see null rather than an empty string when
            // no value is stored.
            return if (property.isEmpty()) null else property
        }

    val autoUpdate: Boolean?
        get() {
            // The result is null when the key lookup itself returns null, which gives three
            // states: true, false or unset.
            return settings.withAuth().a(strings[6])?.let { it.asBoolean() }
        }

    val channelInfo: ChannelInfo
        get() {
            // A detected app uses its install path itself as the channel directory. Other apps use
            // its parent: for example, an installPath of a/b yields directory a.
            if (isDetected) {
                return ChannelInfo(true, File(installPath), name, channelId)
            }
            val parentFile = File(installPath).parentFile
            return ChannelInfo(false, parentFile, name, channelId)
        }

    val channelId: String
        get() = settings.withAuth().a(strings[15]).asString()

    val isDetected: Boolean
        get() = settings.withAuth().a(strings[5]).asBoolean(false)

    val isSupported: Boolean
        get() = InstallTask.helper.isSupported(this)

    val isNotDetected: Boolean
        get() = !isDetected

    val isComplete: Boolean
        get() {
            // Both string checks come first, and because && short-circuits, settings.isComplete()
            // is only reached when channelId and installPath are both non-empty.
            return channelId != "" && installPath != "" && settings.isComplete()
        }

    fun describe(): String {
        return StringBuilder()
            .append(strings[2])
            .append(channelId)
            .append(strings[0])
            .append(settings.signedRequest)
            .append('}')
            .toString()
    }

    fun getRawSettings(auth: Boolean = false): fR {
        return settings.withAuth(auth)
    }

    fun transform(vq1: (fR) -> fR?): InstalledApp? {
        // Returns null when vq1 returns null. Otherwise the new settings are wrapped in a fresh
        // instance, and this instance is left unchanged.
        return vq1(getRawSettings())?.let { InstalledApp(EncodedContent(it)) }
    }

    fun withAutoUpdate(autoUpdate: Boolean): InstalledApp {
        // The !! turns a null result from transform into a NullPointerException instead of
        // returning null.
        return transform(FlagWriter(autoUpdate))!!
    }

    fun matchesSettings(r: fR): Boolean {
        // Compares this app's installPath with a string read from the given raw settings r.
        return installPath == r.a(strings[1]).asString()
    }

    fun isSameInstallation(other: InstalledApp): Boolean {
        return installPath == other.installPath
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (this.javaClass != other?.javaClass) return false
        other as InstalledApp

        // Two apps are equal exactly when their settings are equal, and hashCode uses settings
        // alone to stay consistent with this.
        if (this.settings != other.settings) return false

        return true
    }

    override fun hashCode(): Int {
        return settings.hashCode()
    }

    override fun toString(): String {
        return "${strings[12]}$name $branch $installPath"
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Orders by name only, so two apps with the same name compare as 0 here even when equals
         * says they differ.
         */
        @JvmStatic
        val comparator: Comparator<InstalledApp> = Comparator { first, second -> first.name.compareTo(second.name) }

        /** Decodes the obfuscated string table of this class. */
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(16)
            var index = 0
            for ((data, firstLength, key) in listOf(Triple("", 2, 7), Triple("", 6, 42))) {
                var length = firstLength
                var position = 0
                while (true) {
                    result[index++] = decode(key, unmask(data.substring(position, position + length)))
                    position += length
                    if (position >= data.length) break
                    length = data[position].code
                    position++
                }
            }
            return result as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x24).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 31
                    1 -> 57
                    2 -> 71
                    3 -> 125
                    4 -> 55
                    5 -> 122
                    else -> 36
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
