/*
 * Wraps a PackageInfo and exposes fields of its node as typed properties; each getter calls
 * info.getNode() again instead of storing values. Derived checks such as completeness,
 * compatibility and location matching build on those properties, and toChannelLocation turns the
 * descriptor into a ChannelLocation. Changes go through transform, which passes the node to a
 * function and wraps any result in a new descriptor. Equality and hashing follow the wrapped
 * PackageInfo alone.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

class ProductDescriptor(private val info: PackageInfo) {
    val id: String
        get() = info.name

    val title: String
        get() = info.title

    val installPath: String
        get() = JsonHelper.getStringOr(info.getNode().a(strings[15]), "")

    val directory: File
        get() = File(JsonHelper.getStringOr(info.getNode().a(strings[13]), ""))

    /**
     * An empty value becomes null, so callers see either a non-empty branch or none.
     */
    val branch: String?
        get() = JsonHelper.getStringOr(info.getNode().a(strings[4]), "").takeIf(String::isNotEmpty)

    /**
     * Null when info.getNode().a(...) returns null; otherwise that value goes to
     * JsonHelper.getBooleanOr.
     */
    val enabled: Boolean?
        get() = info.getNode().a(strings[8])?.let { JsonHelper.getBooleanOr(it) }

    val version: String
        get() = JsonHelper.getStringOr(info.getNode().a(strings[5]))

    val isInstalled: Boolean
        get() = JsonHelper.getBooleanOr(info.getNode().a(strings[1]), false)

    val isCompatible: Boolean
        get() = UpdateInstaller2.helper.isCompatible(this)

    val isMissing: Boolean
        get() = !isInstalled

    /**
     * All three must hold, so an empty version or install path fails this check even when
     * info.isValid() is true.
     */
    val isComplete: Boolean
        get() = version != "" && installPath != "" && info.isValid()

    val raw: PackageInfo
        get() = info

    /**
     * A non-null binId replaces installPath as the starting file.
     */
    fun resolveFile(binId: String? = null): File =
        resolveChildFile(File(binId ?: installPath))

    fun toChannelLocation(): ChannelLocation {
        // Installed products point at installPath itself with isDetected true. Others point at its
        // parent with isDetected false; for example, /opt/app/x gives /opt/app. id becomes
        // applicationType and version becomes channelId.
        return if (isInstalled) ChannelLocation(true, File(installPath), id, version)
        else ChannelLocation(false, File(installPath).parentFile, id, version)
    }

    fun toDebugString() = StringBuilder().append(strings[7]).append(version).append(strings[3]).append(info.summary()).append('}')
        .toString()

    fun fetchData(verbose: Boolean = false): fR {
        return info.getNode(verbose)
    }

    fun withFlag(active: Boolean): ProductDescriptor =
        transform(BooleanFlagSetter(active))!!

    fun transform(transformation: (fR) -> fR?): ProductDescriptor? {
        // Uses the non-verbose node; a null result from the function gives null instead of a
        // descriptor.
        return transformation.invoke(fetchData())?.let { ProductDescriptor(PackageInfo(it)) }
    }

    fun matches(other: fR): Boolean {
        val want = installPath
        // installPath is compared with a string read from the other node under table entry 6, not
        // with another descriptor's property.
        val candidate = JsonHelper.getStringOr(other.a(strings[6]))
        return want == candidate
    }

    fun sameLocation(other: ProductDescriptor): Boolean {
        return installPath == other.installPath
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ProductDescriptor
        if (info != other.info) return false
        return true
    }

    override fun hashCode(): Int = info.hashCode()

    override fun toString(): String = strings[11] + id + ' ' + title + ' ' + installPath

    companion object Companion : InstanceFactory() {
        private val strings: Array<String> = decodeStrings()
        val ordering: Comparator<ProductDescriptor> = InstanceComparator

        // The string table is stored as two encoded blobs, each split into length-prefixed chunks
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(16)
            val next = decodeBlob("", 20, 91, table, 0)
            decodeBlob("", 6, 72, table, next)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                table[index++] = decode(key, prepare(blob.substring(pos, pos + length)))
                pos += length
                if (pos >= blob.length) return index
                length = blob[pos].code
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x65).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 19
                    1 -> 89
                    2 -> 71
                    3 -> 121
                    4 -> 69
                    5 -> 39
                    else -> 101
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
