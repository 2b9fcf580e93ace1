/*
 * Builds and reads back installed-tool records for a devenv executable, using a table of strings
 * that the companion's initializer fills once. createFeedItem wraps the exe path, version and hive
 * into an AppDescriptor, then hands it to InstalledTool.createToolFromItem along with a Channel
 * from createInstance. getValueAfterMarker and getVersionDifference inspect such records by
 * reading the tags and the channel id. Every public method indexes the string table, so it must be
 * filled first, which happens when the companion object is first accessed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.ArchiveType
import com.jetbrains.toolbox.serialization.AuthInfo
import com.jetbrains.toolbox.serialization.ChannelOrder
import com.jetbrains.toolbox.serialization.ProductInfo3
import com.jetbrains.toolbox.serialization.ToolEntry
import java.io.File

class DevenvFeedBuilder
{
    companion object
    {
        // Methods below read entries by fixed index, so reordering or resizing the table shifts
        // every lookup.
        private lateinit var strings : Array<String>
        
        // Builds the string table from length-prefixed, XOR-encoded chunks
        init
        {
            // Sized for 23 entries; count advances once per decoded chunk, and the cast at the end
            // does not check for nulls at runtime.
            val decoded = arrayOfNulls<String>(23)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = '\u0014'.code
            var index = -1
            outer@ while (true)
            {
                // After each chunk comes a character whose code is the length of the next chunk,
                // so index steps over the chunk and then reads that length character.
                var key = 84
                index++
                var chunk = data.substring(index, index + chunkLength)
                var stage = -1
                // A second pass runs with key 46 and stage 0; when that pass runs out of data, the
                // table is published and both loops exit.
                while (true)
                {
                    val value = decode(key, prepareChars(chunk))
                    if (stage == 0)
                    {
                        decoded[count++] = value
                        index += chunkLength
                        if (index < length)
                        {
                            chunkLength = data[index].code
                        }
                        else
                        {
                            @Suppress("UNCHECKED_CAST")
                            strings = decoded as Array<String>
                            break@outer
                        }
                    }
                    else
                    {
                        decoded[count++] = value
                        index += chunkLength
                        if (index < length)
                        {
                            chunkLength = data[index].code
                            continue@outer
                        }
                        data = ""
                        length = "".length
                        chunkLength = '\r'.code
                        index = -1
                    }
                    key = 46
                    index++
                    chunk = data.substring(index, index + chunkLength)
                    stage = 0
                }
            }
        }
        
        // Compares against table entry 1, the same value createInstance gives every Channel it
        // builds.
        fun startsWithPrefix(applicationType: String) = applicationType.startsWith(strings[1])
        
        fun getValueAfterMarker(feedItem: InstalledTool): String
        {
            val tags = feedItem.settings.artifact.tags
            // Only the first marker counts. A missing marker, or one in the last position with
            // nothing after it, yields an empty string.
            val markerIndex = tags.indexOf(strings[17])
            return if (markerIndex != -1 && markerIndex < tags.size - 1)
            {
                tags[markerIndex + 1]
            }
            else
            {
                ""
            }
        }
        
        fun getVersionDifference(feedItem: InstalledTool): String?
        {
            // Example: instance id "abc" and channel id "abc2" give "2", while an equal id or
            // table entry 5 gives null. Without the marker the instance id is empty, so the whole
            // channel id is returned.
            val instanceId = getValueAfterMarker(feedItem)
            val channelId = feedItem.channel.channelId
            return when (channelId)
            {
                instanceId, strings[5] ->
                {
                    null
                }
                else ->
                {
                    channelId.removePrefix(instanceId)
                }
            }
        }
        
        private fun buildVersionId(vsVersion: String) = "${strings[9]}$vsVersion"
        
        fun createFeedItem(devenvExePath: File, version: String, hive: String, instanceId: String?, presentableVersion: String): InstalledTool
        {
            // A non-empty hive is wrapped between two table entries for display, and it is also
            // stored in the version tags after entry 7.
            val presentableHiveSuffix = if (hive.isEmpty()) "" else "${strings[20]}$hive${strings[14]}"
            val versionsSuffix = if (hive.isNotEmpty()) listOf(strings[7], hive) else listOf()
            
            val installableItem = AppDescriptor(
                description = presentableVersion + presentableHiveSuffix,
                dataUri = getCachedExeDataUri(devenvExePath),
                appId = strings[13],
                channelId = version,
                displayName = version,
                downloadableId = buildVersionId(version),
                productInfo = ProductInfo3.empty,
                shortDescription = presentableVersion,
                version = ToolEntry(
                    AuthInfo.Windows,
                    ArchiveType.Copy,
                    "",
                    0L,
                    tags = versionsSuffix, 
                    cliFolder = strings[6]), 
                channelOrder = ChannelOrder.empty)
            // The fourth positional argument is passed as null. The channel id carries the
            // instance id and the hive, which getVersionDifference later separates.
            return InstalledTool.createToolFromItem(
                item = installableItem,
                parentPath = devenvExePath.parent,
                channel = createInstance(hive, instanceId),
                null,
                description = when (presentableHiveSuffix.isEmpty())
                {
                    true ->
                    {
                        "${strings[16]}$presentableVersion"
                    }
                    // With a hive, one fragment of the version text is replaced before the hive
                    // suffix is appended; without a hive, only a prefix is added.
                    false ->
                    {
                        "${strings[19]}${presentableVersion.replace(strings[10], strings[4])}$presentableHiveSuffix"
                    }
                }
            )
        }
        
        fun createInstance(hive: String, instanceId: String?): Channel
        {
            // Example: instance "abc" with hive "2" gives "abc2". The instance id takes priority
            // even when the hive is empty, and entry 18 is used only when both are absent.
            val channelId = when
            {
                instanceId != null -> "$instanceId$hive"
                hive.isEmpty()     -> strings[18]
                else               -> hive
            }
            
            return Channel(true, File(""), strings[1], channelId, false)
        }
        
        private fun prepareChars(s: String): CharArray
        {
            val chars = s.toCharArray()
            // A single-character chunk gets an extra XOR with 6 on its only character before the
            // shared decode.
            if (chars.size < 2)
            {
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }
        
        private fun decode(key: Int, chars: CharArray): String
        {
            for (i in chars.indices)
            {
                // The mask cycles every 7 positions and is combined with the key, so the same
                // character decodes differently depending on where it sits.
                val mask = when (i % 7)
                {
                    0    -> 113
                    1    -> 17
                    2    -> 16
                    3    -> 49
                    4    -> 121
                    5    -> 85
                    else -> 6
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interned so that equal table entries share one instance.
            return String(chars).intern()
        }
    }
}
