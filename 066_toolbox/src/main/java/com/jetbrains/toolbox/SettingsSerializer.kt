/*
 * Converts SettingsData to and from an encoded form with thirteen elements, indexes 0 through 12.
 * Each element is read with its own serializer or a primitive call on the decoder handle.
 * serialize hands the encoder-side handle to SettingsData.writeSelf. deserialize fills thirteen
 * locals plus a presence bitmask and passes them, in index order, to the SettingsData constructor.
 * The descriptor is built in init from names recovered by unpack, unmask and decode. Its element
 * count of 13 matches the thirteen a calls, the thirteen entries returned by a() and the highest
 * index 12 accepted in deserialize.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HD
import c.b.d.HJ
import c.b.d.HK
import c.b.d.HL
import c.b.d.Il
import com.jetbrains.toolbox.serialization.ItemGroup
import com.jetbrains.toolbox.serialization.ItemGroupSerializer
import com.jetbrains.toolbox.serialization.ProfileKind
import com.jetbrains.toolbox.serialization.ProfileKindSerializer
import com.jetbrains.toolbox.serialization.ProxyConfig
import com.jetbrains.toolbox.serialization.ProxyConfigSerializer2
import com.jetbrains.toolbox.serialization.ProxySettings
import com.jetbrains.toolbox.serialization.ProxySettingsSerializer
import com.jetbrains.toolbox.serialization.ServerConfig
import com.jetbrains.toolbox.serialization.ServerConfigSerializer
import com.jetbrains.toolbox.serialization.ToggleState
import com.jetbrains.toolbox.serialization.ToggleStateSerializer
import com.jetbrains.toolbox.serialization.UiSettings
import com.jetbrains.toolbox.serialization.UiSettingsSerializer
import com.jetbrains.toolbox.serialization.UpdateInfo
import com.jetbrains.toolbox.serialization.UpdateInfoSerializer
import com.jetbrains.toolbox.serialization.UpdateOptions
import com.jetbrains.toolbox.serialization.UpdateOptionsSerializer

object SettingsSerializer : HJ<SettingsData> {
    private val strings: Array<String>

    override val descriptor: GB

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }

    override fun serialize(encoder: Hf, value: SettingsData) {
        val descriptor: GB = SettingsSerializer.descriptor
        // The same descriptor goes to encoder.b, to writeSelf and to the closing output.a call,
        // and writeSelf runs between the two handle calls.
        val output: Hb = encoder.b(descriptor)
        SettingsData.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Hd): SettingsData {
        val descriptor: GB = SettingsSerializer.descriptor
        // Index i sets bit 1 shl i. For example, reading indexes 1, 3 and 12 gives 2 or 8 or
        // 0x1000 = 0x100A. The one-pass branch uses Int.MAX_VALUE instead.
        var mask = 0
        var profileKind: ProfileKind? = null
        // When index 1 or 3 never arrives, flag and number keep false and 0 and their bits stay
        // clear.
        var flag = false
        var text: String? = null
        var number = 0
        var serverConfig: ServerConfig? = null
        var proxySettings: ProxySettings? = null
        var toggleState: ToggleState? = null
        var updateInfo: UpdateInfo? = null
        var uiSettings: UiSettings? = null
        var updateOptions: UpdateOptions? = null
        var proxyConfig: ProxyConfig? = null
        var itemGroup: ItemGroup? = null
        var extraInfo: ExtraInfo? = null
        var input: G9 = decoder.e(descriptor)
        // When input.b() is true, each element is read exactly once in the fixed order 0 to 12,
        // with no index checks.
        if (input.b()) {
            profileKind = input.a(descriptor, 0, ProfileKindSerializer) as ProfileKind?
            flag = input.a(descriptor, 1)
            // Only index 2 goes through input.b with Il.b instead of input.a, and its result is
            // kept as a nullable String.
            text = input.b(descriptor, 2, Il.b) as String?
            number = input.e(descriptor, 3)
            serverConfig = input.a(descriptor, 4, ServerConfigSerializer) as ServerConfig?
            proxySettings = input.a(descriptor, 5, ProxySettingsSerializer) as ProxySettings?
            toggleState = input.a(descriptor, 6, ToggleStateSerializer) as ToggleState?
            updateInfo = input.a(descriptor, 7, UpdateInfoSerializer) as UpdateInfo?
            uiSettings = input.a(descriptor, 8, UiSettingsSerializer) as UiSettings?
            updateOptions = input.a(descriptor, 9, UpdateOptionsSerializer) as UpdateOptions?
            proxyConfig = input.a(descriptor, 10, ProxyConfigSerializer2) as ProxyConfig?
            itemGroup = input.a(descriptor, 11, ItemGroupSerializer) as ItemGroup?
            extraInfo = input.a(descriptor, 12, ExtraInfoSerializer) as ExtraInfo?
            mask = Int.MAX_VALUE
        } else {
            loop0@
            while (true) {
                // Indexes may arrive in any order. -1 ends the loop, and any value outside 0..12
                // throws bo carrying that index.
                val index = input.b(descriptor)
                when (index) {
                    -1 -> break@loop0
                    0 ->
                        {
                            // Object-valued elements pass their current local back into the read
                            // call, so a repeated index hands over the earlier value.
                            profileKind = input.a(descriptor, 0, ProfileKindSerializer, profileKind) as ProfileKind?
                            mask = mask or 1
                        }
                    1 ->
                        {
                            // The primitive reads take no earlier value, so a repeated index 1 or
                            // 3 simply overwrites the local.
                            flag = input.a(descriptor, 1)
                            mask = mask or 2
                        }
                    2 ->
                        {
                            text = input.b(descriptor, 2, Il.b, text) as String?
                            mask = mask or 4
                        }
                    3 ->
                        {
                            number = input.e(descriptor, 3)
                            mask = mask or 8
                        }
                    4 ->
                        {
                            serverConfig = input.a(descriptor, 4, ServerConfigSerializer, serverConfig) as ServerConfig?
                            mask = mask or 0x10
                        }
                    5 ->
                        {
                            proxySettings = input.a(descriptor, 5, ProxySettingsSerializer, proxySettings) as ProxySettings?
                            mask = mask or 0x20
                        }
                    6 ->
                        {
                            toggleState = input.a(descriptor, 6, ToggleStateSerializer, toggleState) as ToggleState?
                            mask = mask or 0x40
                        }
                    7 ->
                        {
                            updateInfo = input.a(descriptor, 7, UpdateInfoSerializer, updateInfo) as UpdateInfo?
                            mask = mask or 0x80
                        }
                    8 ->
                        {
                            uiSettings = input.a(descriptor, 8, UiSettingsSerializer, uiSettings) as UiSettings?
                            mask = mask or 0x100
                        }
                    9 ->
                        {
                            updateOptions = input.a(descriptor, 9, UpdateOptionsSerializer, updateOptions) as UpdateOptions?
                            mask = mask or 0x200
                        }
                    10 ->
                        {
                            proxyConfig = input.a(descriptor, 10, ProxyConfigSerializer2, proxyConfig) as ProxyConfig?
                            mask = mask or 0x400
                        }
                    11 ->
                        {
                            itemGroup = input.a(descriptor, 11, ItemGroupSerializer, itemGroup) as ItemGroup?
                            mask = mask or 0x800
                        }
                    12 ->
                        {
                            extraInfo = input.a(descriptor, 12, ExtraInfoSerializer, extraInfo) as ExtraInfo?
                            mask = mask or 0x1000
                        }
                    else -> throw bo(index)
                }
            }
        }
        input.a(descriptor)
        // After the mask, the arguments follow element order 0 to 12, and the final argument is
        // null, as in ItemListSerializer2.
        return SettingsData(mask, profileKind, flag, text, number, serverConfig, proxySettings, toggleState, updateInfo, uiSettings, updateOptions, proxyConfig, itemGroup, extraInfo, null)
    }

    override fun a(): Array<Gj<*>> {
        // The positions must follow element order: HD.b pairs with the boolean read at index 1,
        // Gx.a(Il.b) with index 2 and HL.b with the Int read at index 3.
        return arrayOf<Gj<*>>(ProfileKindSerializer, HD.b, Gx.a(Il.b), HL.b, ServerConfigSerializer, ProxySettingsSerializer, ToggleStateSerializer, UpdateInfoSerializer, UiSettingsSerializer, UpdateOptionsSerializer, ProxyConfigSerializer2, ItemGroupSerializer, ExtraInfoSerializer)
    }

    // Reads one packed segment: each entry is preceded by its length, except the first one
    private fun unpack(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var pos = 0
        while (true) {
            // After each entry, the next char's code gives the following entry's length. For
            // example, with firstLength 3 and a data string of length 6 whose char at position 3
            // has code 2, the entries are taken from 0..3 and 4..6, and the method returns start +
            // 2.
            out[count++] = decode(key, unmask(data.substring(pos, pos + length)))
            pos += length
            if (pos >= data.length) {
                return count
            }
            length = data[pos].code
            pos++
        }
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        // Only single-char entries get the extra XOR with 0x2e; longer entries pass through
        // unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2e).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 55
                1 -> 104
                2 -> 79
                3 -> 81
                4 -> 120
                5 -> 7
                else -> 46
            }
            // For example, with key 70 at index 4 the salt is 120, so every such char is XORed
            // with 70 xor 120 = 62. Applying the same XOR twice gives back the original char.
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        // intern makes equal names share one String instance.
        return String(chars).intern()
    }

    init {
        // Serial and element names are stored in two masked segments
        val table = arrayOfNulls<String>(17)
        val count = unpack("", 24, 70, table, 0)
        unpack("", 6, 112, table, count)
        @Suppress("UNCHECKED_CAST")
        strings = table as Array<String>
        // The order of the a calls below sets element order: strings[3] becomes element 0 and
        // strings[11] element 12. Every call here passes true, while ItemListSerializer2 passes
        // false.
        val generated = H5(strings[0], this, 13)
        generated.a(strings[3], true)
        generated.a(strings[1], true)
        generated.a(strings[6], true)
        generated.a(strings[14], true)
        generated.a(strings[12], true)
        generated.a(strings[10], true)
        generated.a(strings[8], true)
        generated.a(strings[4], true)
        generated.a(strings[9], true)
        generated.a(strings[13], true)
        generated.a(strings[15], true)
        generated.a(strings[2], true)
        generated.a(strings[11], true)
        descriptor = generated
    }
}
