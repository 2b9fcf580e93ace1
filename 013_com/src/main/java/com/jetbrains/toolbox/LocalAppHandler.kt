/*
 * Keeps a per-tool set of install files and config entries under a fixed install directory.
 * Install, update and move all rebuild the entries through one routine, and uninstall removes the
 * file at the tool's resolved path. Every instance shares a single companion ConfigFileWriter.
 * That writer reads changed config content, merges a key/value map under a per-tool key and
 * publishes after a successful delete. All file names and keys come from an encoded companion
 * table that is decoded once, on first use. Tools whose signature is empty are skipped by both
 * writing and uninstalling.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.Za.ZVk

class LocalAppHandler(private val installDir: String, store: AbstractStateStore) : AbstractFileCache(store) {

    /**
     * Creates the install directory if it is missing. mkdir creates only the last path element,
     * and a throwable is passed to ZVk.Zb instead of failing construction.
     */
    init {
        val directory = File(installDir)
        if (!directory.exists()) {
            try {
                directory.mkdir()
            } catch (ex: Throwable) {
                ZVk.Zb(ex)
            }
        }
    }

    override fun getName(): String {
        return strings10[15]
    }

    /**
     * Updating rewrites the whole set of entries instead of patching them.
     */
    override fun update(file: InstalledTool) {
        writeInstallFiles(file)
    }

    /**
     * Only the update descriptor is written. The second tool argument is not used.
     */
    override fun installTo(update: InstalledTool, file: InstalledTool) {
        writeInstallFiles(update)
    }

    override fun verify(file: InstalledTool) {

    }

    /**
     * Does nothing for an unsigned tool or a file that is already gone. A failed delete is raised
     * through ThrowUtils with the path in the message, and publishConfig runs only after a
     * successful delete.
     */
    override fun uninstall(file: InstalledTool) {
        val signature = file.info.signature.value
        if (signature.isEmpty()) {
            return
        }
        val path = installPath(file)
        if (!File(path).exists()) {
            return
        }
        if (File(path).delete()) {
            reporter.publishConfig()
        } else {
            ThrowUtils.throwWrapped(strings10[23] + path + '.')
        }
    }

    override fun install(status: InstalledTool) {
        writeInstallFiles(status)
    }

    override fun resolvePath(installation: InstalledTool, state: String): String {

        // Maps the channel to a path suffix: one table entry gives no suffix, a channel with a
        // certain prefix loses its first two characters, and any other channel is used unchanged.
        // For example, a matching "ab123" becomes "123".
        val channel = installation.updateChannel
        val string = when {
            channel == strings10[4] -> ""
            channel.startsWith(strings10[14]) -> channel.drop(2)
            else -> channel
        }
        val version = installation.info.specification
        // The specification's update URL takes precedence, and the caller's state string is used
        // only when it is absent.
        var url = version?.updateUrl ?: state
        url += string + strings10[10]
        // The combined name is resolved under installDir and returned as an absolute path.
        return File(installDir, url).absolutePath
    }

    private fun reportEvent(key: String, updateUrl: String) {
        // Scans directories with a checker bound to the tool's key and update URL.
        PathProcessor.Companion.scanDirectories(action = ExistingFileChecker(key, updateUrl))
    }

    /**
     * Shared by install, update and installTo. It clears a stale file, refreshes the config file,
     * computes the display name, runs the directory scan and then merges the entry map under the
     * tool's key.
     */
    private fun writeInstallFiles(status: InstalledTool) {
        val info = status.info
        val signature = info.signature.value
        if (signature.isEmpty()) {
            return
        }

        val defaults = installKey(status)
        val file = File(status.path, strings10[22])
        if (file.exists()) {
            // The delete result is ignored, and writing continues even if the old file remains.
            file.delete()
        }
        val configFile = File(status.location.path, strings10[6])
        // The config file is written only when the reporter returns content. A null result leaves
        // any existing file unchanged.
        reporter.readChangedContent(info, configFile)?.let { configFile.writeBytes(it) }

        val file2 = FileNames.resolveNamed(File(status.path), signature)
        var product = versionName(status)
        // If versionName gives nothing, the title is used. The version is appended after a space
        // unless the channel equals one table entry, so "Tool" with version "2.1" becomes "Tool
        // 2.1".
        if (product.isEmpty()) {
            product = info.title
            if (status.updateChannel != strings10[12]) {
                product += " " + info.versionInfo.value
            }
        }

        // Falls back to a fixed table entry when the specification or its update URL is missing,
        // so the map value is never null.
        val updateUrl = info.specification?.updateUrl ?: strings10[17]
        // The scan runs before the merged entries are written.
        reportEvent(defaults, updateUrl)
        val installDefaults = mapOf(
            strings10[11] to product,
            strings10[16] to configFile.absolutePath,
            strings10[3] to updateUrl,
            strings10[0] to info.subtitle,
            strings10[13] to "\"" + file2.absolutePath + strings10[19],
            strings10[29] to strings10[24],
            strings10[7] to strings10[27],
            strings10[20] to strings10[8],
            strings10[26] to strings10[1]
        )
        // The reporter merges this map into whatever is stored under the tool's key and writes the
        // result.
        reporter.mergeAndWrite(defaults, installDefaults)
    }

    companion object {

        // Decodes the obfuscated string table, chunk by chunk, from two encoded sources.
        private val strings10: Array<String> = run {
            // Thirty slots are filled across both sources, so the chunk counts of the two sources
            // must add up to thirty.
            val result = arrayOfNulls<String>(30)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 7
            var index = -1
            var key = 102
            var lastPart = false
            while (true) {
                index++
                result[count++] = decodeString(key, prepareChars(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    // The char code after each chunk sets the length of the next chunk, and the
                    // pre-increment skips that length character.
                    chunkLength = source[index].code
                    continue
                }
                if (lastPart) {
                    break
                }
                // Switches once to the second source, which starts with a 4-char chunk and uses
                // key 61. The following end of input ends the loop.
                source = ""
                length = source.length
                chunkLength = 4
                index = -1
                key = 61
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        /**
         * Created once for the companion, so every handler instance writes through the same
         * writer.
         */
        val reporter = ConfigFileWriter(null)

        private fun prepareChars(string: String): CharArray {
            val chars = string.toCharArray()
            if (chars.size < 2) {
                // Only single-character chunks receive this extra XOR with a fixed mask.
                chars[0] = (chars[0].code xor 0x47).toChar()
            }
            return chars
        }

        private fun decodeString(i: Int, cArray: CharArray): String {

                var ix = 0

                while (ix < cArray.size) {
                    // XORs each char with the key and with one of seven position masks, chosen by
                    // index modulo 7.
                    cArray[ix] = (cArray[ix].code xor (i xor when (ix % 7) {
                        0 -> 50
                        1 -> 4
                        2 -> 22
                        3 -> 20
                        4 -> 21
                        5 -> 58
                        else -> 71
                    })).toChar()
                    ix++
                }
                // Returns the interned decoded string.
                val intern = String(cArray).intern()
                return intern

        }
    }
}
