/*
 * Holds one feed entry as seven immutable fields and moves it to and from serialized form. The
 * first constructor sets the fields directly. The second takes a seen1 bit mask with one bit per
 * field and throws bn for each absent field except iconUrl, which falls back to an empty string.
 * writeSelf hands the fields to an output in index order 0 to 6 and can skip iconUrl when it is
 * empty. Messages for the throws come from a strings table that unpackStrings builds with
 * maskChars and decodeString.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq
import c.b.bn
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Ij

@Gq
class FeedItem
{
    private val id: String
    private val name: String
    private val version: String
    private val iconUrl: String
    private val description: String
    // Set from the model parameter in both constructors and written at index 5 through
    // ChannelOrderSerializer.
    private val majorVersion: ChannelOrder
    private val releaseNotes: String

    constructor(id: String, name: String, version: String, iconUrl: String, description: String, model: ChannelOrder, releaseNotes: String)
    {
        this.id = id
        this.name = name

        this.version = version

        this.iconUrl = iconUrl

        this.description = description
        majorVersion = model
        this.releaseNotes = releaseNotes
    }

    // Bit n of seen1 marks parameter n as present, with id as bit 0 and releaseNotes as bit 6. For
    // example, seen1 = 119 has every bit but 8 set, so iconUrl becomes empty and the rest are
    // taken as given. A set bit with a null value still fails at the !! check.
    constructor(seen1: Int, @Gp("id") id: String?, name: String?, version: String?, @Gp("icon_url") iconUrl: String?, description: String?, @Gp("major_version") model: ChannelOrder?, releaseNotes: String?, serializationConstructorMarker: Ij?)
    {
        if (seen1 and 1 == 0)
        {
            throw bn(strings[8])
        }
        this.id = id!!
        if (seen1 and 2 == 0)
        {
            throw bn(strings[12])
        }
        this.name = name!!
        if (seen1 and 4 == 0)
        {
            throw bn(strings[13])
        }
        this.version = version!!
        if (seen1 and 8 == 0)
        {
            this.iconUrl = ""
        } else
        {
            this.iconUrl = iconUrl!!
        }
        if (seen1 and 16 == 0)
        {
            throw bn(strings[5])
        }
        this.description = description!!
        if (seen1 and 32 == 0)
        {
            throw bn(strings[6])
        }
        majorVersion = model!!
        if (seen1 and 64 == 0)
        {
            throw bn(strings[0])
        }
        this.releaseNotes = releaseNotes!!
    }

    companion object
    {
        private val strings: Array<String> = unpackStrings(16, arrayOf("", ""), intArrayOf(5, 12), intArrayOf(40, 90))

        @JvmStatic
        fun writeSelf(self: FeedItem, output: Hb, serialDesc: GB)
        {
            output.a(serialDesc, 0, self.id)
            output.a(serialDesc, 1, self.name)
            output.a(serialDesc, 2, self.version)
            // iconUrl at index 3 is passed only when it is non-empty or output.a(serialDesc, 3)
            // returns true, which matches the empty default in the second constructor.
            if ((self.iconUrl != "" || output.a(serialDesc, 3)))
            {
                output.a(serialDesc, 3, self.iconUrl)
            }
            output.a(serialDesc, 4, self.description)
            output.a(serialDesc, 5, ChannelOrderSerializer, self.majorVersion)
            output.a(serialDesc, 6, self.releaseNotes)
        }
    }
}

// Each blob holds encoded entries; after the first one, every entry is preceded by its length.
private fun unpackStrings(count: Int, blobs: Array<String>, firstLengths: IntArray, keys: IntArray): Array<String>
{
    val result = arrayOfNulls<String>(count)
    var next = 0
    for (part in blobs.indices)
    {
        val blob = blobs[part]
        // The first entry's length comes from firstLengths. next keeps counting across blobs, so
        // the second blob's entries land after the first blob's.
        var chunkLength = firstLengths[part]
        var offset = 0
        while (true)
        {
            result[next++] = decodeString(keys[part], maskChars(blob.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= blob.length)
            {
                break
            }
            // Each later entry's length is the code of the one character after the previous entry,
            // and offset++ steps past that character.
            chunkLength = blob[offset].code
            offset++
        }
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

private fun maskChars(text: String): CharArray
{
    val chars = text.toCharArray()
    // Only one-character chunks change, by XOR of their single char with 0x50; longer chunks come
    // back unchanged.
    if (chars.size < 2)
    {
        chars[0] = (chars[0].code xor 0x50).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String
{
    for (index in chars.indices)
    {
        // The mask repeats every seven characters. Index 8 gives 8 % 7 = 1 and mask 30, so with
        // key 40 that char is XORed with 40 xor 30 = 54.
        val mask = when (index % 7)
        {
            0 -> 17
            1 -> 30
            2 -> 82
            3 -> 44
            4 -> 104
            5 -> 24
            else -> 80
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // Interned, so equal decoded entries share one String instance.
    return String(chars).intern()
}
