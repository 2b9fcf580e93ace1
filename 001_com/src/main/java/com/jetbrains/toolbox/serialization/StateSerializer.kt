/*
 * Reads and writes ProjectSettings2 as a structure of 14 indexed elements. Its init decodes 18
 * strings, names the structure with one of them and adds 14 element names in a fixed order.
 * serialize hands the value to ProjectSettings2.writeSelf between encoder.b and compositeOutput.a.
 * deserialize reads either all 14 elements in index order or whatever indices the decoder reports,
 * and records in a bit mask which ones it saw. a() lists the per-element serializers in the same
 * index order.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HD
import c.b.d.HJ
import c.b.d.HL
import c.b.d.Hy
import c.b.d.Il

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object StateSerializer : HJ<ProjectSettings2> {
    private val strings: Array<String>

    override val descriptor: GB

    init {
        // Strings are stored as two segments of length-prefixed chunks, each segment decoded with its own key
        val decoded = arrayOfNulls<String>(18)
        // Each pass decodes chunkLength chars starting at index, then reads the char just after
        // the chunk as the next chunk's length. With a first length of 8, index goes from -1 to 0,
        // substring(0, 8) is decoded, index becomes 8, and data[8] sets the following length.
        var count = 0
        var data = ""
        var dataLength = data.length
        var chunkLength = 8
        var index = -1
        var key = 104
        var lastSegment = false
        while (true) {
            index++
            decoded[count++] = decodeString(key, decodeChars(data.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < dataLength) {
                chunkLength = data[index].code
                continue
            }
            // When the first segment runs out, the loop restarts on the second segment with key 86
            // and a fresh first length of 8; running out again ends the loop.
            if (lastSegment) {
                break
            }
            data = ""
            dataLength = data.length
            chunkLength = 8
            index = -1
            key = 86
            lastSegment = true
        }
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>

        // H5 gets strings[15], this object and 14, which matches element indices 0 to 13 in
        // deserialize and the 14 entries of a(). The names are then added as strings[11], [12],
        // [17], [9] and so on, not in array order.
        val pluginDescriptor = H5(strings[15], this, 14)
        pluginDescriptor.a(strings[11], true)
        pluginDescriptor.a(strings[12], true)
        pluginDescriptor.a(strings[17], true)
        pluginDescriptor.a(strings[9], true)
        pluginDescriptor.a(strings[0], true)
        pluginDescriptor.a(strings[16], true)
        pluginDescriptor.a(strings[4], true)
        pluginDescriptor.a(strings[13], true)
        pluginDescriptor.a(strings[8], true)
        pluginDescriptor.a(strings[14], true)
        pluginDescriptor.a(strings[6], true)
        pluginDescriptor.a(strings[10], true)
        pluginDescriptor.a(strings[5], true)
        pluginDescriptor.a(strings[1], true)
        descriptor = pluginDescriptor
    }

    public override fun serialize(encoder: Hf, value: ProjectSettings2) {
        // The same descriptor goes to encoder.b, to writeSelf and to the closing
        // compositeOutput.a, and writeSelf must run between the opening and closing calls.
        val descriptor = this.descriptor
        val compositeOutput = encoder.b(descriptor)
        ProjectSettings2.writeSelf(value, compositeOutput, descriptor)
        compositeOutput.a(descriptor)
    }

    public override fun deserialize(decoder: Hd): ProjectSettings2 {
        val descriptor = this.descriptor
        // seenMask gets bit i for each element index i that was read; reading only elements 0, 3
        // and 13 leaves 1 | 8 | 8192 = 8201. Values never read keep the defaults below: null,
        // false or 0.
        var seenMask = 0
        var downloadSettings: DownloadSettings? = null
        var flag = false
        var text: String? = null
        var number = 0
        var itemLists: ItemLists? = null
        var settingsMap: Map<String, SettingsData>? = null
        var connectionSettings: ConnectionSettings? = null
        var toggleSettings: ToggleSettings? = null
        var flagHolder: FlagHolder? = null
        var downloadConfig: DownloadConfig? = null
        var uiSettings: UiSettings? = null
        var updatePreferences: UpdatePreferences? = null
        var updateSettings: UpdateSettings? = null
        var description: Description? = null
        val beginStructure = decoder.e(descriptor)
        // When b() is true, all 14 elements are read in order 0 to 13 with no index lookups, and
        // seenMask becomes Int.MAX_VALUE, so every bit counts as set.
        if (beginStructure.b()) {
            downloadSettings = beginStructure.a(descriptor, 0, DownloadSettingsSerializer)
            flag = beginStructure.a(descriptor, 1)
            text = beginStructure.b(descriptor, 2, Il.b)
            number = beginStructure.e(descriptor, 3)
            itemLists = beginStructure.a(descriptor, 4, ConfigEntrySerializer)
            settingsMap = beginStructure.a(descriptor, 5, Hy(Il.b, SettingsDataSerializer))
            connectionSettings = beginStructure.a(descriptor, 6, ConnectionSettingsSerializer)
            toggleSettings = beginStructure.a(descriptor, 7, FlaggedValueSerializer)
            flagHolder = beginStructure.a(descriptor, 8, FlagHolderSerializer)
            downloadConfig = beginStructure.a(descriptor, 9, EntrySerializer2)
            uiSettings = beginStructure.a(descriptor, 10, UiSettingsSerializer)
            updatePreferences = beginStructure.a(descriptor, 11, UpdatePreferencesSerializer)
            updateSettings = beginStructure.a(descriptor, 12, StatusSerializer)
            description = beginStructure.a(descriptor, 13, SingleFieldSerializer)
            seenMask = Int.MAX_VALUE
        } else {
            // Otherwise indices are pulled from b(descriptor) until -1. Each element call gets the
            // value read so far for that index as its last argument, so a repeated index passes
            // its earlier result back in.
            loop@ while (true) {
                val elementIndex = beginStructure.b(descriptor)
                // Any index other than -1 and 0 to 13 throws bo with that index.
                when (elementIndex) {
                    -1 -> break@loop
                    0 -> {
                        downloadSettings = beginStructure.a(descriptor, 0, DownloadSettingsSerializer, downloadSettings)
                        seenMask = seenMask or 1
                    }
                    1 -> {
                        flag = beginStructure.a(descriptor, 1)
                        seenMask = seenMask or 2
                    }
                    2 -> {
                        text = beginStructure.b(descriptor, 2, Il.b, text)
                        seenMask = seenMask or 4
                    }
                    3 -> {
                        number = beginStructure.e(descriptor, 3)
                        seenMask = seenMask or 8
                    }
                    4 -> {
                        itemLists = beginStructure.a(descriptor, 4, ConfigEntrySerializer, itemLists)
                        seenMask = seenMask or 16
                    }
                    5 -> {
                        settingsMap = beginStructure.a(descriptor, 5, Hy(Il.b, SettingsDataSerializer), settingsMap)
                        seenMask = seenMask or 32
                    }
                    6 -> {
                        connectionSettings = beginStructure.a(descriptor, 6, ConnectionSettingsSerializer, connectionSettings)
                        seenMask = seenMask or 64
                    }
                    7 -> {
                        toggleSettings = beginStructure.a(descriptor, 7, FlaggedValueSerializer, toggleSettings)
                        seenMask = seenMask or 128
                    }
                    8 -> {
                        flagHolder = beginStructure.a(descriptor, 8, FlagHolderSerializer, flagHolder)
                        seenMask = seenMask or 256
                    }
                    9 -> {
                        downloadConfig = beginStructure.a(descriptor, 9, EntrySerializer2, downloadConfig)
                        seenMask = seenMask or 512
                    }
                    10 -> {
                        uiSettings = beginStructure.a(descriptor, 10, UiSettingsSerializer, uiSettings)
                        seenMask = seenMask or 1024
                    }
                    11 -> {
                        updatePreferences = beginStructure.a(descriptor, 11, UpdatePreferencesSerializer, updatePreferences)
                        seenMask = seenMask or 2048
                    }
                    12 -> {
                        updateSettings = beginStructure.a(descriptor, 12, StatusSerializer, updateSettings)
                        seenMask = seenMask or 4096
                    }
                    13 -> {
                        description = beginStructure.a(descriptor, 13, SingleFieldSerializer, description)
                        seenMask = seenMask or 8192
                    }
                    else -> throw bo(elementIndex)
                }
            }
        }
        beginStructure.a(descriptor)
        // seenMask goes in first and the 14 values follow in element order; the final argument is
        // always null.
        return ProjectSettings2(seenMask, downloadSettings, flag, text, number, itemLists, settingsMap, connectionSettings, toggleSettings, flagHolder, downloadConfig, uiSettings, updatePreferences, updateSettings, description, null)
    }

    /**
     * Entry i is the serializer for element i in deserialize. Slots 1 and 3 hold HD.b and HL.b,
     * which deserialize reads through a(descriptor, 1) and e(descriptor, 3) with no serializer
     * argument, and slot 2 wraps Il.b in Gx.a.
     */
    public override fun a(): Array<Gj<*>> {
        return arrayOf<Gj<*>>(DownloadSettingsSerializer, HD.b, Gx.a(Il.b), HL.b, ConfigEntrySerializer, Hy(Il.b, SettingsDataSerializer), ConnectionSettingsSerializer, FlaggedValueSerializer, FlagHolderSerializer, EntrySerializer2, UiSettingsSerializer, UpdatePreferencesSerializer, StatusSerializer, SingleFieldSerializer)
    }

    /**
     * Only a one-char array is changed, with its single char XORed with 0x46; longer arrays come
     * back as given.
     */
    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x46).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with key xor a mask picked by i % 7. At i = 3 the mask is 59, so the char
     * is XORed with 83 under key 104 and with 109 under key 86. The result is interned.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 91
                1 -> 30
                2 -> 57
                3 -> 59
                4 -> 61
                5 -> 36
                else -> 70
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
