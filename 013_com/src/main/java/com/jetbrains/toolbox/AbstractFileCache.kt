/*
 * Keeps per-tool generated text in a cache file inside each tool's directory, for listener
 * subclasses that must supply the event hooks and the text generator `transform`. `cacheContent`
 * writes freshly generated text to that file. `readCachedContent` later consumes it once and
 * deletes it, falling back to regenerating through the same `transform` and key. `cleanUp` removes
 * the cache file and a second file that `InstalledTool.EMPTY` resolves in the same directory. The
 * cache file name and a state lookup path come from a string table, built once per class load.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * Redeclaring the five inherited hooks abstract forces every subclass to implement them;
 * `repository` is read only by `readStoredValue`.
 */
abstract class AbstractFileCache(private val repository: AbstractStateStore<InstalledTool>) : AbstractItemListener() {
    override abstract fun onAdded(tool: InstalledTool)
    override abstract fun onUpdated(tool: InstalledTool, updated: InstalledTool)
    override abstract fun onRemoved(tool: InstalledTool)
    override abstract fun onEnabled(tool: InstalledTool)
    override abstract fun onStarted(tool: InstalledTool)

    open fun initialize() {}

    /**
     * Returns the same text it writes, so callers need not read the file back; `writeText`
     * overwrites any old file but does not create the tool directory.
     */
    protected fun cacheContent(tool: InstalledTool): String {
        val generated = transform(tool, cacheKey(tool))
        val cacheFile = resolveCacheFile(File(tool.path))

        cacheFile.writeText(generated)
        return generated
    }

    protected fun readCachedContent(tool: InstalledTool): String {
        val cacheFile = resolveCacheFile(File(tool.path))

        // A small cache file is used once; otherwise the content is generated again.
        val cached =
            if (cacheFile.exists() && cacheFile.length() < 1024) cacheFile.readText() else transform(tool, cacheKey(tool))

        // Deletion runs on both branches, so the next read regenerates unless `cacheContent` has
        // written the file again in between.
        cacheFile.delete()
        return cached
    }

    /**
     * Open so a subclass can feed `transform` a different key; both generation paths go through
     * this method.
     */
    protected open fun cacheKey(tool: InstalledTool): String = tool.info.cacheKey

    protected abstract fun transform(tool: InstalledTool, key: String): String

    /**
     * Yields an empty string both when the path is missing from the loaded state and when its text
     * value is null.
     */
    protected fun readStoredValue(tool: InstalledTool): String =
        repository.loadState(tool).getPath(strings6[2])?.textValue() ?: ""

    /**
     * Takes the tool directory rather than a tool, so it can run without an `InstalledTool` for
     * that directory.
     */
    override fun cleanUp(file: File) {
        val cacheFile = resolveCacheFile(file)
        cacheFile.delete()

        val envFile = InstalledTool.EMPTY.resolveFile(file)
        if (envFile.exists()) envFile.delete()
    }

    /**
     * The name is the fixed table entry 0, so a directory holds one cache file shared by every
     * call for that tool.
     */
    private fun resolveCacheFile(file: File): File = File(file, strings6[0])

    companion object {
        private val strings6: Array<String> = decodeStrings()

        // Decodes the encoded string table: two blocks of length-prefixed entries.
        private fun decodeStrings(): Array<String> {
            // Each pass stores one entry, so the two blocks together may hold at most six entries.
            val decoded = arrayOfNulls<String>(6)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 8
            var key = 60
            var index = -1
            var lastBlock = false
            while (true) {
                // Incrementing first skips the length character that precedes every chunk after
                // the first.
                index++
                decoded[count++] = decode(key, prepare(data.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = data[index].code
                    continue
                }
                if (lastBlock) break
                data = ""
                length = data.length
                chunk = 4
                key = 3
                index = -1
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        // Only single-character entries get the extra XOR; longer ones pass through unchanged.
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            return chars
        }

        // XORs each character with the key combined with a mask picked by position modulo 7, so
        // the mask pattern repeats every seven characters.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 32
                    1 -> 121
                    2 -> 123
                    3 -> 62
                    4 -> 37
                    5 -> 53
                    else -> 102
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
