package com.jetbrains.toolbox

import java.io.File

/**
 * FileActionHandler can be used as a base for handlers that keep a cached value in a file.
 */
abstract class FileActionHandler(private val context: AbstractLocalStore) : ActionHandlerBase() {

    abstract override fun onStart(app: InstalledApp)

    abstract override fun onUpdate(app: InstalledApp, prevApp: InstalledApp)

    abstract override fun onStop(app: InstalledApp)

    abstract override fun onUninstall(app: InstalledApp)

    abstract override fun onRepair(app: InstalledApp)

    /**
     * Builds the value and writes it to the cache file.
     */
    protected fun writeContent(app: InstalledApp): String {
        val value = buildPath(app, getLabel(app))
        resolveCacheFile(File(app.installPath)).writeText(value)

        return value
    }

    /**
     * Loads content from the cache file if it exists and is small, else builds it; the cache file is deleted.
     */
    protected fun loadContent(app: InstalledApp): String {
        val cacheFile = resolveCacheFile(File(app.installPath))

        val result = if (cacheFile.exists() && cacheFile.length() < 1024) {
            cacheFile.readText()
        } else {
            buildPath(app, getLabel(app))
        }
        cacheFile.delete()

        return result
    }

    /**
     * Resolves the key passed to buildPath.
     */
    protected open fun getLabel(app: InstalledApp): String {
        return app.settings.prefix
    }

    /**
     * Finds metadata for the specified [app].
     */
    protected fun findMetadata(app: InstalledApp): String {
        val metadata = getByPath(context.read(app))

        return metadata?.t() ?: ""
    }


    override fun onCleanup(config: File) {
        val cacheFile = resolveCacheFile(config)

        cacheFile.delete()

        val legacyFile = InstalledApp.resolveFile(config)

        if (legacyFile.exists()) {
            legacyFile.delete()
        }
    }

    private fun resolveCacheFile(configFile: File): File {
        return File(configFile, strings[4])
    }

    /**
     * Builds path based on provided parameters.
     */
    protected abstract fun buildPath(app: InstalledApp, key: String): String

    /**
     * Used to reset any internal state.
     */
    open fun reset() {

    }

    companion object {
        private val strings = Array(6) { "" }

        init {
            // Fills the string table from its encoded, length-prefixed segments.
            var count = 0
            for ((data, firstLength, key) in listOf(Triple("", 4, 127), Triple("", 8, 111))) {
                var start = 0
                var length = firstLength
                while (true) {
                    strings[count++] = decode(key, data.substring(start, start + length))
                    start += length
                    if (start >= data.length) break
                    length = data[start].code
                    start++
                }
            }
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6f).toChar()
            }
            val masks = intArrayOf(127, 120, 52, 75, 117, 65, 111)
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
