/*
 * Holds five strings as an immutable value with value equality, and renders them between labels
 * picked from a decoded table. The table of up to ten strings is built once, when the companion
 * loads: decodeStrings cuts each source into chunks, and toXorChars and decodeString turn each
 * chunk into an interned string.
 */
package com.jetbrains.toolbox

class StringQuintuple(val first: String,val second: String,val third: String,val fourth: String,val fifth: String) {
     override fun toString():String {
        // The labels are read out of order (slots 4, 7, 6, 2, 3), so each slot index is tied to
        // its place in the text. Changing the table's layout means updating these indices.
        return "${strings[4]}${first}${strings[7]}${second}${strings[6]}${third}${strings[2]}${fourth}${strings[3]}${fifth}"
    }
     override fun hashCode():Int {
        // Folds the five field hashes from left to right, multiplying by 31 at each step. With
        // field hashes 1, 0, 0, 0, 0 the result is 31^4 = 923521.
        return 31 * (31 * (31 * (31 * first.hashCode() + second.hashCode()) + third.hashCode()) + fourth.hashCode()) + fifth.hashCode()
    }
     override fun equals(other:Any?):Boolean {
        return this === other || (other is StringQuintuple && this.first == other.first && this.second == other.second && this.third == other.third && this.fourth == other.fourth && this.fifth == other.fifth)
    }
    companion object {
        private fun decodeString(i:Int, cs:CharArray):String {
            for (index in cs.indices) {
                cs[index]=(cs[index].code xor (i xor when (index%7) {
                    0 -> {
                        56
                    }
                    1 -> {
                        64
                    }
                    2 -> {
                        20
                    }
                    3 -> {
                        124
                    }
                    4 -> {
                        93
                    }
                    5 -> {
                        71
                    }
                    else -> {
                        49
                    }
                })).toChar()
            }
            // Interning makes decoded labels with equal text share one instance.
            return String(cs).intern()
        }
        private val strings= decodeStrings()
        // Each source is a run of length-prefixed chunks; every chunk is decoded with its source's key
        private fun decodeStrings():Array<String> {
            var curDstOffset=0
            val sources= arrayOf( "", "" )
            val lengths= arrayOf( 16, 14 )
            val keys= arrayOf( 67, 17 )
            val listOfStrings= arrayOfNulls<String>(10)
            for (segment in sources.indices) {
                val source=sources[segment]
                var length=lengths[segment]
                var curSrcOffset=-1
                while (true) {
                    // Starting at -1 and incrementing first means every later pass steps over the
                    // length char read at the loop's end before it cuts the next chunk.
                    curSrcOffset++
                    listOfStrings[curDstOffset++]=decodeString(keys[segment], toXorChars(source.substring(curSrcOffset, curSrcOffset+length)))
                    curSrcOffset+=length
                    if (curSrcOffset>=source.length) {
                        break
                    }
                    length=source[curSrcOffset].code
                }
            }
            // The cast checks no elements, and toString relies on slots 2, 3, 4, 6 and 7 having
            // been filled by the loops.
            @Suppress("UNCHECKED_CAST")
            return listOfStrings as Array<String>
        }
        private fun toXorChars(s:String):CharArray {
            return s.toCharArray().also {
                if (it.size<2) {
                    it[0]=(it[0].code xor 49).toChar()
                }
            }
        }
    }
}
