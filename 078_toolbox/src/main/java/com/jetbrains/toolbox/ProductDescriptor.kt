/*
 * Wraps an Item and reads its properties from the item's settings node through JsonDsl lookups,
 * with keys taken from a string table. From those fields it builds a ChannelInstallation, choosing
 * the directory according to the detection flag. `map` and `withFlag` never change the wrapped
 * item; they build a new descriptor from a transformed settings node. Equality and hashing are
 * delegated to the handle. The companion object sets up the string table, a shared SessionFactory
 * used for file resolution, and an ordering comparator.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

class ProductDescriptor(handle: Item) {
    val handle: Item

    init {
        this.handle = handle
    }

    val name: String
        get() = handle.title

    val version: String
        get() = handle.version

    /**
     * A missing key yields "" through the supplied default.
     */
    val path: String
        get() = JsonDsl.getString(handle.getSettingsNode().a(strings[4]), "")

    val directory: File
        get() = File(JsonDsl.getString(handle.getSettingsNode().a(strings[1]), ""))

    /**
     * A null argument falls back to this descriptor's own path. The shared parser does the actual
     * resolution.
     */
    fun resolveFile(path: String? = null): File {
        return parser.resolveFile(File(path ?: this.path))
    }

    val label: String?
        get() {
            // An empty value is mapped to null, so an absent label and an empty label look the
            // same to callers.
            val label = JsonDsl.getString(handle.getSettingsNode().a(strings[7]), "")
            return if (label.isEmpty()) null else label
        }

    val enabled: Boolean?
        get() {
            // This property has three states: null when the node is absent, otherwise the node's
            // boolean value.
            val node = handle.getSettingsNode().a(strings[12])
            return if (node != null) JsonDsl.getBoolean(node) else null
        }

    val location: ChannelInstallation
        get() {
            // A detected installation uses the path itself as its directory. Any other
            // installation uses the path's parent. For example, the path /opt/x/app gives /opt/x.
            if (isDetected) {
                val path = this.path
                val dir = File(path)
                val name = name
                val channelId = JsonDsl.getString(handle.getSettingsNode().a(strings[15]))
                return ChannelInstallation(true, dir, name, channelId)
            } else {
                val path = File(this.path)
                val dir = path.parentFile
                return ChannelInstallation(false, dir, name, channelId)
            }
        }

    val channelId: String
        get() = JsonDsl.getString(handle.getSettingsNode().a(strings[15]))

    val isDetected: Boolean
        get() = JsonDsl.getBoolean(handle.getSettingsNode().a(strings[2]), false)

    /**
     * Validity is decided entirely by Installer.fileOps, which receives this descriptor.
     */
    val isValid: Boolean
        get() = Installer.fileOps.isValid(this)

    val isNotDetected: Boolean
        get() = !isDetected

    /**
     * A descriptor is complete only when the channel id and the path are both non-empty and the
     * handle reports itself valid.
     */
    val isComplete: Boolean
        get() = channelId != "" && path != "" && handle.valid

    fun describe(): String{
        // The serialized handle is followed by a closing brace.
        return strings[6] + channelId + strings[3] + handle.serialize + "}"
    }

    /**
     * `detached` is passed straight through to getSettingsNode and defaults to false.
     */
    fun getRequest(detached: Boolean = false): fR {
        return handle.getSettingsNode(detached)
    }

    fun matchesRequest(request: fR): Boolean {
        // This compares this descriptor's path with a string read from the given request node.
        return this.path == JsonDsl.getString(request.a(strings[10]))
    }

    fun matchesPath(other: ProductDescriptor): Boolean {
        return this.path == other.path
    }

    /**
     * If the transformer returns null, the result is null. Otherwise the new node is wrapped in a
     * fresh Item, and this descriptor is left untouched.
     */
    fun map(transformer: (fR) -> fR?): ProductDescriptor? {
        val request = getRequest()
        val mapped = transformer(request)
        if (mapped != null) {
            return ProductDescriptor(Item(mapped))
        }
        return null
    }

    fun withFlag(flag: Boolean): ProductDescriptor {
        // The `!!` means a null result from BooleanFlagWriter throws NullPointerException here
        // instead of being returned.
        return map(BooleanFlagWriter(flag))!!
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProductDescriptor) return false
        // Two descriptors are equal exactly when their handles are equal, and `hashCode` below
        // matches this.
        return handle == other.handle
    }

    override fun hashCode(): Int {
        return handle.hashCode()
    }

    override fun toString(): String {
        return strings[5] + name + ' ' + version + ' ' + path
    }

    companion object {
        private val strings: Array<String>
        @JvmStatic
        val ordering: Comparator<ProductDescriptor>
        @JvmField
        val parser: SessionFactory

        // Builds the string table from two length-prefixed encoded segments.
        init {
            // The table has sixteen slots, filled in order across both segments.
            val stringTable = Array(16) { "" }
            var offset = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 20
            var key = 22
            var index = -1
            var lastSegment = false
            while (true) {
                index++
                stringTable[offset++] = decode(key, decodeChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = encoded[index].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                encoded = ""
                length = encoded.length
                chunkLength = 5
                key = 18
                index = -1
                lastSegment = true
            }
            strings = stringTable
            // The parser is built once with a null argument and is shared by every instance's
            // `resolveFile`.
            parser = SessionFactory(null)
            // VersionComparator.INSTANCE is cast without a check to a comparator over descriptors.
            ordering = VersionComparator.INSTANCE as Comparator<ProductDescriptor>
        }

        private fun decodeChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 26).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The same seven-position mask cycle as in the other files is used here, with its
                // own values and a different single-character XOR value.
                val keyMask = when (i % 7) {
                    0 -> 121
                    1 -> 100
                    2 -> 35
                    3 -> 36
                    4 -> 2
                    5 -> 100
                    else -> 26
                }
                chars[i] = (chars[i].code xor (key xor keyMask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
