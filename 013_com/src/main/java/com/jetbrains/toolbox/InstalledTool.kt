/*
 * InstalledTool wraps a ProductInfo2 and exposes read-only views of its property node, each value
 * looked up by a key taken from a string table that the companion object builds once, when the
 * class is loaded. Nothing is cached: path, channel, enabled state, location and completeness are
 * read again from the node on every access. New instances come from map, which passes the node to
 * an operation and wraps any non-null result in a new ProductInfo2. Equality and hashing delegate
 * to info.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.io.File
import java.util.Comparator

class InstalledTool(val info: ProductInfo2) {
    val name get() = info.name
    val version get() = info.buildNumber
    /**
     * A missing entry yields an empty string, which isComplete treats as incomplete.
     */
    val path get() = info.ensureNode().Zc(strings[7]).getStringOrDefault("")
    val directory get() = File(info.ensureNode().Zc(strings[13]).getStringOrDefault(""))
    /**
     * An empty string is turned into null, so callers never see a blank description.
     */
    val description: String?
        get() = info.ensureNode().Zc(strings[12]).getStringOrDefault("").ifEmpty { null }

    /**
     * The safe call makes a missing entry give null rather than a default, which is why the type
     * is Boolean?.
     */
    val autoUpdate: Boolean?
        get() = info.ensureNode().Zc(strings[14])?.getBooleanOrDefault()
    val updateChannel get() = info.ensureNode().Zc(strings[10]).getStringOrDefault()
    /**
     * An enabled tool points at its path itself, while a disabled one points at the parent
     * directory, so a disabled tool at path "/a/b" gets File("/a").
     */
    val location get() = if (isEnabled()) ChannelDescriptor(true, File(path), name, updateChannel)
    else ChannelDescriptor(false, File(path).parentFile, name, updateChannel)

    /**
     * An explicit argument overrides the stored path, and null falls back to it.
     */
    fun resolveFile(path: String? = null): File {
        return Companion.resolveFileIn(File(path ?: this.path))
    }

    fun isEnabled(): Boolean {
        return info.ensureNode().Zc(strings[6]).getBoolean(false)
    }

    val isDisabled: Boolean
        get() = !isEnabled()

    val isSupported: Boolean
        get() = PendingUpdateApplier.supports(this)

    fun isComplete(): Boolean {
        // The two empty-string checks return false before info.isValid is consulted.
        if (updateChannel == "" || path == "") return false
        return info.isValid()
    }

    fun describe() = "${strings[9]}$updateChannel${strings[1]}${info.serialize()}}"

    fun getProperties(create: Boolean = false) = info.ensureNode(create)

    /**
     * A null result from op propagates as null, and no new tool is built.
     */
    fun map(op: (Zga) -> Zga?): InstalledTool? = op(getProperties())?.let { InstalledTool(ProductInfo2(it)) }

    /**
     * The !! relies on BooleanPropertyApplier returning a node and throws NullPointerException if
     * it does not.
     */
    fun withEnabled(enabled: Boolean) = map(BooleanPropertyApplier(enabled))!!

    fun hasPath(properties: Zga): Boolean {
        return path == properties.Zc(strings[5]).getStringOrDefault()
    }

    fun isSamePath(other: InstalledTool): Boolean {
        return path == other.path
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass.let { if (debug) it else null }) return false
        other as InstalledTool
        return info == other.info
    }

    override fun hashCode(): Int {
        return info.hashCode()
    }

    override fun toString(): String {
        return "${strings[2]}$name $version $path"
    }

    companion object {
        /**
         * This is read by isDebug and isRelease, and it becomes true during class initialisation
         * through setDebug.
         */
        private var debug = false

        private val strings: Array<String>

        // Decodes the string table from its two encoded parts
        init {
            // Each decoded chunk fills the next slot, and the table holds 16 entries.
            val table = Array(16) { "" }
            var offset = 0
            var encoded = ""
            var encodedLength = encoded.length
            var chunkLength = 5
            setDebug(true)

            var strPos = -1
            // On each pass a chunk of chunkLength characters is XORed with i xor a key picked by
            // index mod 7 and then stored. The character after the chunk gives the next chunk
            // length. When the first part runs out, decoding restarts on the second part with
            // chunk length 27 and i set to 80.
            outer@ while (true) {
                var i = 104
                strPos++
                var sub = encoded.substring(strPos, strPos + chunkLength)

                var secondPart = false
                while (true) {
                    val buf = toChars(sub)

                    for (index in buf.indices) {
                        val k = when(index % 7) {
                            0 -> 78
                            1 -> 58
                            2 -> 112
                            3 -> 43
                            4 -> 42
                            5 -> 3
                            else -> 8
                        }

                        buf[index] = (buf[index].toInt() xor (i xor k)).toChar()
                    }

                    table[offset++] = String(buf).intern()

                    strPos += chunkLength
                    if (strPos < encodedLength) {
                        chunkLength = encoded[strPos].code
                        if (!secondPart) {
                            continue@outer
                        }
                    } else if (secondPart) {
                        break@outer
                    } else {
                        encoded = ""
                        encodedLength = encoded.length
                        chunkLength = 27
                        strPos = -1
                    }

                    i = 80

                    strPos++
                    sub = encoded.substring(strPos, strPos + chunkLength)
                    secondPart = true
                }
            }
            strings = table
        }

        @JvmStatic
        @get:JvmName("getComparator")
        val COMPARATOR = ItemKeyComparator as Comparator<InstalledTool>

        @JvmStatic
        fun setDebug(value: Boolean) {
            debug = value
        }

        @JvmStatic
        fun isDebug() = debug

        @JvmStatic
        fun isRelease() = !debug

        /**
         * A one-character string gets an extra XOR with 8 before the main pass.
         */
        private inline fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 8).toChar()
            }

            return chars
        }
    }



}
