/*
 * Decides whether a build newer than the running version is available and reports it together with
 * an object built from the same product list. checkForUpdate reads the products and the settings,
 * asks selectLatestBuild for a candidate, then wraps the candidate, the auto-update flag and the
 * built object in one UpdateCheckResult. Log messages come from a string table decoded once in the
 * companion object.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7

class UpdateChecker(
    private val products: Repository,
    private val settingsStore: StateProvider,
    private val client: ConfigReport,
    private val currentVersion: String,
) {

    fun checkForUpdate(): UpdateCheckResult {
        val sources = products.getPlugins()
        val settings = settingsStore.getState().getSettings()

        val latestBuild = selectLatestBuild(currentVersion, sources, settings)
        val autoUpdateJson = JsonHelper.buildObject { autoUpdateBlock(latestBuild, sources) }

        return UpdateCheckResult(
            build = settings.isAutoUpdate,
            download = latestBuild,
            autoUpdate = autoUpdateJson
        )
    }

    private fun selectLatestBuild(
        current: String,
        products: List<ProductEntry>,
        s: UpdateSettings
    ): ProductEntry? {

        // Keeps products whose names pass LicenseData.test and whose quality level is at most the
        // setting; with qualityLevel 2, levels 0 to 2 stay and level 3 is dropped.
        val byQuality = products
            .filter { LicenseData.test(it.getName()) }
            .filter { it.getVersionInfo().getQualityLevel() <= s.qualityLevel }

        if (byQuality.isEmpty()) {
            W7.i.b(strings[1])
            return null
        }

        // The list is non-empty here, and after sorting with versionComparator the last entry is
        // taken as the newest.
        val e = byQuality.sortedWith(ProductEntry.comparators.versionComparator()).last()

        // Only a strictly newer title wins: if it compares equal to currentVersion, compareTo
        // gives 0 and null is returned after logging.
        val isNewer = (Version(e.getTitle()) compareTo Version(current)) > 0
        if (!isNewer) {
            W7.i.b(strings[2] + e.getTitle() + strings[4])
            return null
        }

        W7.i.b(strings[3] + e.getTitle())
        return e
    }

    /**
     * Builds the same kind of object as checkForUpdate, but from a ConfigStore instead of the
     * selected build.
     */
    private fun startDownload(configStore: ConfigStore, products: List<ProductEntry>): fR =
        JsonHelper.buildObject { autoUpdateBlock(configStore, products) }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the obfuscated string table; it is stored in two blocks with different keys
        private fun decodeStrings(): Array<String> {
            val strings = Array(8) { "" }
            var count = 0
            var encString = ""
            var length = encString.length
            var chunkLength = 14
            var position = -1
            var key = 49
            var lastBlock = false
            while (true) {
                position += 1
                val chars = encString.substring(position, position + chunkLength).toCharArray().apply {
                    if (this.size < 2) {
                        this[0] = (this[0].code xor 0x1d).toChar()
                    }
                }
                strings[count++] = decodeKeyNoGetter(key, chars)
                position += chunkLength
                // A following char gives the next chunk length; once the first block ends,
                // decoding restarts on a second literal with chunk length 8 and key 59, and
                // returns after that block.
                if (position < length) {
                    chunkLength = encString[position].code
                } else if (lastBlock) {
                    return strings
                } else {
                    encString = ""
                    length = encString.length
                    chunkLength = 8
                    position = -1
                    key = 59
                    lastBlock = true
                }
            }
        }

        private fun decodeKeyNoGetter(key: Int, _char: CharArray): String {
            // Xor string
            var index = 0
            while (index < _char.size) {
                val mask = when (index % 7) {
                    0 -> 72
                    1 -> 115
                    2 -> 35
                    3 -> 50
                    4 -> 86
                    5 -> 96
                    else -> 29
                }
                _char[index] = (_char[index].code xor (key xor mask)).toChar()
                index = index + 1
            }
            return String(_char).intern()
        }
    }
}
