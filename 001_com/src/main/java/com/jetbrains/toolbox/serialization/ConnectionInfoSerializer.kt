/*
 * Converts ConnectionInfo values to and from an encoder or decoder as one record of 27 indexed
 * elements. A table of 31 names is built on first use of the nested STRINGS object by XOR-decoding
 * two blocks of chunks, and the descriptor takes its element names from it. serialize opens the
 * output with the descriptor, hands field writing to ConnectionInfo.write$Self, then closes it.
 * deserialize either reads every element in index order or loops on indices the input supplies,
 * recording each element read as a bit in a mask that goes to the ConnectionInfo constructor. a()
 * lists the per-element serializers in that same index order.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.HL
import c.b.d.Hj
import c.b.d.Hy
import c.b.d.Il

/**
 * The element indices 0 to 26 must agree in three places: the order of the a() calls on the
 * descriptor, the indices passed in deserialize, and the order of the array returned by a().
 */
object ConnectionInfoSerializer : HJ<ConnectionInfo> {

    // Decrypts the string table; each chunk after the first of a block is prefixed by its length.
    private object STRINGS {
        /**
         * Holds the 31 decoded names, indexed by their position in decoding order.
         */
        val value: Array<String>

        init {
            // One slot per expected chunk; the unchecked cast at the end treats every slot as a
            // non-null String.
            val decoded = arrayOfNulls<String>(31)
            var count = 0
            var data = ""
            // The first block starts with a 6-character chunk and key 108; the second block
            // switches to 11 and key 127.
            var chunkLength = 6
            var key = 108
            var lastBlock = false
            // Starts at -1 because the loop increments before reading. With chunk length 6, the
            // first chunk is 0..5, pos then lands on 6, the length character of the next chunk,
            // and the next pass moves to 7 and reads from there.
            var pos = -1
            while (true) {
                pos++
                decoded[count++] = decrypt(key, unscramble(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                // Any character left in the block is the length of the next chunk, so each chunk
                // after the first is preceded by its length.
                if (pos < data.length) {
                    chunkLength = data[pos].code
                    continue
                }
                // lastBlock limits decoding to two blocks: the first time the data runs out it
                // switches blocks, the second time it stops.
                if (lastBlock) break
                data = ""
                chunkLength = 11
                key = 127
                pos = -1
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            value = decoded as Array<String>
        }

        /**
         * Index operator, so callers write STRINGS[n] to get the nth decoded name.
         */
        operator fun get(index: Int): String = value[index]

        private fun unscramble(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only a one-character chunk is changed here: its single character is XORed with 7,
            // and longer chunks pass through untouched.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 7).toChar()
            }
            return chars
        }

        /**
         * XORs each character with the key combined with a mask that cycles with the character's
         * position modulo 7. Index 8 therefore uses the same mask as index 1.
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 3
                    1 -> 37
                    2 -> 1
                    3 -> 34
                    4 -> 41
                    5 -> 68
                    else -> 7
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded names share one String instance.
            return String(chars).intern()
        }
    }

    /**
     * Builds the descriptor from the name at index 11, this serializer and an element count of 27.
     * Each a() call registers the next element, so the first call is element 0 and the last is
     * element 26. The false flag appears only on elements 0, 1, 12, 14 and 20.
     */
    override val descriptor: GB = H5(STRINGS[11], ConnectionInfoSerializer, 27).apply {
        a(STRINGS[3], false)
        a(STRINGS[16], false)
        a(STRINGS[4], true)
        a(STRINGS[0], true)
        a(STRINGS[22], true)
        a(STRINGS[14], true)
        a(STRINGS[29], true)
        a(STRINGS[12], true)
        a(STRINGS[1], true)
        a(STRINGS[7], true)
        a(STRINGS[28], true)
        a(STRINGS[8], true)
        a(STRINGS[30], false)
        a(STRINGS[20], true)
        a(STRINGS[15], false)
        a(STRINGS[13], true)
        a(STRINGS[5], true)
        a(STRINGS[6], true)
        a(STRINGS[10], true)
        a(STRINGS[17], true)
        a(STRINGS[19], false)
        a(STRINGS[25], true)
        a(STRINGS[2], true)
        a(STRINGS[24], true)
        a(STRINGS[18], true)
        a(STRINGS[23], true)
        a(STRINGS[27], true)
    }

    /**
     * Delegates to HK.a, passing this serializer.
     */
    override fun b(): Array<Gj<*>> = HK.a(this)

    /**
     * Opens the output with the descriptor, lets ConnectionInfo.write$Self emit the fields, and
     * closes with the same descriptor. Open, write, close must happen in that order.
     */
    override fun serialize(encoder: Hf, value: ConnectionInfo) {
        val desc = descriptor
        val output = encoder.b(desc)
        ConnectionInfo.`write$Self`(value, output, desc)
        output.a(desc)
    }

    /**
     * Any element that is never read keeps its initial null or 0. The seen mask is what tells the
     * constructor which elements were actually present.
     */
    override fun deserialize(decoder: Hd): ConnectionInfo {
        val desc = descriptor
        val input = decoder.e(desc)
        // bit n is set once element n has been read
        var seen = 0

        var id: String? = null
        var name: String? = null
        var categories: List<String>? = null
        var vendor: StringPair? = null
        var description: String? = null
        var orderValue: Map<String, String>? = null
        // Unlike the other locals, the Int element starts at 0 rather than null.
        var build: Int = 0
        var docsUrl: String? = null
        var changelogUrl: String? = null
        var releaseDate: String? = null
        var platformVersion: String? = null
        var fullTitle: String? = null
        var stringTable: Map<String, String>? = null
        var channelOrder: ChannelOrder? = null
        var requirement: String? = null
        var productInfo: ProductInfo? = null
        var descriptor: Descriptor? = null
        var itemList: List<Item>? = null
        var licenseInfo: LicenseInfo? = null
        var htmlOption: HtmlOption? = null
        var toolEntry: ToolEntry? = null
        var items1: ItemList? = null
        var items2: ItemList? = null
        var envelope: Envelope? = null
        var stringListPair: StringListPair? = null
        var productDescriptor: ProductDescriptor? = null
        var installArguments: InstallArguments? = null

        // When input.b() returns true, all 27 elements are read in fixed index order without
        // asking for indices, and seen is then set to 0x7fffffff. That mask has the low 31 bits
        // set, which covers every element.
        if (input.b()) {
            id = input.i(desc, 0)
            name = input.i(desc, 1)
            // List elements use an Hj wrapper around the item serializer, and the two map elements
            // use Hy with Il.b for both keys and values.
            categories = input.a(desc, 2, Hj(CategorySerializer)) as List<String>
            // Elements read through input.b are exactly those whose serializer in a() is wrapped
            // with Gx.a, and their results are cast to nullable types.
            vendor = input.b(desc, 3, StringPairSerializer) as StringPair?
            description = input.i(desc, 4)
            orderValue = input.a(desc, 5, Hy(Il.b, Il.b)) as Map<String, String>
            build = input.e(desc, 6)
            docsUrl = input.i(desc, 7)
            changelogUrl = input.i(desc, 8)
            releaseDate = input.i(desc, 9)
            platformVersion = input.i(desc, 10)
            stringTable = input.a(desc, 11, Hy(Il.b, Il.b)) as Map<String, String>
            fullTitle = input.i(desc, 12)
            channelOrder = input.a(desc, 13, ChannelOrderSerializer) as ChannelOrder
            requirement = input.i(desc, 14)
            productInfo = input.a(desc, 15, ProductInfoSerializer) as ProductInfo
            descriptor = input.b(desc, 16, DescriptorSerializer) as Descriptor?
            itemList = input.a(desc, 17, Hj(ItemSerializer)) as List<Item>
            licenseInfo = input.b(desc, 18, LicenseInfoSerializer) as LicenseInfo?
            htmlOption = input.b(desc, 19, HtmlOptionSerializer) as HtmlOption?
            toolEntry = input.a(desc, 20, ToolEntrySerializer) as ToolEntry
            items1 = input.b(desc, 21, ItemListSerializer) as ItemList?
            items2 = input.b(desc, 22, ItemListSerializer) as ItemList?
            envelope = input.b(desc, 23, EnvelopeSerializer) as Envelope?
            stringListPair = input.b(desc, 24, StringListPairSerializer) as StringListPair?
            productDescriptor = input.b(desc, 25, ProductDescriptorSerializer) as ProductDescriptor?
            installArguments = input.b(desc, 26, InstallArgumentsSerializer) as InstallArguments?
            seen = 0x7fffffff
        } else {
            // Otherwise the input names the next element index each time, and -1 ends the loop.
            // Elements may arrive in any order, and any index outside 0..26 throws bo.
            loop@ while (true) {
                when (val index = input.b(desc)) {
                    -1 -> break@loop
                    // Each branch sets bit n for element n; element 5, for example, sets 0x20,
                    // which is 1 shl 5.
                    0 -> {
                        seen = seen or 0x1
                        id = input.i(desc, 0)
                    }
                    1 -> {
                        seen = seen or 0x2
                        name = input.i(desc, 1)
                    }
                    2 -> {
                        seen = seen or 0x4
                        // In this path, reads of non-string elements also pass the value read so
                        // far, here categories, as an extra last argument.
                        categories = input.a(desc, 2, Hj(CategorySerializer), categories) as List<String>
                    }
                    3 -> {
                        seen = seen or 0x8
                        vendor = input.b(desc, 3, StringPairSerializer, vendor) as StringPair?
                    }
                    4 -> {
                        seen = seen or 0x10
                        description = input.i(desc, 4)
                    }
                    5 -> {
                        seen = seen or 0x20
                        orderValue = input.a(desc, 5, Hy(Il.b, Il.b), orderValue) as Map<String, String>
                    }
                    6 -> {
                        seen = seen or 0x40
                        build = input.e(desc, 6)
                    }
                    7 -> {
                        seen = seen or 0x80
                        docsUrl = input.i(desc, 7)
                    }
                    8 -> {
                        seen = seen or 0x100
                        changelogUrl = input.i(desc, 8)
                    }
                    9 -> {
                        seen = seen or 0x200
                        releaseDate = input.i(desc, 9)
                    }
                    10 -> {
                        seen = seen or 0x400
                        platformVersion = input.i(desc, 10)
                    }
                    11 -> {
                        seen = seen or 0x800
                        stringTable = input.a(desc, 11, Hy(Il.b, Il.b), stringTable) as Map<String, String>
                    }
                    12 -> {
                        seen = seen or 0x1000
                        fullTitle = input.i(desc, 12)
                    }
                    13 -> {
                        seen = seen or 0x2000
                        channelOrder = input.a(desc, 13, ChannelOrderSerializer, channelOrder) as ChannelOrder
                    }
                    14 -> {
                        seen = seen or 0x4000
                        requirement = input.i(desc, 14)
                    }
                    15 -> {
                        seen = seen or 0x8000
                        productInfo = input.a(desc, 15, ProductInfoSerializer, productInfo) as ProductInfo
                    }
                    16 -> {
                        seen = seen or 0x10000
                        descriptor = input.b(desc, 16, DescriptorSerializer, descriptor) as Descriptor?
                    }
                    17 -> {
                        seen = seen or 0x20000
                        itemList = input.a(desc, 17, Hj(ItemSerializer), itemList) as List<Item>
                    }
                    18 -> {
                        seen = seen or 0x40000
                        licenseInfo = input.b(desc, 18, LicenseInfoSerializer, licenseInfo) as LicenseInfo?
                    }
                    19 -> {
                        seen = seen or 0x80000
                        htmlOption = input.b(desc, 19, HtmlOptionSerializer, htmlOption) as HtmlOption?
                    }
                    20 -> {
                        seen = seen or 0x100000
                        toolEntry = input.a(desc, 20, ToolEntrySerializer, toolEntry) as ToolEntry
                    }
                    21 -> {
                        seen = seen or 0x200000
                        items1 = input.b(desc, 21, ItemListSerializer, items1) as ItemList?
                    }
                    22 -> {
                        seen = seen or 0x400000
                        items2 = input.b(desc, 22, ItemListSerializer, items2) as ItemList?
                    }
                    23 -> {
                        seen = seen or 0x800000
                        envelope = input.b(desc, 23, EnvelopeSerializer, envelope) as Envelope?
                    }
                    24 -> {
                        seen = seen or 0x1000000
                        stringListPair = input.b(desc, 24, StringListPairSerializer, stringListPair) as StringListPair?
                    }
                    25 -> {
                        seen = seen or 0x2000000
                        productDescriptor = input.b(desc, 25, ProductDescriptorSerializer, productDescriptor) as ProductDescriptor?
                    }
                    26 -> {
                        seen = seen or 0x4000000
                        installArguments = input.b(desc, 26, InstallArgumentsSerializer, installArguments) as InstallArguments?
                    }
                    else -> throw bo(index)
                }
            }
        }

        // Finishes reading with the descriptor after the last element, in both paths.
        input.a(desc)
        // The arguments follow element index order, with the seen mask first and a trailing null
        // after installArguments.
        return ConnectionInfo(seen, id, name, categories, vendor, description, orderValue, build, docsUrl, changelogUrl, releaseDate, platformVersion, stringTable, fullTitle, channelOrder, requirement, productInfo, descriptor, itemList, licenseInfo, htmlOption, toolEntry, items1, items2, envelope, stringListPair, productDescriptor, installArguments, null)
    }

    /**
     * Returns the serializers in element index order: Il.b for the string elements, HL.b for
     * element 6 (read with input.e), and Gx.a wrappers for elements 3, 16, 18, 19 and 21 to 26.
     */
    override fun a(): Array<Gj<*>> = arrayOf(
            Il.b,
            Il.b,
            Hj(CategorySerializer),
            Gx.a(StringPairSerializer),
            Il.b,
            Hy(Il.b, Il.b),
            HL.b,
            Il.b,
            Il.b,
            Il.b,
            Il.b,
            Hy(Il.b, Il.b),
            Il.b,
            ChannelOrderSerializer,
            Il.b,
            ProductInfoSerializer,
            Gx.a(DescriptorSerializer),
            Hj(ItemSerializer),
            Gx.a(LicenseInfoSerializer),
            Gx.a(HtmlOptionSerializer),
            ToolEntrySerializer,
            Gx.a(ItemListSerializer),
            Gx.a(ItemListSerializer),
            Gx.a(EnvelopeSerializer),
            Gx.a(StringListPairSerializer),
            Gx.a(ProductDescriptorSerializer),
            Gx.a(InstallArgumentsSerializer)
    )
}
