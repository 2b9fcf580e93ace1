/*
 * Holds one application's install settings as a serializable data class with defaults for all ten
 * properties, and prints itself as JSON. The companion first fills a string table by XOR-decoding
 * two length-prefixed segments. It then provides writeSelf, which writes each property to a
 * CompositeEncoder only when the value differs from its constructor default or the encoder asks
 * for defaults. The element indices 0 to 9 used by writeSelf follow the constructor's property
 * order.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.LinkedHashMapSerializer
import kotlinx.serialization.internal.StringSerializer

@Serializable
data class InstallConfig(
        var appInfo: UpdateFilter = UpdateFilter(),
        @SerialName("install_automatically") var installAutomatically: Boolean = false,
        @SerialName("custom_name") var customName: String? = null,
        @SerialName("shell_script_name") val shellScriptName: String? = null,
        @SerialName("run_as_administrator") val runAsAdministrator: Boolean = false,
        var entries: MutableList<StringWrapper> = mutableListOf(),
        @SerialName("after_install") val afterInstall: MutableMap<String, Toggle> = mutableMapOf(),
        @SerialName("before_uninstall") val beforeUninstall: MutableMap<String, Toggle> = mutableMapOf(),
        var options: BuildInfo? = null,
        @Deprecated("Use history tracker") @SerialName("active-application") var activeApplication: NameList? = null
) {
    /**
     * Encodes with this class's serializer through the Json from ProjectSettings2.json(), so that
     * Json's settings decide details such as whether defaults appear.
     */
    override fun toString() = ProjectSettings2.json().encodeToString(serializer(), this)

    companion object {
        // Decoded string table
        private val strings: Array<String> = object {
            // Thirteen slots are filled in order by decode, and getValue hands the array out cast
            // as non-null.
            val array = arrayOfNulls<String>(13)
            var array_index = 0

            // c is the length of the next chunk and offset points at the prefix character;
            // starting at -1 lets the first increment land on index 0.
            var str = ""
            var length = str.length

            var c = 10.toChar()
            var offset = -1
            var buffer = CharArray(0)
            var xor = 13

            // Each pass skips the prefix, decodes c characters and moves offset past them. With c
            // = 10, the first pass reads str[0 until 10] and leaves offset at 10, so str[10]
            // becomes the next length. When a segment runs out, the second segment starts with
            // length 24 and key 6, and the loop ends after that segment.
            fun decode() {
                while (true) {
                    offset++

                    buffer = str.substring(offset, offset + c.code).toXorBuffer()
                    buffer.decodeString(xor)
                            .let {
                                array[array_index++] = it

                                offset += c.code
                            }

                    if (offset < length) {
                        c = str[offset]
                        continue
                    }

                    // the second segment uses another key; after it the table is complete
                    if (xor == 6) break

                    str = ""
                    length = str.length

                    c = 24.toChar()
                    offset = -1
                    xor = 6
                }
            }

            // Only one-character chunks get an extra XOR with 39 before the positional decoding.
            fun String.toXorBuffer(): CharArray = this.toCharArray().also {
                if (it.size < 2) {
                    it[0] = it[0].code.xor(39).toChar()
                }
            }

            // XORs each character with the segment key and a value chosen by index mod 7. For
            // example, index 8 gives 8 % 7 = 1, so 71 is used, and index 6 falls to else and uses
            // 39. Interning makes equal results share one instance.
            fun CharArray.decodeString(xor: Int): String {
                for (i1 in indices) {
                    this[i1] = (this[i1].code xor xor xor when (i1 % 7) {
                        5 -> 80
                        1 -> 71
                        2 -> 69
                        3 -> 7
                        4 -> 101
                        0 -> 50
                        else -> 39
                    }).toChar()
                }
                return String(this).intern()
            }

            fun getValue(): Array<String> {
                decode()
                @Suppress("UNCHECKED_CAST")
                return array as Array<String>
            }
        }.getValue()

        // Expects hb to come from beginStructure on gb and leaves endStructure to the caller.
        @JvmStatic
        fun writeSelf(f: InstallConfig, hb: CompositeEncoder, gb: SerialDescriptor) {
            // Compares with a fresh UpdateFilter() through equals. If they are equal and defaults
            // are not requested, the key is omitted, and a reader falls back to the same default.
            if (f.appInfo != UpdateFilter() || hb.shouldEncodeElementDefault(gb, 0)) {
                hb.encodeSerializableElement(gb, 0, ResponseSerializer, f.appInfo)
            }
            if (f.installAutomatically || hb.shouldEncodeElementDefault(gb, 1)) {
                hb.encodeBooleanElement(gb, 1, f.installAutomatically)
            }
            if (f.customName != null || hb.shouldEncodeElementDefault(gb, 2)) {
                hb.encodeNullableSerializableElement(gb, 2, StringSerializer, f.customName)
            }
            if (f.shellScriptName != null || hb.shouldEncodeElementDefault(gb, 3)) {
                hb.encodeNullableSerializableElement(gb, 3, StringSerializer, f.shellScriptName)
            }
            if (f.runAsAdministrator || hb.shouldEncodeElementDefault(gb, 4)) {
                hb.encodeBooleanElement(gb, 4, f.runAsAdministrator)
            }
            // Compares with a new empty list, so only a non-empty list is written, each entry
            // through ItemSerializer4.
            if (f.entries != mutableListOf<StringWrapper>() || hb.shouldEncodeElementDefault(gb, 5)) {
                hb.encodeSerializableElement(gb, 5, ArrayListSerializer(ItemSerializer4), f.entries)
            }
            // Map equality ignores order, so any non-empty map is written. LinkedHashMapSerializer
            // keeps insertion order in the output.
            if (f.afterInstall != mutableMapOf<String, Toggle>() || hb.shouldEncodeElementDefault(gb, 6)) {
                hb.encodeSerializableElement(gb, 6, LinkedHashMapSerializer(StringSerializer, ToggleSerializer), f.afterInstall)
            }
            if (f.beforeUninstall != mutableMapOf<String, Toggle>() || hb.shouldEncodeElementDefault(gb, 7)) {
                hb.encodeSerializableElement(gb, 7, LinkedHashMapSerializer(StringSerializer, ToggleSerializer), f.beforeUninstall)
            }
            if (f.options != null || hb.shouldEncodeElementDefault(gb, 8)) {
                hb.encodeNullableSerializableElement(gb, 8, BuildInfoSerializer, f.options)
            }
            // The deprecated field is still written whenever it is set.
            if (f.activeApplication != null || hb.shouldEncodeElementDefault(gb, 9)) {
                hb.encodeNullableSerializableElement(gb, 9, NameListSerializer, f.activeApplication)
            }
        }
    }
}
