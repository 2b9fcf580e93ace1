/*
 * Reads and writes Channel values as a structure of 25 elements. Element names come from a table
 * of 29 strings, decoded once when the object initialises, and the descriptor is built from those
 * strings. Writing opens a composite on the encoder, passes it to Channel.a and then closes it.
 * Reading either takes every element in order, or asks the decoder for element indices one at a
 * time. In both paths a bit is recorded for each element read, and that bit mask is passed to the
 * Channel constructor.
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
import c.b.d.HK
import c.b.d.Hj
import c.b.d.Hy
import c.b.d.Il

object ChannelSerializer2 : HJ<Channel> {
    /**
     * Declared before descriptor because an object's property initialisers run top to bottom and
     * buildDescriptor reads this array; if the two lines were swapped, the array would not yet be
     * set when the descriptor is built.
     */
    private val strings: Array<String> = buildStrings()
    /**
     * Built once; the element indices 0 to 24 used by serialize and deserialize follow the order
     * set up in buildDescriptor.
     */
    override val descriptor: GB = buildDescriptor()

    private fun buildStrings(): Array<String> {
        // There are 29 slots shared by both blocks; index keeps running across the blocks, so
        // entries from the second block land right after those from the first.
        val result = Array(29) { "" }
        var index = 0
        var source = ""
        var length = source.length
        // Only the first chunk of each block has a fixed length (14 here, 17 in the second block);
        // every later length is read from the source itself.
        var decodedLength = 14
        var i = -1
        // First block: every chunk after the first is preceded by its length, decoded with seed 107
        while (true) {
            // Starting i at -1 makes the first chunk begin at 0; on later passes this increment
            // steps over the length character read at source[i].
            i++
            val chunk = source.substring(i, i + decodedLength)
            val decoded = xorDecode(107, toXorChars(chunk))
            result[index++] = decoded
            i += decodedLength
            if (i >= length) {
                break
            }
            // For example, a character with code 9 at i announces a nine-character chunk starting
            // at i + 1.
            decodedLength = source[i].code
        }
        // Second block, decoded with seed 42
        source = ""
        length = source.length
        // The second block has the same layout as the first but a first-chunk length of 17 and
        // seed 42.
        decodedLength = 17
        i = -1
        while (true) {
            i++
            val chunk = source.substring(i, i + decodedLength)
            result[index++] = xorDecode(42, toXorChars(chunk))
            i += decodedLength
            if (i >= length) {
                break
            }
            decodedLength = source[i].code
        }
        return result
    }

    /**
     * Each call to a below defines the next element, from element 0 down to element 24, so
     * reordering the calls shifts every index that deserialize and a() rely on.
     */
    private fun buildDescriptor(): GB {
        val strings = strings
        // H5 receives the structure name, this serializer and the element count 25, which matches
        // the number of a calls below and the length of the array returned by a().
        return H5(strings[22], this, 25).apply {
            a(strings[20], false)
            a(strings[11], false)
            // The second argument is true only on this line and the next one, that is, for
            // elements 2 and 3.
            a(strings[13], true)
            a(strings[5], true)
            a(strings[9], false)
            a(strings[28], false)
            a(strings[26], false)
            a(strings[18], false)
            a(strings[16], false)
            a(strings[0], false)
            a(strings[4], false)
            a(strings[17], false)
            a(strings[8], false)
            a(strings[2], false)
            a(strings[1], false)
            a(strings[19], false)
            a(strings[14], false)
            a(strings[23], false)
            a(strings[21], false)
            a(strings[12], false)
            a(strings[3], false)
            a(strings[10], false)
            a(strings[15], false)
            a(strings[6], false)
            a(strings[27], false)
        }
    }

    /**
     * Channel.a writes the fields between opening and closing the composite, and the same
     * descriptor is used for all three calls.
     */
    override fun serialize(encoder: Hf, value: Channel) {
        val composite = encoder.b(descriptor)
        Channel.a(value, composite, descriptor)
        composite.a(descriptor)
    }

    /**
     * Each field starts at null or false and keeps that value if its element never appears. The
     * mask i gets bit 1 shl index for each element read, so reading only elements 0 and 3 gives 1
     * or 8 = 9.
     */
    override fun deserialize(decoder: Hd): Channel {
        val descriptor = descriptor
        var i = 0
        var productCode: String? = null
        var productInfo: ProductInfo2? = null
        var firstFlag = false
        var progressState: ProgressState? = null
        var secondString: String? = null
        var pluginsRepository: String? = null
        var secondFlag = false
        var thirdFlag = false
        var fourthString: String? = null
        var appSettings: AppSettings2? = null
        var fourthFlag = false
        var supportsPreReleases = false
        var fifthFlag = false
        var installationFolderConfig: InstallConfig? = null
        var fifthString: String? = null
        var modeOption: ModeOption? = null
        var firstFeedItem: TimedFeedItem? = null
        var secondFeedItem: TimedFeedItem? = null
        var thirdFeedItem: TimedFeedItem? = null
        var serviceConnectionInfo: AppDescriptor? = null
        // Read once; whether it is null decides both whether the in-order pass finishes decoding
        // and how the index loop below advances.
        val key = AppDescriptor.getKey()
        var stringPairs: List<*>? = null
        var session: Session? = null
        var pageItem: PageItem? = null
        var pageItems: List<*>? = null
        var pageItemMap: Map<*, *>? = null

        val composite = decoder.e(descriptor)
        var decodedInOrder = false
        // When the composite reports in-order decoding, all 25 elements are read by position
        // without asking for indices.
        if (composite.b()) {
            productCode = composite.i(descriptor, 0)
            productInfo = composite.a(descriptor, 1, ItemSerializer6) as ProductInfo2?
            firstFlag = composite.a(descriptor, 2)
            // Elements read with b are exactly those whose serializer in a() is wrapped in Gx.a;
            // elements read with a use an unwrapped serializer.
            progressState = composite.b(descriptor, 3, ProgressStateSerializer) as ProgressState?
            secondString = composite.i(descriptor, 4)
            pluginsRepository = composite.i(descriptor, 5)
            secondFlag = composite.a(descriptor, 6)
            thirdFlag = composite.a(descriptor, 7)
            fourthString = composite.i(descriptor, 8)
            appSettings = composite.a(descriptor, 9, AppSettingsSerializer) as AppSettings2?
            fourthFlag = composite.a(descriptor, 10)
            supportsPreReleases = composite.a(descriptor, 11)
            fifthFlag = composite.a(descriptor, 12)
            installationFolderConfig = composite.b(descriptor, 13, ItemSerializer5) as InstallConfig?
            fifthString = composite.i(descriptor, 14)
            modeOption = composite.a(descriptor, 15, SessionRequestSerializer) as ModeOption?
            firstFeedItem = composite.b(descriptor, 16, ProjectWrapperSerializer) as TimedFeedItem?
            secondFeedItem = composite.b(descriptor, 17, ProjectWrapperSerializer) as TimedFeedItem?
            thirdFeedItem = composite.b(descriptor, 18, ProjectWrapperSerializer) as TimedFeedItem?
            serviceConnectionInfo = composite.b(descriptor, 19, ConnectionInfoSerializer) as AppDescriptor?
            stringPairs = composite.a(descriptor, 20, Hj(StringPairSerializer4)) as List<*>?
            session = composite.a(descriptor, 21, SessionSerializer) as Session?
            pageItem = composite.b(descriptor, 22, PayloadSerializer2) as PageItem?
            pageItems = composite.a(descriptor, 23, Hj(PayloadSerializer2)) as List<*>?
            pageItemMap = composite.a(descriptor, 24, Hy(Il.b, PayloadSerializer2)) as Map<*, *>?
            i = Int.MAX_VALUE
            // The mask has just been set to Int.MAX_VALUE, marking every element as seen. The pass
            // counts as complete only if the key is non-null; otherwise the index loop below runs
            // as well.
            decodedInOrder = key != null
        }
        if (!decodedInOrder) {
            loop@ while (true) {
                // An index of -1 ends decoding, and any index outside 0 to 24 throws bo(index).
                var index = composite.b(descriptor)
                // Without a key, every field after the one read is decoded too, up to the last one
                while (true) {
                    when (index) {
                        -1 -> break@loop
                        0 -> {
                            productCode = composite.i(descriptor, 0)
                            i = i or 1
                        }
                        1 -> {
                            // Unlike the in-order pass, object-valued reads here also receive the
                            // value read so far as their last argument.
                            productInfo = composite.a(descriptor, 1, ItemSerializer6, productInfo) as ProductInfo2?
                            i = i or 2
                        }
                        2 -> {
                            firstFlag = composite.a(descriptor, 2)
                            i = i or 4
                        }
                        3 -> {
                            progressState = composite.b(descriptor, 3, ProgressStateSerializer, progressState) as ProgressState?
                            i = i or 8
                        }
                        4 -> {
                            secondString = composite.i(descriptor, 4)
                            i = i or 16
                        }
                        5 -> {
                            pluginsRepository = composite.i(descriptor, 5)
                            i = i or 32
                        }
                        6 -> {
                            secondFlag = composite.a(descriptor, 6)
                            i = i or 64
                        }
                        7 -> {
                            thirdFlag = composite.a(descriptor, 7)
                            i = i or 128
                        }
                        8 -> {
                            fourthString = composite.i(descriptor, 8)
                            i = i or 256
                        }
                        9 -> {
                            appSettings = composite.a(descriptor, 9, AppSettingsSerializer, appSettings) as AppSettings2?
                            i = i or 512
                        }
                        10 -> {
                            fourthFlag = composite.a(descriptor, 10)
                            i = i or 1024
                        }
                        11 -> {
                            supportsPreReleases = composite.a(descriptor, 11)
                            i = i or 2048
                        }
                        12 -> {
                            fifthFlag = composite.a(descriptor, 12)
                            i = i or 4096
                        }
                        13 -> {
                            installationFolderConfig = composite.b(descriptor, 13, ItemSerializer5, installationFolderConfig) as InstallConfig?
                            i = i or 8192
                        }
                        14 -> {
                            fifthString = composite.i(descriptor, 14)
                            i = i or 16384
                        }
                        15 -> {
                            modeOption = composite.a(descriptor, 15, SessionRequestSerializer, modeOption) as ModeOption?
                            i = i or 32768
                        }
                        16 -> {
                            firstFeedItem = composite.b(descriptor, 16, ProjectWrapperSerializer, firstFeedItem) as TimedFeedItem?
                            i = i or 65536
                        }
                        17 -> {
                            secondFeedItem = composite.b(descriptor, 17, ProjectWrapperSerializer, secondFeedItem) as TimedFeedItem?
                            i = i or 131072
                        }
                        18 -> {
                            thirdFeedItem = composite.b(descriptor, 18, ProjectWrapperSerializer, thirdFeedItem) as TimedFeedItem?
                            i = i or 262144
                        }
                        19 -> {
                            serviceConnectionInfo = composite.b(descriptor, 19, ConnectionInfoSerializer, serviceConnectionInfo) as AppDescriptor?
                            i = i or 524288
                        }
                        20 -> {
                            stringPairs = composite.a(descriptor, 20, Hj(StringPairSerializer4), stringPairs) as List<*>?
                            i = i or 1048576
                        }
                        21 -> {
                            session = composite.a(descriptor, 21, SessionSerializer, session) as Session?
                            i = i or 2097152
                        }
                        22 -> {
                            pageItem = composite.b(descriptor, 22, PayloadSerializer2, pageItem) as PageItem?
                            i = i or 4194304
                        }
                        23 -> {
                            pageItems = composite.a(descriptor, 23, Hj(PayloadSerializer2), pageItems) as List<*>?
                            i = i or 8388608
                        }
                        24 -> {
                            pageItemMap = composite.a(descriptor, 24, Hy(Il.b, PayloadSerializer2), pageItemMap) as Map<*, *>?
                            i = i or 16777216
                        }
                        else -> throw bo(index)
                    }
                    // With a key, control returns to the decoder for a fresh index after each
                    // element.
                    if (key != null) {
                        continue@loop
                    }
                    if (index == 24) {
                        break@loop
                    }
                    // For example, without a key, an index of 22 from the decoder is followed by
                    // reads of 23 and 24 before the loop ends.
                    index++
                }
            }
        }
        // The composite is closed after either path, before the Channel is built.
        composite.a(descriptor)
        // The mask comes first, then the 25 values in element order, and null is passed as the
        // final argument.
        return Channel(i, productCode, productInfo, firstFlag, progressState, secondString, pluginsRepository, secondFlag, thirdFlag, fourthString, appSettings, fourthFlag, supportsPreReleases, fifthFlag, installationFolderConfig, fifthString, modeOption, firstFeedItem, secondFeedItem, thirdFeedItem, serviceConnectionInfo, stringPairs, session, pageItem, pageItems, pageItemMap, null)
    }

    override fun b(): Array<Gj<*>> = HK.a(this)

    /**
     * Returns one serializer per element in index order 0 to 24. Il.b sits at the string elements
     * and HD.b at the boolean elements. Element 24 pairs Il.b with PayloadSerializer2, matching
     * its Hy reader in deserialize.
     */
    override fun a(): Array<Gj<*>> = arrayOf(Il.b, ItemSerializer6, HD.b, Gx.a(ProgressStateSerializer), Il.b, Il.b, HD.b, HD.b, Il.b, AppSettingsSerializer, HD.b, HD.b, HD.b, Gx.a(ItemSerializer5), Il.b, SessionRequestSerializer, Gx.a(ProjectWrapperSerializer), Gx.a(ProjectWrapperSerializer), Gx.a(ProjectWrapperSerializer), Gx.a(ConnectionInfoSerializer), Hj(StringPairSerializer4), SessionSerializer, Gx.a(PayloadSerializer2), Hj(PayloadSerializer2), Hy(Il.b, PayloadSerializer2))

    /**
     * Only chunks shorter than two characters get an extra XOR with 103 on their first character;
     * longer chunks pass through unchanged. The returned array is then modified in place by
     * xorDecode.
     */
    private fun toXorChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 103).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with seed xor a mask chosen by its position modulo 7. For seed 107
     * at position 0 the key is 107 xor 30 = 117, and position 7 reuses that key.
     */
    private fun xorDecode(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 30
                1 -> 112
                2 -> 64
                3 -> 29
                4 -> 51
                5 -> 8
                else -> 103
            }
            chars[index] = (chars[index].code xor (seed xor mask)).toChar()
        }
        // Interning makes equal decoded names share one String instance.
        return String(chars).intern()
    }
}
