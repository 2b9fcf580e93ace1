/*
 * Converts ToolboxSettings to and from a 14-element structure through the c.b encoder and decoder
 * interfaces. serialize hands the field writing to ToolboxSettings.writeSelf inside a begin/end
 * structure pair. deserialize reads the elements itself, either all at once in index order or one
 * index at a time, and records which elements arrived in a bit mask that goes to the
 * ToolboxSettings constructor. Element index i means the same element in the descriptor, in both
 * deserialize branches and in childSerializers, so these four places must stay in step. init
 * builds the descriptor and its names from a string table that buildStrings decodes, before any
 * other member uses the object.
 */
package com.jetbrains.toolbox.serialization

import c.b.a.nullable

object AppSettingsSerializer :
    c.b.d.GeneratedSerializer<ToolboxSettings> {
    /**
     * Table of 18 decoded strings from buildStrings; init takes the descriptor's serial name and
     * all 14 element names from it.
     */
    private val strings: Array<String>
    /**
     * Built once in init with 14 elements; the element at position i names the value that
     * deserialize reads at index i.
     */
    override val descriptor: c.b.b.SerialDescriptor
    /**
     * Opens a composite output for the descriptor, lets ToolboxSettings.writeSelf write the
     * elements, then closes it; endStructure must come after every element is written.
     */
    override fun serialize(encoder: c.b.c.Encoder, value: ToolboxSettings) {
        val output = encoder.beginStructure(descriptor)
        ToolboxSettings.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: c.b.c.Decoder): ToolboxSettings {
        // Called before the structure is opened; its return value is not used here.
        FeedItem.getGuard()
        val input = decoder.beginStructure(descriptor)
        // Presence mask: bit i (1 shl i) is set once element i has been read, so reading only
        // elements 1 and 3 leaves 2 or 8 = 10.
        var bits = 0
        val config: ConfigOptions?
        val enableDebugLogs: Boolean
        val unusedTimeoutMs: String?
        val nextUpdateCheckTs: Int
        val channelRollbackMaxHistory: ItemLists2?
        val featureFlags: Map<*, *>?
        val proxy: ProxyConfig?
        val recentItemHistory: Preferences?
        val toggleState: ToggleState?
        val readyToImportConfig: DownloadSettings?
        val platformApps: ThemeSettings?
        val channelMigrationPerformed: UpdateSettings?
        val extensionOnboardingShown: InstallSettings?
        val authTokenData: TokenData?
        if (input.decodeSequentially()) {
            // Sequential branch: all 14 elements are read strictly in index order 0 through 13,
            // and every cast except the one for element 2 assumes a non-null result.
            config = input.decodeSerializableElement(
                descriptor,
                0,
                ConfigOptionsSerializer
            ) as ConfigOptions
            enableDebugLogs = input.decodeBooleanElement(descriptor, 1)
            // Element 2 is the only nullable element, which matches StringSerializer.nullable at
            // the same position in childSerializers.
            unusedTimeoutMs = input.decodeNullableSerializableElement(
                descriptor,
                2,
                c.b.d.StringSerializer
            ) as String?
            nextUpdateCheckTs = input.decodeIntElement(descriptor, 3)
            channelRollbackMaxHistory = input.decodeSerializableElement(
                descriptor,
                4,
                ItemListsSerializer
            ) as ItemLists2
            featureFlags = input.decodeSerializableElement(
                descriptor,
                5,
                c.b.d.LinkedHashMapSerializer(c.b.d.StringSerializer, ToolboxItemSerializer)
            ) as Map<*, *>
            proxy = input.decodeSerializableElement(
                descriptor,
                6,
                ProxyConfigSerializer
            ) as ProxyConfig
            recentItemHistory = input.decodeSerializableElement(
                descriptor,
                7,
                PreferencesSerializer
            ) as Preferences
            toggleState = input.decodeSerializableElement(
                descriptor,
                8,
                ToggleStateSerializer
            ) as ToggleState
            readyToImportConfig = input.decodeSerializableElement(
                descriptor,
                9,
                DownloadSettingsSerializer
            ) as DownloadSettings
            platformApps = input.decodeSerializableElement(
                descriptor,
                10,
                ThemeSettingsSerializer
            ) as ThemeSettings
            channelMigrationPerformed = input.decodeSerializableElement(
                descriptor,
                11,
                UpdateSettingsSerializer
            ) as UpdateSettings
            extensionOnboardingShown = input.decodeSerializableElement(
                descriptor,
                12,
                StateSerializer
            ) as InstallSettings
            authTokenData = input.decodeSerializableElement(
                descriptor,
                13,
                TokenDataSerializer
            ) as TokenData
            // Every element was read, so the mask is set to all ones rather than to the 14 low
            // bits (16383) that the indexed loop would produce.
            bits = Int.MAX_VALUE
        } else {
            // Defaults for absent elements: null, false or 0. An element that never appears keeps
            // its default and its bit stays clear.
            var config_d: ConfigOptions? = null
            var enableDebugLogs_d = false
            var unusedTimeoutMs_d: String? = null
            var nextUpdateCheckTs_d = 0
            var channelRollbackMaxHistory_d: ItemLists2? = null
            var featureFlags_d: Map<*, *>? = null
            var proxy_d: ProxyConfig? = null
            var recentItemHistory_d: Preferences? = null
            var toggleState_d: ToggleState? = null
            var readyToImportConfig_d: DownloadSettings? = null
            var platformApps_d: ThemeSettings? = null
            var channelMigrationPerformed_d: UpdateSettings? = null
            var extensionOnboardingShown_d: InstallSettings? = null
            var authTokenData_d: TokenData? = null
            var continue_loop = true
            // Runs until decodeElementIndex reports -1; elements may arrive in any order.
            while (continue_loop) {
                val index: Int = input.decodeElementIndex(descriptor)
                // Indices 0 to 13 map one to one onto the 14 descriptor elements; anything else
                // other than -1 throws UnknownFieldException.
                when (index) {
                    -1 -> continue_loop = false
                    0 -> {
                        // The value decoded so far is passed as the last argument, so a repeated
                        // index is decoded with the earlier value available. The OR on the mask is
                        // idempotent, so a duplicate index does not change the bits.
                        config_d = input.decodeSerializableElement(
                            descriptor,
                            0,
                            ConfigOptionsSerializer,
                            config_d
                        )
                        // Bit for index 0 is 1 shl 0 = 1; each later case sets 1 shl index, for
                        // example index 4 sets 16.
                        bits = bits or 1
                    }

                    1 -> {
                        enableDebugLogs_d = input.decodeBooleanElement(descriptor, 1)
                        bits = bits or 2
                    }

                    2 -> {
                        unusedTimeoutMs_d = input.decodeNullableSerializableElement(
                            descriptor,
                            2,
                            c.b.d.StringSerializer,
                            unusedTimeoutMs_d
                        )
                        bits = bits or 4
                    }

                    3 -> {
                        nextUpdateCheckTs_d = input.decodeIntElement(descriptor, 3)
                        bits = bits or 8
                    }

                    4 -> {
                        channelRollbackMaxHistory_d = input.decodeSerializableElement(
                            descriptor,
                            4,
                            ItemListsSerializer,
                            channelRollbackMaxHistory_d
                        )
                        bits = bits or 16
                    }

                    5 -> {
                        // A new LinkedHashMapSerializer of String keys to ToolboxSettings items is
                        // built on every visit, matching the one in childSerializers.
                        featureFlags_d = input.decodeSerializableElement(
                            descriptor,
                            5,
                            c.b.d.LinkedHashMapSerializer(c.b.d.StringSerializer, ToolboxItemSerializer),
                            featureFlags_d
                        )
                        bits = bits or 32
                    }

                    6 -> {
                        proxy_d = input.decodeSerializableElement(
                            descriptor,
                            6,
                            ProxyConfigSerializer,
                            proxy_d
                        )
                        bits = bits or 64
                    }

                    7 -> {
                        recentItemHistory_d = input.decodeSerializableElement(
                            descriptor,
                            7,
                            PreferencesSerializer,
                            recentItemHistory_d
                        )
                        bits = bits or 128
                    }

                    8 -> {
                        toggleState_d = input.decodeSerializableElement(
                            descriptor,
                            8,
                            ToggleStateSerializer,
                            toggleState_d
                        )
                        bits = bits or 256
                    }

                    9 -> {
                        readyToImportConfig_d = input.decodeSerializableElement(
                            descriptor,
                            9,
                            DownloadSettingsSerializer,
                            readyToImportConfig_d
                        )
                        bits = bits or 512
                    }

                    10 -> {
                        platformApps_d = input.decodeSerializableElement(
                            descriptor,
                            10,
                            ThemeSettingsSerializer,
                            platformApps_d
                        )
                        bits = bits or 1024
                    }

                    11 -> {
                        channelMigrationPerformed_d = input.decodeSerializableElement(
                            descriptor,
                            11,
                            UpdateSettingsSerializer,
                            channelMigrationPerformed_d
                        )
                        bits = bits or 2048
                    }

                    12 -> {
                        extensionOnboardingShown_d = input.decodeSerializableElement(
                            descriptor,
                            12,
                            StateSerializer,
                            extensionOnboardingShown_d
                        )
                        bits = bits or 4096
                    }

                    13 -> {
                        authTokenData_d = input.decodeSerializableElement(
                            descriptor,
                            13,
                            TokenDataSerializer,
                            authTokenData_d
                        )
                        // Index 13 sets 8192 = 1 shl 13, the highest bit. A stream with all 14
                        // elements therefore yields a mask of 16383.
                        bits = bits or 8192
                    }

                    else -> throw c.b.UnknownFieldException(index)
                }
            }

            // Copies the loop locals into the vals, so each val is assigned exactly once on either
            // branch.
            config =
                config_d
            enableDebugLogs = enableDebugLogs_d
            unusedTimeoutMs = unusedTimeoutMs_d
            nextUpdateCheckTs = nextUpdateCheckTs_d
            channelRollbackMaxHistory =
                channelRollbackMaxHistory_d
            featureFlags = featureFlags_d
            proxy =
                proxy_d
            recentItemHistory =
                recentItemHistory_d
            toggleState =
                toggleState_d
            readyToImportConfig =
                readyToImportConfig_d
            platformApps =
                platformApps_d
            channelMigrationPerformed =
                channelMigrationPerformed_d
            extensionOnboardingShown =
                extensionOnboardingShown_d
            authTokenData =
                authTokenData_d
        }

        // Closes the structure only after the last element is read, and before the object is
        // built.
        input.endStructure(descriptor)
        // The constructor takes the mask first, then the 14 values in element-index order, then a
        // trailing null.
        return ToolboxSettings(
            bits,
            config,
            enableDebugLogs,
            unusedTimeoutMs,
            nextUpdateCheckTs,
            channelRollbackMaxHistory,
            featureFlags,
            proxy,
            recentItemHistory,
            toggleState,
            readyToImportConfig,
            platformApps,
            channelMigrationPerformed,
            extensionOnboardingShown,
            authTokenData,
            null
        )
    }

    /**
     * Element serializers in descriptor order. Position i must be the serializer that deserialize
     * uses for index i, including the nullable String at position 2.
     */
    override fun childSerializers(): kotlin.Array<c.b.KSerializer<*>> {
        return arrayOf(
            ConfigOptionsSerializer,
            c.b.d.BooleanSerializer,
            c.b.d.StringSerializer.nullable,
            c.b.d.IntSerializer,
            ItemListsSerializer,
            c.b.d.LinkedHashMapSerializer(
                c.b.d.StringSerializer,
                ToolboxItemSerializer
            ),
            ProxyConfigSerializer,
            PreferencesSerializer,
            ToggleStateSerializer,
            DownloadSettingsSerializer,
            ThemeSettingsSerializer,
            UpdateSettingsSerializer,
            StateSerializer,
            TokenDataSerializer
        )
    }

    /**
     * Returns whatever c.b.d.GU.a yields for this serializer.
     */
    override fun typeParametersSerializers(): kotlin.Array<c.b.KSerializer<*>> {
        return c.b.d.GU.a(this)
    }

    /**
     * Turns the string into a char array. A one-char string also has its single char XORed with 94
     * before decodeChars runs.
     */
    private fun splitChars(string: String): CharArray {
        val chars = string.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 94).toChar()
        }

        return chars
    }

    /**
     * XORs each char in place with key XOR a constant chosen by i % 7, then returns the interned
     * string. With key 127, position 0 uses 127 xor 73 = 54.
     */
    private fun decodeChars(key: Int, chars: CharArray): String {
        val size = chars.size
        var i = 0
        while (true) {
            if (i >= size) {
                return String(chars).intern()
            }

            // The seven constants repeat every seven chars, so positions 0 and 7 share a mask.
            chars[i] = (chars[i].code xor (key xor when (i % 7) {
                0 -> 73
                1 -> 69
                2 -> 16
                3 -> 3
                4 -> 17
                5 -> 66
                else -> 94
            })).toChar()
            ++i
        }
    }

    // Decodes the packed string table; after the first entry, each entry's length is the char before it.
    private fun buildStrings(): Array<String> {
        // One slot per decoded entry; count advances after each entry across both passes.
        val decoded = Array<String>(18, { "" })
        var count = 0
        var buffer = ""
        var length = buffer.length
        // First pass: the first entry is 7 chars long and decoded with key 127.
        var chunk = 7
        var offset = -1
        var key = 127
        var secondPart = false
        while (true) {
            // Steps past the length char that precedes each entry; from -1 it moves to 0 for the
            // first entry.
            offset++
            decoded[count++] = AppSettingsSerializer.decodeChars(key,
                AppSettingsSerializer.splitChars(buffer.substring(offset, offset + chunk)))
            offset += chunk
            if (offset < length) {
                // Reads the next entry's length from the char just after the current entry; the
                // loop's offset++ then skips that char.
                chunk = buffer[offset].code
                continue
            }
            // The second pass has ended, so every entry has been decoded.
            if (secondPart) {
                return decoded
            }
            // Switches to the second buffer, whose first entry is 13 chars long, with key 104.
            buffer = ""
            length = buffer.length
            chunk = 13
            offset = -1
            key = 104
            secondPart = true
        }
    }

    /**
     * The strings must be decoded first, because the descriptor's name and element names are taken
     * from them.
     */
    init {
        val strings = buildStrings();
        this.strings =
            strings
        // Serial name is strings[3]; the element count of 14 must match the addElement calls and
        // the indices in deserialize.
        descriptor =
            c.b.d.PluginGeneratedSerialDescriptor(
                strings[17 - 14],
                AppSettingsSerializer as c.b.d.GeneratedSerializer<*>,
                14
            ).apply {
                // The index expressions resolve to 12, 7, 10, 1, 15, 2, 4, 16, 6, 5, 14, 8, 9, 13
                // for elements 0 to 13. Each element is added with the flag true.
                addElement(strings[14 - 2], true)
                addElement(strings[8 - 1], true)
                addElement(strings[11 - 1], true)
                addElement(strings[2 - 1], true)
                addElement(strings[18 - 3], true)
                addElement(strings[3 - 1], true)
                addElement(strings[5 - 1], true)
                addElement(strings[17 - 1], true)
                addElement(strings[7 - 1], true)
                addElement(strings[6 - 1], true)
                addElement(strings[15 - 1], true)
                addElement(strings[9 - 1], true)
                addElement(strings[10 - 1], true)
                addElement(strings[14 - 1], true)
            }
    }
}
