/*
 * Holds two strings as an immutable value with value equality, and its text form puts decoded
 * labels before each field. The labels are decoded once, when the companion loads: decodeStrings
 * walks each source, cuts it into chunks, and passes each chunk through toXorChars and
 * decodeString with that source's key.
 */
package com.jetbrains.toolbox

class StringPair(val first: String,val second: String) {
     override fun toString():String {
        return "${strings[0]}${first}${strings[1]}${second}"
    }
     override fun hashCode():Int {
        // Combines the field hashes in order as 31*h1+h2, so swapping first and second usually
        // changes the hash. equals compares the same two fields, which keeps equal pairs hashing
        // alike.
        return 31 * first.hashCode() + second.hashCode()
    }
     override fun equals(other:Any?):Boolean {
        return this === other || (other is StringPair && this.first == other.first && this.second == other.second)
    }
    companion object {
        private fun decodeString(i:Int, cs:CharArray):String {
            for (index in cs.indices) {
                // The value XORed in is the source's key combined with one of seven constants
                // chosen by index%7, so the pattern repeats every seven chars.
                cs[index]=(cs[index].code xor (i xor when (index%7) {
                    0 -> {
                        63
                    }
                    1 -> {
                        98
                    }
                    2 -> {
                        73
                    }
                    3 -> {
                        78
                    }
                    4 -> {
                        37
                    }
                    5 -> {
                        15
                    }
                    else -> {
                        72
                    }
                })).toChar()
            }
            return String(cs).intern()
        }
        private val strings= decodeStrings()
        // Each source is a run of length-prefixed chunks; every chunk is decoded with its source's key
        private fun decodeStrings():Array<String> {
            var curDstOffset=0
            val sources= arrayOf( "", "" )
            val lengths= arrayOf( 27, 14 )
            val keys= arrayOf( 124, 3 )
            val listOfStrings= arrayOfNulls<String>(4)
            // curDstOffset is not reset between sources, so the second source's chunks land in
            // listOfStrings after the first source's.
            for (segment in sources.indices) {
                val source=sources[segment]
                var length=lengths[segment]
                var curSrcOffset=-1
                while (true) {
                    curSrcOffset++
                    listOfStrings[curDstOffset++]=decodeString(keys[segment], toXorChars(source.substring(curSrcOffset, curSrcOffset+length)))
                    curSrcOffset+=length
                    if (curSrcOffset>=source.length) {
                        break
                    }
                    length=source[curSrcOffset].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return listOfStrings as Array<String>
        }
        private fun toXorChars(s:String):CharArray {
            return s.toCharArray().also {
                // A one-char chunk is XORed once more with the same value as decodeString's
                // else-branch constant.
                if (it.size<2) {
                    it[0]=(it[0].code xor 72).toChar()
                }
            }
        }
    }
}
