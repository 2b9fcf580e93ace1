/*
 * Builds a ToolboxSettings from a decoder and writes one to an encoder as fourteen indexed
 * elements. The init block fills strings first and then builds descriptor from it, so both exist
 * before deserialize or serialize can run. deserialize takes one of two paths. In the first it
 * reads every element once, in index order. In the second it loops over the indices the composite
 * returns and records each index it reads in a bit mask, which it passes to the ToolboxSettings
 * constructor along with the values. serialize hands the whole value to
 * ToolboxSettings.write$Self.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.a.Gz
import c.b.b.GD
import c.b.bo
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HA
import c.b.d.HF
import c.b.d.HL
import c.b.d.HM
import c.b.d.HN
import c.b.d.In

object ContextSerializer : HL<ToolboxSettings> {
    /**
     * Filled once in init from packed chunks, and descriptor takes its names from it by position,
     * so moving an entry changes which name each element gets.
     */
    private val strings: Array<String>
    override val descriptor: GD
    /**
     * Fourteen entries whose named serializers sit at the same positions as the indices
     * deserialize pairs them with, for example ListPairSerializer at 4 and LabelSerializer at 13.
     * Adding an element means extending this array, the when branches and the descriptor together.
     */
    override fun a(): Array<Gl<*>> = arrayOf(
        DownloadSettingsSerializer,
        HF.b,
        Gz.a(In.b),
        HN.b,
        ListPairSerializer,
        HA(In.b, ProjectEntrySerializer),
        AppSettingsSerializer2,
        UpdateSettingsSerializer,
        FlagsSerializer,
        DownloadConfigSerializer,
        WindowSettingsSerializer,
        FlagPairSerializer,
        UpdateConfigSerializer2,
        LabelSerializer
    )
    override fun b(): Array<Gl<*>> = HM.a(this)
    @Suppress("UNCHECKED_CAST")
    override fun deserialize(decoder: Hf): ToolboxSettings {
        val desc = descriptor
        // bit mask of the elements that were read
        var seen = 0
        var downloadSettings: DownloadSettings? = null
        var flag = false
        var name: String? = null
        var number = 0
        var channelList: ChannelList? = null
        var entries: Map<String, ItemSettings>? = null
        var appSettings: AppSettings2? = null
        var updateSettings: UpdateSettings? = null
        var toggleState: ToggleState? = null
        var downloadConfig: DownloadConfig? = null
        var notification: Notification? = null
        var updateOptions: UpdateOptions? = null
        var updateConfig: UpdateConfig2? = null
        var label: Label? = null
        val composite = decoder.e(desc)
        // When this returns true, all fourteen elements are read once in index order with no index
        // loop, and seen is set to all ones.
        if (composite.b())
        {
            downloadSettings = composite.a(desc, 0, DownloadSettingsSerializer) as DownloadSettings
            flag = composite.a(desc, 1)
            name = composite.b(desc, 2, In.b) as String?
            number = composite.e(desc, 3)
            channelList = composite.a(desc, 4, ListPairSerializer) as ChannelList
            entries = composite.a(desc, 5, HA(In.b, ProjectEntrySerializer)) as Map<String, ItemSettings>
            appSettings = composite.a(desc, 6, AppSettingsSerializer2) as AppSettings2
            updateSettings = composite.a(desc, 7, UpdateSettingsSerializer) as UpdateSettings
            toggleState = composite.a(desc, 8, FlagsSerializer) as ToggleState
            downloadConfig = composite.a(desc, 9, DownloadConfigSerializer) as DownloadConfig
            notification = composite.a(desc, 10, WindowSettingsSerializer) as Notification
            updateOptions = composite.a(desc, 11, FlagPairSerializer) as UpdateOptions
            updateConfig = composite.a(desc, 12, UpdateConfigSerializer2) as UpdateConfig2
            label = composite.a(desc, 13, LabelSerializer) as Label
            // 2147483647 is Int.MAX_VALUE, so all 31 low bits are set, which covers bits 0 through
            // 13 for the fourteen elements.
            seen = 2147483647
        }
        else {
            // Each branch reads the element for its index and ORs in 1 shl index; for example,
            // index 5 sets 32. A returned -1 ends the loop, and any other unlisted index throws.
            loop@ while (true) {
                when (val index = composite.b(desc)) {
                    -1 -> break@loop
                    0 -> {
                        // Unlike the sequential path, each read here also passes the value held so
                        // far. That value is still null or the starting default unless the same
                        // index already came up.
                        downloadSettings = composite.a(desc, 0, DownloadSettingsSerializer, downloadSettings) as DownloadSettings
                        seen = seen or 1
                    }
                    1 -> {
                        flag = composite.a(desc, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        name = composite.b(desc, 2, In.b, name) as String?
                        seen = seen or 4
                    }
                    3 -> {
                        number = composite.e(desc, 3)
                        seen = seen or 8
                    }
                    4 -> {
                        channelList = composite.a(desc, 4, ListPairSerializer, channelList) as ChannelList
                        seen = seen or 16
                    }
                    5 -> {
                        entries = composite.a(desc, 5, HA(In.b, ProjectEntrySerializer), entries) as Map<String, ItemSettings>
                        seen = seen or 32
                    }
                    6 -> {
                        appSettings = composite.a(desc, 6, AppSettingsSerializer2, appSettings) as AppSettings2
                        seen = seen or 64
                    }
                    7 -> {
                        updateSettings = composite.a(desc, 7, UpdateSettingsSerializer, updateSettings) as UpdateSettings
                        seen = seen or 128
                    }
                    8 -> {
                        toggleState = composite.a(desc, 8, FlagsSerializer, toggleState) as ToggleState
                        seen = seen or 256
                    }
                    9 -> {
                        downloadConfig = composite.a(desc, 9, DownloadConfigSerializer, downloadConfig) as DownloadConfig
                        seen = seen or 512
                    }
                    10 -> {
                        notification = composite.a(desc, 10, WindowSettingsSerializer, notification) as Notification
                        seen = seen or 1024
                    }
                    11 -> {
                        updateOptions = composite.a(desc, 11, FlagPairSerializer, updateOptions) as UpdateOptions
                        seen = seen or 2048
                    }
                    12 -> {
                        updateConfig = composite.a(desc, 12, UpdateConfigSerializer2, updateConfig) as UpdateConfig2
                        seen = seen or 4096
                    }
                    13 -> {
                        label = composite.a(desc, 13, LabelSerializer, label) as Label
                        seen = seen or 8192
                    }
                    else -> throw bo(index)
                }
            }
        }
        // This call runs on both paths, after the last element and before the result is built.
        composite.a(desc)
        // Elements that are never read keep their starting values: null, false for flag and 0 for
        // number. seen goes in first so the constructor receives which indices were read, and the
        // trailing null is passed as is.
        return ToolboxSettings(
            seen,
            downloadSettings,
            flag,
            name,
            number,
            channelList,
            entries,
            appSettings,
            updateSettings,
            toggleState,
            downloadConfig,
            notification,
            updateOptions,
            updateConfig,
            label,
            null
        )
    }
    /**
     * The writing itself is left to ToolboxSettings.write$Self, which gets the value, the bc
     * object returned by the encoder and the descriptor; bc.a(desc) runs only after it returns.
     */
    override fun serialize(encoder: Hh, value: ToolboxSettings) {
        val desc = descriptor
        val bc = encoder.b(desc)
        ToolboxSettings.`write$Self`(value, bc, desc)
        bc.a(desc)
    }
    init {
        // Eighteen slots shared by both blobs: count keeps rising from the first blob into the
        // second.
        val table = arrayOfNulls<String>(18)
        var count = 0
        // The string table is packed into two blobs of length-prefixed chunks, each with its own key
        for ((blob, key, firstLength) in listOf(Triple("", 63, 28), Triple("", 113, 2))) {
            // A chunk starts one past offset and runs chunkLength chars, and the char right after
            // it, if any, gives the next chunk's length. With firstLength 28, offset goes from -1
            // to 0, chars 0 to 27 are decoded, offset becomes 28, the char at 28 sets the next
            // length, and the next chunk starts at 29.
            var chunkLength = firstLength
            var offset = -1
            while (true) {
                offset++
                table[count++] = xorDecode(key, toXorChars(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= blob.length) break
                chunkLength = blob[offset].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        strings = table as Array<String>
        // Built from entry 4 and the count 14, followed by one call per element, fourteen in all,
        // each with a table entry and true; the count matches indices 0 to 13 in deserialize.
        descriptor = H7(strings[4], this, 14).apply {
            a(strings[1], true)
            a(strings[15], true)
            a(strings[11], true)
            a(strings[0], true)
            a(strings[7], true)
            a(strings[5], true)
            a(strings[3], true)
            a(strings[2], true)
            a(strings[14], true)
            a(strings[12], true)
            a(strings[16], true)
            a(strings[9], true)
            a(strings[17], true)
            a(strings[13], true)
        }
    }
    /**
     * A chunk of two or more chars comes back unchanged. A one-char chunk has its only char XORed
     * with 109 before it reaches xorDecode.
     */
    private fun `toXorChars`(password: String): CharArray = password.toCharArray().apply {
            if (password.length >= 2) return@apply
            this[0] = (this[0].code xor 109).toChar()
        }
    private fun xorDecode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask cycles every seven chars and is combined with the blob's key, so with key
            // 63 char 0 is XORed with 63 xor 23 = 40.
            val mask = when (i % 7) {
                0 -> 23
                1 -> 120
                2 -> 54
                3 -> 85
                4 -> 9
                5 -> 114
                else -> 109
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern returns the pooled canonical String, so equal table entries share one instance.
        return String(chars).intern()
    }
}
