/*
 * Filters and matches dependency data held as Jackson nodes, and formats durations and numbers,
 * all driven by a string table built once when the object is first used. parseEntries parses raw
 * bytes into a tree, keeps each entry whose plugin list passes needsUpdate, and wraps its nested
 * object in a WrappedSource keyed by name. dependsOn then decides whether a configuration string
 * is covered by a WrappedSource's dependency list, through exact, listed, pattern or nested-array
 * matches. Every method reads the shared strings array by fixed index, so the table's order must
 * stay in step with those indices.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ArrayNode
import java.time.Duration

object DependencyUtils {
    private val strings: Array<String> = decodeStrings()

    /**
     * Returns true at the first plugin whose lower bound (strings[43]) is at most the fixed
     * version from strings[16], and that either lacks the strings[27] key or has a strings[2]
     * version at least that fixed version. For example, with a fixed version of 2.0, a plugin
     * bounded at 1.5 that carries 2.1 qualifies. An empty array returns false.
     */
    fun needsUpdate(plugins: ArrayNode): Boolean {
        val isLatest = Checks.getState()
        val currentVersion = VersionNumber(strings[16])

        for (raw in plugins) {
            val node = ItemUtils.asObject(raw)
            if (currentVersion >= VersionNumber(ItemUtils.getString(node[strings[43]])) || isLatest == null) {
                val pluginObj = ItemUtils.asObject(raw)
                if (!pluginObj.has(strings[27])
                    || VersionNumber(ItemUtils.getString(pluginObj[strings[2]])) >= currentVersion
                    || isLatest == null) {
                    return true
                }
            }
            if (isLatest == null) break
        }

        return false
    }

    /**
     * Entries that fail needsUpdate are dropped, and a later entry with the same name replaces an
     * earlier one in the map. The map is empty when no entry qualifies.
     */
    fun parseEntries(data: ByteArray): Map<String, WrappedSource> {
        val isLatest = Checks.getState()
        val source = FileCopier.parseTree(data, strings[38])
        val sourcesMap = mutableMapOf<String, WrappedSource>()

        for (raw in ItemUtils.asArray(source[strings[15]])) {
            val node = ItemUtils.asObject(raw)
            if (needsUpdate(ItemUtils.asArray(node[strings[6]])) || isLatest == null) {
                sourcesMap[ItemUtils.getString(node[strings[1]])] = WrappedSource(ItemUtils.asObject(node[strings[13]]))
            }
            if (isLatest == null) break
        }

        return sourcesMap
    }

    /**
     * Scans the dependency entries in order and returns at the first one that decides the outcome.
     * If no entry covers config, the result is false.
     */
    fun dependsOn(source: WrappedSource, config: String): Boolean {
        val isLatest = Checks.getState()

        // These two config values match whatever the source's dependencies are.
        if (config == strings[21] || config == strings[39]) return true

        val deps = ItemUtils.asArray(source.source[strings[19]])
        // An empty dependency list places no restriction, so any config matches.
        if (ItemUtils.isEmpty(deps)) return true

        for (raw in deps) {
            val dep = ItemUtils.getString(raw)

            if (config == dep) return true

            // These two dependency values end the search outright: the result depends only on
            // config, and later dependencies are never checked.
            if (dep == strings[5]) {
                return config == strings[26] || config == strings[32]
            }

            if (dep == strings[30]) {
                return config == strings[14] || config == strings[22]
            }

            run rest@{
                if (dep.startsWith(strings[31])) {
                    // Strips the six-character prefix and the final character before splitting on
                    // bars. For example, a 20-character dep keeps indices 6 to 18.
                    val listed = dep.substring(6, dep.length - 1)
                    val entries = listed.split("|").iterator()
                    do {
                        // A fully checked list finishes this dependency entry
                        if (!entries.hasNext()) return@rest
                        if (config == entries.next()) return true
                    } while (isLatest != null)
                }

                when {
                    // A dep containing strings[24] is rewritten into a regular expression.
                    // containsMatchIn accepts a match anywhere in config, not only across the
                    // whole string.
                    dep.contains(strings[24]) -> {
                        if (Regex(dep.replace(strings[37], strings[9])).containsMatchIn(config)) {
                            return true
                        }
                    }
                    else -> {
                        // The dep names an array inside one of two nested objects. A strings[20]
                        // prefix gives the key by dropping five characters, and a strings[4]
                        // prefix by cutting six from the front and one from the end. Any other dep
                        // yields an empty array and so matches nothing here.
                        val childSources = when {
                            dep.startsWith(strings[20]) -> {
                                val nested = ItemUtils.asObject(source.source[strings[35]])
                                ItemUtils.asArray(nested[dep.drop(5)])
                            }
                            dep.startsWith(strings[4]) -> {
                                val nested = ItemUtils.asObject(source.source[strings[10]])
                                val key = dep.substring(6, dep.length - 1)
                                ItemUtils.asArray(nested[key])
                            }
                            else -> ItemUtils.arrayFrom()
                        }

                        for (child in childSources) {
                            if (config == ItemUtils.getString(child)) {
                                return true
                            }

                            val childStr = ItemUtils.getString(child)
                            // A child value containing strings[37] is treated as a pattern after
                            // strings[28] is substituted for it, again matching anywhere within
                            // config.
                            if (childStr.contains(strings[37])
                                && Regex(childStr.replace(strings[37], strings[28]))
                                    .containsMatchIn(config)) {
                                return true
                            }

                            if (isLatest == null) break
                        }
                    }
                }
            }

            if (isLatest == null) break
        }

        return false
    }

    /**
     * Checks run in order and the first true one wins. For example, 5 minutes gives strings[41],
     * 90 minutes (1 hour) gives strings[7], 8 hours (0 days) gives strings[8] and 3 days gives
     * strings[17]. Units are truncated, so a negative duration of several minutes also lands on
     * strings[41].
     */
    fun formatDuration(duration: Duration): String {
        return when {
            duration.toMinutes() == 0L -> strings[40]
            duration.toMinutes() < 10L -> strings[41]
            duration.toHours() < 6L -> strings[7]
            duration.toDays() == 0L -> strings[8]
            duration.toDays() < 7L -> strings[17]
            else -> strings[23]
        }
    }

    /**
     * String.format without a locale uses the default format locale, so separators follow the
     * JVM's settings.
     */
    fun formatDouble(number: Double): String = String.format(strings[3], number)

    // Builds the string table from two encoded literals made of length-prefixed segments.
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(44)
        var count = 0
        // Each literal begins with a segment of the given length, and after each segment one
        // character holds the next segment's length. With 50 as the first length, index goes from
        // -1 to 0, chars 0 to 49 are read, index moves to 50 to read the next length there, and
        // the next segment starts at 51.
        for ((literal, firstLength, key) in listOf(Triple("", 50, 63), Triple("", 17, 91))) {
            var length = firstLength
            var index = -1
            while (true) {
                index++
                decoded[count++] = decode(key, prepare(literal.substring(index, index + length)))
                index += length
                if (index >= literal.length) break
                length = literal[index].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun prepare(segment: String): CharArray {
        val chars = segment.toCharArray()
        // Single-character segments get an extra XOR before decoding.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x48).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        // Each char is XORed with the literal's key combined with a salt that repeats every seven
        // positions. Interning lets equal results share one instance.
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 115
                1 -> 122
                2 -> 39
                3 -> 102
                4 -> 123
                5 -> 88
                else -> 72
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
