/*
 * Wraps a ReleaseInfo2 record and reads channel and install fields from fresh copies of its node,
 * looking up keys in a string table that is decoded once per class. getLocation, isComplete and
 * resolveFile build on the path, channel id and installed flag getters. transform and withFlag
 * never change this object: they hand a node copy to a function and wrap any result in a new
 * AppContext. Equality and hashing go only through the wrapped data, and comparator orders
 * contexts by name.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

class AppContext(val data: ReleaseInfo2) {
    fun getChannelId(): String {
        return data.copyNode().a(strings[4]).stringOr()
    }

    fun isInstalled(): Boolean {
        return data.copyNode().a(strings[9]).booleanOr(false)
    }

    fun isNotInstalled(): Boolean {
        return !isInstalled()
    }

    fun getName(): String {
        return data.name
    }

    fun getLabel(): String {
        return data.label
    }

    fun getPath(): String {
        return data.copyNode().a(strings[7]).stringOr("")
    }

    fun getLocation(): ChannelLocation {
        // An installed context uses its path as the channel directory, while one that is not
        // installed uses the path's parent directory.
        return if (isInstalled()) {
            ChannelLocation(
                isDetected = true,
                channelDirectory = File(getPath()),
                applicationType = getName(),
                channelId = getChannelId()
            )
        } else {
            ChannelLocation(
                isDetected = false,
                channelDirectory = File(getPath()).parentFile,
                applicationType = getName(),
                channelId = getChannelId()
            )
        }
    }

    fun getRawData(default: Boolean = false): fR {
        return data.copyNode(default)
    }

    fun isComplete(): Boolean {
        // A context is complete only if both the channel id and the path are non-empty and the
        // wrapped data also passes isValid.
        return !(getChannelId() == "" || getPath() == "") && data.isValid()
    }

    fun getDirectory(): File {
        return File(data.copyNode().a(strings[15]).stringOr(""))
    }

    fun getNonEmptyValue(): String? {
        val value = data.copyNode().a(strings[10]).stringOr("")
        // An empty stored value is reported as null, so callers never see an empty string from
        // this getter.
        return value.takeIf { it.isNotEmpty() }
    }

    fun getFlag(): Boolean? {
        val node = data.copyNode().a(strings[12])
        return node?.booleanOr()
    }

    fun resolveFile(path: String? = null): File {
        // An explicit path wins over the stored one, and either is made absolute against the
        // process working directory.
        return resolveChild(File(path ?: getPath()))
    }

    fun describe(): String {
        return "${strings[1]}${getChannelId()}${strings[5]}${data.sign()}}"
    }

    fun matchesRaw(other: fR): Boolean {
        return getPath() == other.a(strings[8]).stringOr()
    }

    fun hasSamePath(other: AppContext): Boolean {
        return getPath() == other.getPath()
    }

    fun withFlag(flag: Boolean): AppContext {
        return transform(BooleanFlagWriter(flag))!!
    }

    fun getManaged(): Boolean {
        return Installer.isManaged(this)
    }

    fun transform(block: (fR) -> fR?): AppContext? {
        // The block gets a node copy, so any change it makes affects only the new context, and a
        // null result yields null.
        val jsonObject = block(getRawData())
        return jsonObject?.let { AppContext(ReleaseInfo2(it)) }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (javaClass != other?.javaClass) {
            return false
        }

        other as AppContext

        // Two contexts are equal exactly when their wrapped data is equal, which keeps this
        // consistent with hashCode.
        return data == other.data
    }

    override fun hashCode(): Int {
        return data.hashCode()
    }

    override fun toString(): String {
        return "${strings[11]}${getName()} ${getLabel()} ${getPath()}"
    }

    companion object {
        // Encoded string table, decoded once at class initialisation
        private val strings: Array<String> = ArrayList<String>(16).also {
            unpack("", 5, 33, it)
            unpack("", 6, 4, it)
        }.toTypedArray()

        @JvmStatic
        val comparator: Comparator<AppContext> = Comparator { first, second ->
            first.getName().compareTo(second.getName())
        }

        fun resolveChild(file: File): File {
            return file.absoluteFile
        }

        /**
         * The first chunk has a length given by the caller; after it, each chunk is preceded by
         * one character whose code is that chunk's length. Decoding stops once the index reaches
         * the end of the input.
         */
        private fun unpack(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var index = 0
            var length = firstLength
            while (true) {
                out.add(decode(key, data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    return
                }
                length = data[index].code
                index++
            }
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra XOR with 0x42 before the general pass below.
                chars[0] = (chars[0].code xor 0x42).toChar()
            }
            for (i in chars.indices) {
                // The mask repeats every seven positions, so position 8 uses the same mask as
                // position 1, which is 92.
                val mask = when (i % 7) {
                    0 -> 75
                    1 -> 92
                    2 -> 20
                    3 -> 116
                    4 -> 67
                    5 -> 81
                    else -> 66
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
