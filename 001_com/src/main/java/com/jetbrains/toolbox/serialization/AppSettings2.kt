/*
 * Holds four optional settings sections and their JSON round trip together with
 * AppSettingsSerializer, which writes through write$Self and rebuilds through the seen1
 * constructor. On reading, a field takes the decoded value only when its seen1 bit is set and
 * AppDescriptor.key is non-null; otherwise it falls back to its default. On writing, a field equal
 * to its default is skipped unless the encoder asks for defaults. toString draws its labels from
 * the strings table, which the companion fills once through unpack and initString when it loads.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

/**
 * The primary constructor's defaults are the same values write$Self treats as defaults: null for
 * three fields and an empty NameList2() for customNames.
 */
@Serializable
class AppSettings2(intellijPlatform: LauncherSettings? = null, extraJson: JsonObject? = null, customNames: NameList2 = NameList2(), shellScripts: SettingsData2? = null) {
    @SerialName("intellij_platform")
    var intellijPlatform: LauncherSettings? = intellijPlatform
    var extraJson: JsonObject? = extraJson
    @SerialName("custom_names")
    var customNames: NameList2 = customNames
    @SerialName("shell_scripts")
    var shellScripts: SettingsData2? = shellScripts

    /**
     * Bit i of seen1 (1, 2, 4, 8) marks element i as read; for example, a read that met only
     * intellijPlatform and customNames passes seen1 = 1 or 4 = 5, so extraJson and shellScripts
     * stay null. The marker argument is ignored.
     */
    constructor(
        seen1: Int,
        intellijPlatform: LauncherSettings?,
        extraJson: JsonObject?,
        customNames: NameList2?,
        shellScripts: SettingsData2?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this() {
        // Decoded values are only taken over while AppDescriptor.key is set
        val flowKey = AppDescriptor.key
        this.intellijPlatform = if ((seen1 and 1) != 0 && flowKey != null) intellijPlatform else null
        this.extraJson = if ((seen1 and 2) != 0 && flowKey != null) extraJson else null
        // When bit 4 is set and the key is present, a null customNames makes !! throw
        // NullPointerException; otherwise a fresh empty NameList2 is used.
        this.customNames = if ((seen1 and 4) != 0 && flowKey != null) customNames!! else NameList2()
        this.shellScripts = if ((seen1 and 8) != 0 && flowKey != null) shellScripts else null
    }

    override fun toString(): String {
        // The labels come from table slots 1, 2, 7 and 0 in that order, so the output depends on
        // those slots being filled.
        return buildString { append(strings[1]).append(intellijPlatform).append(strings[2]).append(extraJson).append(strings[7]).append(customNames).append(strings[0]).append(shellScripts).append("") }
    }

    override fun hashCode(): Int {
        var result = intellijPlatform?.hashCode() ?: 0
        // Calling hashCode on the nullable extraJson yields 0 for null, matching the ?: 0 used for
        // the other nullable fields.
        result = result * 31 + extraJson.hashCode()
        result = result * 31 + customNames.hashCode()
        result = result * 31 + (shellScripts?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The same four properties are compared here as are hashed above, so objects that are
        // equal always hash equally.
        if(other !is AppSettings2) return false
        val e = other
        return  intellijPlatform == e.intellijPlatform
                && extraJson == e.extraJson
                && customNames == e.customNames
                && shellScripts == e.shellScripts
    }

    companion object {
        /**
         * The inner unpack call fills slots from index 0 and returns the next free index, and the
         * outer call starts there, so the second batch follows the first in the nine slots.
         */
        private val strings: Array<String> = arrayOfNulls<String>(9).let { target ->
            unpack("", 14, 66, target, unpack("", 15, 110, target, 0))
            // The unchecked cast only holds if the two unpack calls together filled every slot.
            @Suppress("UNCHECKED_CAST")
            target as Array<String>
        }

        @JvmStatic
        fun `write$Self`(self: AppSettings2, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Indices 0 to 3 here must match the element order of
            // AppSettingsSerializer.descriptor.
            if (self.intellijPlatform != null || output.shouldEncodeElementDefault(serialDesc, 0) != false) output.encodeNullableSerializableElement(serialDesc, 0, ProductSerializer, self.intellijPlatform)
            if (self.extraJson != null || output.shouldEncodeElementDefault(serialDesc, 1) != false) output.encodeNullableSerializableElement(serialDesc, 1, JsonObjectSerializer, self.extraJson)
            // The comparison is by equals against a new NameList2(), so a list equal to the empty
            // default is left out unless defaults are requested.
            if (self.customNames != NameList2() || output.shouldEncodeElementDefault(serialDesc, 2) != false) output.encodeSerializableElement(serialDesc, 2, ItemListSerializer2, self.customNames)
            if (self.shellScripts != null || output.shouldEncodeElementDefault(serialDesc, 3) != false) output.encodeNullableSerializableElement(serialDesc, 3, SettingsSerializer2, self.shellScripts)
        }

        // Splits the length-prefixed chunks of a packed string and decodes each one
        private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var offset = 0
            while (true) {
                // Every chunk from one call is decoded with the same key.
                target[index++] = initString(packed.substring(offset, offset + length), key)
                offset += length
                if (offset >= packed.length) return index
                // The next chunk's length is the code of the character just after the previous
                // chunk, and that character is skipped. For example, with firstLength 3 and a
                // fourth character of code 2, the chunks are [0,3) and [4,6). The method returns
                // the index past the last slot written.
                length = packed[offset].code
                offset++
            }
        }

        private fun initString(s: String, i: Int): String {
            val cArr = s.toCharArray()
            if (cArr.size < 2) {
                // A one-character string is XORed with 109 here and then XORed again by the loop
                // below.
                cArr[0] = (cArr[0].code xor 109).toChar()
            }
            val length = cArr.size
            var i2 =  0
            while (length > i2) {
                val c= cArr[i2]
                // The per-position constant cycles every seven characters and is combined with key
                // i before the XOR.
                val i4= when(i2%7){
                    0    -> 21
                    1    -> 62
                    2    -> 123
                    3    -> 3
                    4    -> 59
                    5    -> 89
                    else -> 109
                }

                cArr[i2] = (c.code xor (i xor i4)).toChar()
                i2++
            }
            return String(cArr).intern()
        }
    }
}
