/*
 * Picks the newest toolbox build that the update settings allow and reports it along with the
 * auto-update setting. checkForUpdate reads the local sources from updateSource and the update
 * settings from the context's source, and has selectUpdate choose a build. It then builds a result
 * document through UpdateStateWriter, which gets this checker, the chosen build and every source.
 * The companion's static accessors let such writers reach the private context, settings and
 * buildResult, and it holds the string table used for log messages.
 */
package com.jetbrains.toolbox

import com.external.data.model.json.ConfigDocument
import java.util.ArrayList
import org.tinylog.kotlin.Logger

internal class UpdateChecker(
    private val updateSource: ItemSource2,
    private val context: Provider,
    private val settings: EnvironmentConfig,
    private val currentVersion: String
) {
    /**
     * The returned holder carries the auto-update flag, the chosen build (null when none
     * qualifies) and the built document.
     */
    fun checkForUpdate(): StateHolder2 {
        val sources = updateSource.localSources
        val store = context.source
        val settingsProvider = store.updateSettings
        val productInfo = selectUpdate(currentVersion, sources, settingsProvider)
        val result = buildObject(UpdateStateWriter(this, productInfo, sources))
        return StateHolder2(settingsProvider.autoUpdate, productInfo, result)
    }

    private fun selectUpdate(current: String, candidates: List<ProductInfo2>, impl: UpdateSettings): ProductInfo2? {
        val list = ArrayList<ProductInfo2>()

        for (item in candidates) {
            val isToolbox = ToolManager.obj.matches(item.name)
            // A candidate is kept only if its name matches and its level does not exceed the
            // quality level: with quality level 2, level 1 or 2 passes and level 3 is dropped.
            if (isToolbox && item.versionInfo.level <= impl.qualityLevel) {
                list.add(item)
            }
        }

        if (list.isEmpty()) {
            Logger.info(stringTable[5])
            return null
        }

        // After sorting with the version comparator, the last element is taken as the candidate.
        list.sortWith(ProductInfo2.versionComparator())
        val latest = list.last()
        // A latest build equal to the current version compares to 0, so no update is reported, the
        // same as for an older build.
        if (Version3(latest.buildNumber).compareTo(Version3(current)) <= 0) {
            Logger.info(stringTable[2] + latest.buildNumber + stringTable[7])
            return null
        }

        Logger.info(stringTable[4] + latest.buildNumber)
        return latest
    }

    /**
     * Reached only through buildResultOf in the companion.
     */
    private fun buildResult(store: SettingsStore, updates: List<ProductInfo2>): ConfigDocument {
        return buildObject(SettingsSender(store, updates))
    }

    companion object {
        @JvmStatic private val stringTable: Array<String> = buildStringTable()

        @JvmStatic fun contextOf(`$this`: UpdateChecker): Provider {
            return `$this`.context
        }

        @JvmStatic fun settingsOf(`$this`: UpdateChecker): EnvironmentConfig {
            return `$this`.settings
        }

        @JvmStatic fun buildResultOf(`$this`: UpdateChecker, store: SettingsStore, updates: List<ProductInfo2>): ConfigDocument {
            return `$this`.buildResult(store, updates)
        }

        // Decodes the encrypted string table; each chunk after the first is prefixed by its length.
        private fun buildStringTable(): Array<String> {
            val table = arrayOfNulls<String>(8)
            var index = 0
            // The index carries on across both triples, so the second triple's entries follow the
            // first's in the 8-slot table.
            for ((data, key, firstLength) in arrayOf(Triple("", 93, 8), Triple("", 120, 7))) {
                var length = firstLength
                var pos = 0
                while (true) {
                    table[index++] = decode(key, mask(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) break
                    length = data[pos++].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character chunks get this extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x24).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mix = when (i % 7) {
                    0 -> 21
                    1 -> 72
                    2 -> 19
                    3 -> 47
                    4 -> 96
                    5 -> 107
                    else -> 36
                }
                // The mix value repeats every 7 characters: position 9 uses 9 % 7 = 2.
                chars[i] = (chars[i].code xor (key xor mix)).toChar()
            }
            // Interning makes equal table entries share one String instance.
            return String(chars).intern()
        }
    }
}
