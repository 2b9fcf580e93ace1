/*
 * Converts ItemList3 to and from a structure with one optional element, a list of PageEntry values
 * each handled by PageEntrySerializer. Writing is handed to ItemList3.writeSelf between
 * beginStructure and endStructure. Reading records in a one-bit mask whether the list element was
 * seen, and that bit chooses which constructor is called.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
internal object PageListSerializer : GeneratedSerializer<ItemList3> {
    override val descriptor: SerialDescriptor

    init {
        val buf = "\u7e678\ub478\u1c69á®ƒ?ù¨§îº°ğ»µm\u6c7aÂ͹\ue5be«アë°¸Æ ¥×‹Ú‹¢Î¥ïˆŒì—¸à©‹Ä¹âƒû†россÏ°ğ¼º~ğ¾ªè²Ğå½áº¨"
        // The serial name and the element name are slices of one string. True marks the single
        // list element as optional, so input may leave it out.
        descriptor = PluginGeneratedSerialDescriptor(buf.substring(0, 25), this, 1).apply {
            addElement(buf.substring(25, 30), true)
        }
    }

    override fun childSerializers(): Array<out KSerializer<*>> {
        return arrayOf(ListSerializer(PageEntrySerializer))
    }

    override fun serialize(encoder: Encoder, value: ItemList3) {
        val output = encoder.beginStructure(descriptor)
        ItemList3.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ItemList3 {
        var local0: List<PageEntry>? = null
        var bitMask0 = 0
        decoder.beginStructure(descriptor).run {
            // Sequential mode always reads the list, so the mask is filled and the constructor
            // that takes the decoded list is used.
            if (decodeSequentially()) {
                local0 = decodeSerializableElement(descriptor, 0, ListSerializer(PageEntrySerializer))
                bitMask0 = 0x7fffffff
            } else {
                loop@ while (true) {
                    when (val index = decodeElementIndex(descriptor)) {
                        -1 -> break@loop
                        0 -> {
                            // A repeated list element receives the earlier list as its old value.
                            local0 = decodeSerializableElement(descriptor, 0, ListSerializer(PageEntrySerializer), local0)
                            bitMask0 = bitMask0 or 0x1
                        }
                        else -> throw UnknownFieldException(index)
                    }
                }
            }
            endStructure(descriptor)
        }
        // The list element is optional; when it is absent the constructor's default applies
        return if ((bitMask0 and 0x1) == 0) ItemList3() else ItemList3(local0!!)
    }

}
