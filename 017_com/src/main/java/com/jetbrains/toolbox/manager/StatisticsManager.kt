/*
 * Defines the analytics contract. Implementers record events, force an analytics dump, report
 * project statuses and open the event log, all as a CoroutineScope. The two default whatsNew
 * helpers join an action, a generator, a tool, a build and an optional source with + into one
 * EventData. They send it as a Counters.UI.WhatsNew event. The file-level STRINGS array joins the
 * results of two unpack calls, and only index 4 is read here.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.Event
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.analytics.EventSource
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

interface StatisticsManager : CoroutineScope {

    fun event(event: Event, data: EventData = EventData.empty)

    /**
     * This overload takes the payload as raw JSON instead of EventData.
     */
    fun event(event: Event, data: JsonObject = JsonObject(emptyMap()))

    suspend fun forcedDumpJBAnalytics()
    fun reportProjectStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>)
    suspend fun openEventLog()

    /**
     * Tool and build come from the feed item. A null source adds EventData.empty so the + chain
     * still yields a value.
     */
    fun whatsNew(
        action: EventAction,
        generator: EventGenerator,
        remoteFeedItem: ApplicationManagerModelRemoteFeedItem,
        source: EventSource? = null
    ) =
        event(
            Counters.UI.WhatsNew,
            action + generator + EventData.Tool(remoteFeedItem.applicationType) + EventData.Build(remoteFeedItem.build) + (source ?: EventData.empty)
        )


    /**
     * The tool is fixed to STRINGS[4], and the build is the caller's version string.
     */
    fun whatsNew(
        action: EventAction,
        generator: EventGenerator,
        version: String,
        source: EventSource? = null
    ) =
        event(
            Counters.UI.WhatsNew,
            action + generator + EventData.Tool(STRINGS[4]) + EventData.Build(version) + (source ?: EventData.empty)
        )
}

// Encoded strings, packed one after another with length prefixes
private val STRINGS: Array<String> = unpack("", 80, 25) + unpack("", 4, 86)

/**
 * Pieces are read the same way as described for the Psapi binding. Because STRINGS concatenates
 * two arrays, the second call's entries follow all of the first call's entries.
 */
private fun unpack(packed: String, firstLength: Int, key: Int): Array<String> {
    val result = ArrayList<String>()
    var length = firstLength
    var index = -1
    while (true) {
        index++
        result.add(decode(key, prepareChars(packed.substring(index, index + length))))
        index += length
        if (index >= packed.length) {
            break
        }
        length = packed[index].code
    }
    return result.toTypedArray()
}

/**
 * Only single-char pieces are XORed with 0x31 before decode.
 */
private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x31).toChar()
    }
    return chars
}

/**
 * Each char is XORed with key xor a mask chosen by position mod 7. For example, at position 3
 * (mask 116) with key 25, the char is XORed with 109.
 */
private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 33
            1 -> 54
            2 -> 2
            3 -> 116
            4 -> 27
            5 -> 12
            else -> 49
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
