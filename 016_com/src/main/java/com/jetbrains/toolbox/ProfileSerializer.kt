/*
 * Writes profile details and a download result into the builder: invoke calls writeProfile, which
 * writes one set of keys when a profile Note is present and another when it is null. In both cases
 * it then writes a fixed key and value pair and the result of gcitems.startDownload over the
 * settings store and the items. Every key comes from a ten-entry string table built once in two
 * blocks.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ProfileSerializer(private val gcitems: UpdateChecker, private val profile: Note?,
                                  private val items: List<Note>) : (fR) -> Unit {


    private companion object {

        /**
         * The first block uses key 21 with a 20-char first segment, and the second uses key 10
         * with a 15-char first segment.
         */
        private val strings = run {
            val ss = arrayOfNulls<String>(10)
            var index = 0
            var str = ""
            var len = str.length
            var count = 20
            var key = 21
            var startIdx = -1
            var secondPart = false
            while (true) {
                startIdx++
                ss[index++] = decodeString(key, toXorChars(str.substring(startIdx, startIdx + count)))
                startIdx += count
                if (startIdx < len) {
                    count = str[startIdx].code
                } else if (!secondPart) {
                    // the second block is decoded with its own key
                    str = ""
                    len = str.length
                    count = 15
                    key = 10
                    startIdx = -1
                    secondPart = true
                } else {
                    break
                }
            }
            ss
        }

        private fun toXorChars(value: String) = value.toCharArray().also {
            if (it.size < 2) {
                it[0] = (it[0].code xor 21).toChar()
            }
        }

        private fun decodeString(anotherString: Int, data: CharArray): String {
            for (ii in data.indices) {
                data[ii] = (data[ii].code xor (anotherString xor when (ii % 7) {
                    0 -> 92
                    1 -> 8
                    2 -> 79
                    3 -> 96
                    4 -> 83
                    5 -> 95
                    else -> 21
                })).toChar()
            }
            return String(data).intern()
        }
    }


    override fun invoke(configbuilder: fR) = writeProfile(configbuilder)

    fun writeProfile(configbuilder: fR) {
        // The two branches write their flag under different keys, strings[2] with true here and
        // strings[5] with false below.
        if (profile != null) {
            configbuilder.a(strings[2], true)
            configbuilder.a(strings[3], profile.getDisplayName())
            configbuilder.a(strings[6], profile.getPluginNode())
            // Tags come from the HTTP client's listTags for this profile, and each is mapped
            // through toJsonElement before the array is built.
            configbuilder.a(strings[9], toJsonArray(this.gcitems.getHttpClient().listTags(profile).map(::toJsonElement)))
        } else {
            configbuilder.a(strings[5], false)
            configbuilder.a(strings[0], toJsonArray())
        }
        configbuilder.a(strings[8], strings[4])
        // startDownload runs on every call, after all profile keys have been written.
        configbuilder.a(strings[7], this.gcitems.startDownload(this.gcitems.getSettings().getStore(), this.items))
    }
}
