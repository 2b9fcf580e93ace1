/*
 * Holds a snapshot of local apps, update channels and projects, and turns it into a ValueEvent
 * through buildPlan. buildPlan splits apps into installed and not-installed groups, then splits
 * the not-installed ones by whether their current item has a build number. It drops channels whose
 * type belongs to an app without a build number, and orders the remaining channels by whether an
 * active app shares their type. The find methods return the first match by type, channel id or
 * project key.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelItem
import com.jetbrains.toolbox.model.Header
import com.jetbrains.toolbox.model.LocalEntry
import com.jetbrains.toolbox.model.ProjectEntry

class ChannelState(
    val apps: List<LocalEntry>,
    val channels: List<ChannelItem>,
    val projects: List<ProjectEntry>
) {
    /**
     * Example with BuildFlags.flag at zero: apps A (active, installed), B (not installed, build
     * number 123) and C (not installed, empty build number), with one channel per type, give
     * addedTools [A], reuse [B] and nextCheck [C]. Channel C is dropped, and channel B comes
     * before channel A because only A's type is active.
     */
    fun buildPlan(pending: TaskRegistry): ValueEvent {
        // The flag is read once here, so the update at the end of this method only affects later
        // calls.
        val mask = BuildFlags.flag
        val ok = ArrayList<LocalEntry>()
        for (app in apps) {
            if (app.isActive()) {
                ok.add(app)
                if (mask != 0) break
            }
        }
        val okTypes = ArrayList<String>(ok.size)
        for (app in ok) {
            okTypes.add(app.applicationType())
            if (mask != 0) break
        }
        // Types of the active apps, used below to decide the order of the channels.
        val ids = okTypes.toSet()
        val kept = ArrayList<LocalEntry>()
        val addedTools = ArrayList<LocalEntry>()
        // Installed apps go to addedTools; the rest stay candidates for reuse or a next check.
        for (app in apps) {
            if (!app.currentItem().isInstalled()) {
                kept.add(app)
                if (mask != 0) addedTools.add(app)
            } else {
                addedTools.add(app)
            }
            if (mask != 0) break
        }
        val reuse = ArrayList<LocalEntry>()
        val nextCheck = ArrayList<LocalEntry>()
        for (app in kept) {
            // A non-empty build number on the current item puts the app in reuse, otherwise in
            // nextCheck.
            if (app.currentItem().metadata().buildNumber().length > 0) {
                reuse.add(app)
                if (mask != 0) nextCheck.add(app)
            } else {
                nextCheck.add(app)
            }
            if (mask != 0) break
        }
        val nextCheckTypeList = ArrayList<String>(nextCheck.size)
        for (app in nextCheck) {
            nextCheckTypeList.add(app.applicationType())
            if (mask != 0) break
        }
        val nextCheckTypes = nextCheckTypeList.toSet()
        val remainingChannels = ArrayList<ChannelItem>()
        // Channels whose type matches an app in nextCheck are left out of the result.
        for (channel in channels) {
            if (channel.applicationType() !in nextCheckTypes) {
                remainingChannels.add(channel)
                if (mask != 0) break
            }
        }
        val codes = ArrayList<ChannelItem>()
        val reset = ArrayList<ChannelItem>()
        // codes holds channels with no active app of their type and reset holds those with one;
        // codes is listed first in channelStates.
        for (channel in remainingChannels) {
            if (channel.applicationType() !in ids) {
                codes.add(channel)
                if (mask != 0) reset.add(channel)
            } else {
                reset.add(channel)
            }
            if (mask != 0) break
        }
        // The header carries the number of apps with an available update and the running task from
        // the registry, wrapped by RemoteItemCodec.
        val next = Header(countApps(), RemoteItemCodec.wrapItem(pending.getRunningTask()))
        val reuseStates = buildList {
            for (app in reuse) {
                add(app.describe(pending))
                if (mask != 0) break
            }
        }
        val nextCheckStates = buildList {
            for (app in nextCheck) {
                add(app.describe(pending))
                if (mask != 0) break
            }
        }
        val addedStates = buildList {
            for (app in addedTools) {
                add(app.describe(pending))
                if (mask != 0) break
            }
        }
        val channelStates = buildList {
            for (channel in codes + reset) {
                add(channel.describeChannel(pending))
                if (mask != 0) break
            }
        }
        val baseWrap = projects
        val result = ValueEvent(next, reuseStates, nextCheckStates, addedStates, channelStates, baseWrap)
        // In legacy mode the flag is raised by one after the result is built, so subsequent calls
        // read the new value.
        if (BaseSetting.legacyMode) BuildFlags.flag = mask + 1
        return result
    }

    /**
     * Counts apps whose availableUpdate is non-null.
     */
    fun countApps(): Int {
        val mask = BuildFlags.mask
        var count = 0
        for (app in apps) {
            if (app.availableUpdate() != null) count++
            if (mask == 0) break
        }
        return count
    }

    /**
     * Returns the current item of each app in list order.
     */
    fun getVersions(): List<ToolboxItem> {
        val flag = BuildFlags.flag
        val versions = ArrayList<ToolboxItem>(apps.size)
        for (app in apps) {
            versions.add(app.currentItem())
            if (flag != 0) break
        }
        return versions
    }

    /**
     * Both type and channel id must match; the result is null when no app does.
     */
    fun findApp(applicationType: String, channelId: String): LocalEntry? =
        apps.firstOrNull { it.applicationType() == applicationType && it.channelId() == channelId }

    /**
     * Matches on type only, so when several channels share a type the first in list order wins.
     */
    fun findChannel(applicationType: String): ChannelItem? =
        channels.firstOrNull { it.applicationType() == applicationType }

    fun findProject(projectKey: String): ProjectEntry? =
        projects.firstOrNull { it.projectKey() == projectKey }

    companion object {
        // Decodes the obfuscated string table from two packed chunks.
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(8)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 10
            var pos = -1
            var key = 108
            var lastPart = false
            // Each pass decodes one segment. The character after a segment gives the next
            // segment's length. When the first chunk is used up, the loop restarts once on the
            // second chunk with its own length and key.
            while (true) {
                pos++
                result[count++] = decode(key, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastPart) break
                data = ""
                length = data.length
                chunk = 15
                pos = -1
                key = 100
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        /**
         * Only a one-character segment is changed here, by XORing its single character with a
         * fixed value.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x24).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a value picked by its index modulo 7;
         * the result is interned so equal strings share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mix = when (i % 7) {
                    0 -> 127
                    1 -> 85
                    2 -> 120
                    3 -> 15
                    4 -> 117
                    5 -> 53
                    else -> 36
                }
                chars[i] = (chars[i].code xor (key xor mix)).toChar()
            }
            return String(chars).intern()
        }
    }
}
