/*
 * Parses a manifest into named entries and decides which entries apply to the running application
 * and to a given tool. parseManifest reads the entry list and keeps the entries whose version
 * ranges pass checkVersion, wrapping each entry's payload in a PayloadWrapper. matchesEntry then
 * checks one wrapped entry's rule list against a tool id. All field names and fixed ids come from
 * the strings table, which is decoded once when the companion is first used. Release and debug
 * builds of the installed tool take shortcut paths in all three methods.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zgp

/**
 * Reads the plugin manifest and evaluates the version and product rules of its entries.
 */
class ManifestUtil private constructor() {
    /**
     * Checks that the current version lies within one of the given version ranges:
     * not below the lower bound and, where an upper bound is present, not above it.
     */
    fun checkVersion(versionRanges: Zgp): Boolean {
        val currentAppVersion = Version(strings[0])
        val isReleaseApp = InstalledTool.isRelease()
        for (versions in versionRanges) {
            val pluginVersion = Version(getStringOrDefault(asObjectOrEmpty(versions).Zc(strings[1])))
            val result = currentAppVersion.compareTo(pluginVersion)
            // For a release app only the first range is looked at, and the answer is whether the
            // comparison value has its lowest bit set.
            if (isReleaseApp) return (result and 1) != 0
            // The current version is below this range's lower bound, so the next range is tried.
            if (result < 0 && !isReleaseApp) continue
            // A range with no upper-bound key accepts once its lower bound holds.
            if (!asObjectOrEmpty(versions).Za(strings[15])) return true
            val maxPluginVersion = Version(getStringOrDefault(asObjectOrEmpty(versions).Zc(strings[31])))
            // Being above the upper bound moves on to the next range, while being equal to the
            // upper bound is accepted.
            if (maxPluginVersion.compareTo(currentAppVersion) < 0 && !isReleaseApp) continue
            return true
        }
        // No range accepted the version, which is also the result for an empty range array.
        return false
    }

    /**
     * Parses the manifest and returns the entries whose version ranges accept the current version.
     */
    fun parseManifest(manifestContent: ByteArray): Map<String, PayloadWrapper> {
        val isReleaseApp = InstalledTool.isRelease()
        val pluginsObject = FileUtils.parseObject(manifestContent, strings[28])
        val pluginsMap = mutableMapOf<String, PayloadWrapper>()
        val plugins = asArrayOrEmpty(pluginsObject.Zc(strings[23]))
        for (pluginFile in plugins) {
            val plugin = asObjectOrEmpty(pluginFile)
            // On a release app every entry is kept whatever its ranges say, though checkVersion is
            // still evaluated first.
            if (checkVersion(asArrayOrEmpty(plugin.Zc(strings[26]))) || isReleaseApp) {
                // Entries are keyed by a name field, so a later entry with the same name replaces
                // the earlier one.
                pluginsMap.put(getStringOrDefault(plugin.Zc(strings[27])), PayloadWrapper(asObjectOrEmpty(plugin.Zc(strings[20]))))
            }
            // A release app stops after the first entry, so its map holds at most one entry.
            if (isReleaseApp) break
        }
        return pluginsMap
    }

    /**
     * Returns true if the entry has no rules or one of its rules matches the passed toolId.
     */
    fun matchesEntry(plugin: PayloadWrapper, toolId: String): Boolean {
        val isDebugApp = InstalledTool.isDebug()
        // Two fixed tool ids match every entry without looking at its rules.
        if (toolId == strings[25] || toolId == strings[18]) return true
        val rules = asArrayOrEmpty(plugin.data.Zc(strings[19]))
        // An entry whose rule list is empty or absent applies to all tools.
        if (isNullOrEmpty(rules)) return true
        for (rule in rules) {
            val rule = getStringOrDefault(rule)
            val ruleWorks = (toolId == rule)
            // Outside debug builds only the first rule is checked, and only by exact equality.
            if (!isDebugApp) return ruleWorks
            if (ruleWorks) return true
            // Two named rules each stand for a fixed pair of tool ids, and the rule decides the
            // result even when neither id matches.
            if (rule == strings[2]) return toolId == strings[33] || toolId == strings[29]
            if (rule == strings[32]) return toolId == strings[6] || toolId == strings[16]
            if (rule.startsWith(strings[4])) {
                // The first six characters and the final character are dropped and the rest is
                // split on "|"; for example, a 12-character rule yields the alternatives held in
                // characters 6 through 10.
                val parts = rule.substring(6, rule.length - 1).split("|")
                for (part in parts) {
                    if (toolId == part) return true
                }
                continue
            }
            if (rule.contains(strings[24])) {
                // The rule becomes a regex after one table substring is replaced by another, and
                // Za tests it against toolId; a miss moves on to the next rule.
                if (Regex(rule.replace(strings[8], strings[14])).Za(toolId)) return true
                continue
            }
            // Two rule prefixes name a tool list inside one of two sub-objects of the entry,
            // looked up by the rule minus its first five characters or by characters 6 up to the
            // last one; any other rule yields an empty list.
            val toolsSets = when {
                rule.startsWith(strings[9]) -> asArrayOrEmpty(asObjectOrEmpty(plugin.data.Zc(strings[3])).Zc(rule.drop(5)))
                rule.startsWith(strings[21]) -> asArrayOrEmpty(asObjectOrEmpty(plugin.data.Zc(strings[17])).Zc(rule.substring(6, rule.length - 1)))
                else -> createArray()
            }
            for (toolItem in toolsSets) {
                val toolName = getStringOrDefault(toolItem)
                if (toolId == toolName) return true
                if (toolName.contains(strings[8])) {
                    // A list item that contains the table's wildcard text is matched as a regex
                    // after that text is replaced.
                    if (Regex(toolName.replace(strings[8], strings[10])).Za(toolId)) return true
                }
            }
        }
        // In debug builds this is reached only when no rule matched.
        return false
    }

    private companion object {
        // Decodes the string table from its two encoded sources
        private val strings: Array<String> = run {
            val ss = Array(35) { "" }
            var index = 0
            var source = ""
            var sourceLength = source.length
            // Only the first chunk's length is fixed here; every later length is read from the
            // character just before its chunk.
            var chunkLength = '\t'.code
            var key = 103
            var offset = -1
            var lastSource = false
            while (true) {
                // Steps over the length character, or moves from -1 to 0 at the start of a source.
                offset++
                ss[index++] = decode(key, unmask(source.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < sourceLength) {
                    chunkLength = source[offset].code
                    continue
                }
                // After the second source is exhausted the table is complete; ss has 35 slots, so
                // more chunks than that would overflow index.
                if (lastSource) break
                lastSource = true
                source = ""
                sourceLength = source.length
                // The second source starts with its own first chunk length and key.
                chunkLength = '\u0007'.code
                key = 102
                offset = -1
            }
            ss
        }

        private fun unmask(s: String): CharArray {
            // A one-character chunk is XORed with a fixed mask before decoding; longer chunks pass
            // through unchanged.
            val chars = s.toCharArray(); if (chars.size < 2) chars[0] = (chars[0].code xor 0x2d).toChar(); return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Each character is XORed with the key combined with a constant chosen by its position
            // modulo 7.
            for (i in chars.indices) chars[i] = (chars[i].code xor (key xor when (i % 7) {
                0 -> 43; 1 -> 52; 2 -> 99; 3 -> 18; 4 -> 119; 5 -> 87; else -> 45
            })).toChar()
            return String(chars).intern()
        }
    }
}
