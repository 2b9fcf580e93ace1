/*
 * Decides whether the feed holds a release newer than the running build and packages that decision
 * for the caller. checkForUpdate loads the feed and the update settings, then findNewerRelease
 * picks the highest supported release allowed by the configured API level. The result is wrapped
 * with its feed requirements and an ordered list of API headers from buildItemList. Log text comes
 * from a string table that the companion object decodes once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PluginDescriptor
import com.jetbrains.toolbox.model.ToolboxSettings
import com.jetbrains.toolbox.model.UpdateConfig2
import com.jetbrains.toolbox.model.Version

import org.tinylog.kotlin.Logger

class UpdateChecker(
    private val settings: ActionHandler,
    private val productProvider: ProductProvider,
    private val parser: FeedRequirements,
    private val currentVersion: String
) {

    /**
     * The install-automatically flag is returned even when nothing is found, and then the build,
     * the what's-new text and the requirements are null or empty. The fourth argument to
     * SourceVariant13 is always false.
     */
    fun checkForUpdate(): ActionResult {
        val feed = this.settings.loadFeed()
        val config = this.productProvider.currentSettings().updates

        val update = this.findNewerRelease(currentVersion, feed, config)
        val value = config.installAutomatically
        val found = update != null

        return ActionResult(
            value, update,
            SourceVariant13(
                found,
                update?.build,
                update?.whatsNew,
                false,
                update?.let { parser.resolveFeedRequirements(it) } ?: emptyList(),
                buildItemList(this.productProvider.currentSettings(), feed)
            )
        )
    }

    private fun findNewerRelease(currentVersion: String, feed: List<PluginDescriptor>, update: UpdateConfig2): PluginDescriptor? {
        // A candidate needs a supported type and an API level no higher than the configured
        // experimental level, so with level 3 configured, an item at level 4 is dropped.
        val matching = feed.filter { item ->
            UpdateManager.isSupportedType(item.type) && item.api.level <= update.experiments.api.level
        }

        if (matching.isEmpty()) {
            Logger.info(pairs[8])
            return null
        } else {
            // Sorting with the descriptor's version comparator and taking the last item gives the
            // highest release. The list is non-empty here, so last() cannot throw.
            val latest = matching.sortedWith(PluginDescriptor.versionComparator())
                .last()

            // A release equal to or older than the running build returns null, so only a strictly
            // newer build counts as an update.
            return if (Version(latest.build).compareTo(Version(currentVersion)) <= 0) {
                Logger.info(pairs[5] + latest.build + pairs[2])
                null
            } else {
                Logger.info(pairs[0] + latest.build)
                latest
            }
        }
    }

    private fun buildItemList(toolboxSettings: ToolboxSettings, feed: List<PluginDescriptor>): HeaderList {
        val option = toolboxSettings.updates.experiments.api
        // associate keeps the last item for a repeated apiLevel, so each level yields one header.
        val map = feed
            .filter { UpdateManager.isSupportedType(it.type) }
            .associate { it.apiLevel to it.api }

        // The configured API header is added only when the feed does not already list its level
        val predicate = option.level != 0 && option.name.isNotEmpty() && !map.containsKey(option.level)
        // toSortedMap orders headers by ascending level. For example, feed levels 2 and 5 plus a
        // configured level 3 give the headers for 2, 3 and 5.
        val headers = (if (predicate) map + (option.level to option) else map)
            .toSortedMap()
            .values
            .toList()
        return HeaderList(headers)
    }

    companion object {
        private val pairs: Array<out String>

        /**
         * The lambda XORs each char with the seed XORed with a mask picked by the index mod 7. A
         * one-char entry is XORed once more with a fixed value first, and results are interned.
         */
        init {
            // Decodes the string table, stored in two parts with different seeds
            val decode = { seed: Int, s: String ->
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x4c).toChar()
                }
                (String(chars.also { array: CharArray ->
                    for (index in array.indices) {
                        val mask = when (index % 7) {
                            0 -> 34
                            1 -> 53
                            2 -> 46
                            3 -> 57
                            4 -> 116
                            5 -> 40
                            else -> 76
                        }
                        array[index] = (array[index].code xor (seed xor mask)).toChar()
                    }
                })).intern()
            }
            val decoded = arrayOfNulls<String>(9)
            var arrayIndex = 0
            var encoded = ""
            var encodedLength = encoded.length
            var length = 25
            var seed = 66
            var secondPart = false
            var start = -1

            // The table is read in two passes with different start lengths and seeds. When the
            // first encoded text runs out, the state resets for the second text, and the loop ends
            // after that one runs out.
            while (true) {
                start++
                decoded[arrayIndex++] = decode(seed, encoded.substring(start, start + length))
                start += length
                if (start < encodedLength) {
                    length = encoded[start].code
                } else if (!secondPart) {
                    encoded = ""
                    encodedLength = encoded.length
                    length = 12
                    seed = 53
                    secondPart = true
                    start = -1
                } else break
            }
            @Suppress("UNCHECKED_CAST")
            val table = decoded as Array<String>
            pairs = table
        }
    }
}
