/*
 * Adds a per-target metadata file to the handler base. Subclasses supply buildPath, and the base
 * stores the built path in a small file inside the target directory. cacheAndReturn writes that
 * file, and readCachedOrLoad reads it and then deletes it. The write must therefore happen before
 * the read for the cached value to be used; otherwise the path is rebuilt. onCleanup removes the
 * same file and a resolved directory, and the file name comes from a companion string table built
 * at class load.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * The DataStore is used only by findInstalledVersion.
 */
abstract class BaseItemHandler(private val context: DataStore) : AbstractItemHandler() {
    /**
     * Redeclaring these as abstract forces every concrete subclass to implement them instead of
     * inheriting the empty defaults. onCancel is not redeclared, so it stays optional.
     */
    abstract override fun onPrepare(
        prepared: ChannelInfo2,
    )

    abstract override fun onTransfer(
        prepared: ChannelInfo2,
        target: ChannelInfo2,
    )

    abstract override fun onRemove(
        target: ChannelInfo2,
    )

    abstract override fun onUpdate(
        target: ChannelInfo2,
    )

    abstract override fun onFinish(
        target: ChannelInfo2,
    )

    protected fun cacheAndReturn(
        target: ChannelInfo2,
    ): String {
        // The version comes from getVersion, so overriding getVersion also changes the path that
        // gets cached.
        val path = buildPath(target, getVersion(target))
        val meta = getMetaFile(File(target.path))
        // writeText replaces any earlier contents, so only the latest path is kept.
        meta.writeText(path)
        return path
    }

    // Uses the cached path when the meta file is small enough, then removes the meta file.
    protected fun readCachedOrLoad(target: ChannelInfo2): String {
        val meta = getMetaFile(File(target.path))
        // A missing file, or one of 1024 bytes or more, falls back to rebuilding the path.
        val path =
            if (meta.exists() && meta.length() < 1024) meta.readText()
            else buildPath(target, getVersion(target))
        // The file is deleted on both branches, so a cached path is read back at most once per
        // write.
        meta.delete()
        return path
    }

    protected open fun getVersion(target: ChannelInfo2): String {
        return target.data.fullName
    }

    protected fun findInstalledVersion(target: ChannelInfo2): String {
        val loaded = context.loadByKey(target)
        val node = loaded.findByPath()
        // Returns an empty string when no node is found, and callers test for that.
        return node?.t() ?: ""
    }

    /**
     * File.delete returns false instead of throwing when the meta file does not exist.
     */
    override fun onCleanup(target: File) {
        val meta = getMetaFile(target)
        meta.delete()

        val dir = ChannelInfo2.pathResolver.resolve(target)
        if (dir.exists()) {
            // java.io.File.delete removes a directory only when it is empty, so a populated
            // directory stays.
            dir.delete()
        }
    }

    protected abstract fun buildPath(target: ChannelInfo2, version: String): String

    private fun getMetaFile(dir: File): File {
        // The meta file name is entry 1 of the table.
        return File(dir, baseStrings[1])
    }

    open fun reset() {}

    companion object {
        private val baseStrings: Array<String> = decodeBaseStrings()

        /**
         * Uses the same chunk-walking scheme as AbstractItemHandler. The first block starts with
         * length 15 and key 28, the second with length 4 and key 20, and together they fill six
         * slots.
         */
        private fun decodeBaseStrings(): Array<String> {
            val arrayOfString: Array<String?> = arrayOfNulls<String>(6)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 15
            var index = -1
            var key = 28
            var lastPart = false
            while (true) {
                index++
                val chunk = encoded.substring(index, index + chunkLength)
                arrayOfString[count++] = decodeBase(key, toBaseXorChars(chunk))
                index += chunkLength
                if (index < length) {
                    chunkLength = encoded[index].code
                    continue
                }
                if (lastPart) break
                // Second encoded block, decoded with its own key
                encoded = ""
                length = encoded.length
                chunkLength = 4
                index = -1
                key = 20
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return arrayOfString as Array<String>
        }

        // A single-character chunk is additionally masked before decoding.
        private fun toBaseXorChars(str: String): CharArray {
            val arrayOfChar = str.toCharArray()
            if (arrayOfChar.size < 2) {
                // Only one-character chunks are XORed with 90 first.
                arrayOfChar[0] = (arrayOfChar[0].code xor 90).toChar()
            }
            return arrayOfChar
        }

        private fun decodeBase(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val char = chars[i]
                // With key 28, position 0 uses the mask 28 xor 35 = 63.
                val b0: Int = when (i % 7) {
                    0 -> 35
                    1 -> 96
                    2 -> 36
                    3 -> 83
                    4 -> 87
                    5 -> 94
                    else -> 90
                }
                chars[i] = (char.code xor (key xor b0)).toChar()
            }
            return String(chars).intern()
        }
    }
}
