/*
 * Holds two ints as an immutable value with value equality. Its text form puts labels before each
 * field, and decodeStrings decodes those labels once, when the companion loads, passing each chunk
 * through toXorChars and decodeString.
 */
package com.jetbrains.toolbox

class IntPair(val first: Int,val second: Int) {
     override fun toString():String {
        return "${strings[0]}${first}${strings[1]}${second}"
    }
     override fun hashCode():Int {
        // Int's hash is its own value, so IntPair(1, 2) hashes to 31*1+2 = 33 while IntPair(2, 1)
        // gives 63, so field order matters.
        return 31 * first.hashCode() + second.hashCode()
    }
     override fun equals(other:Any?):Boolean {
        return this === other || (other is IntPair && this.first == other.first && this.second == other.second)
    }
    companion object {
        private fun decodeString(i:Int, cs:CharArray):String {
            // Each char is XORed with the key i combined with a constant chosen by index%7, so
            // index 8 reuses index 1's constant.
            for (index in cs.indices) { cs[index]=(cs[index].code xor (i xor when (index%7) { 0 -> { 40 } 1 -> { 29 } 2 -> { 96 } 3 -> { 91 } 4 -> { 105 } 5 -> { 17 } else -> { 99 } })).toChar()
            }
            return String(cs).intern()
        }
        private val strings= decodeStrings()
        /**
         * zero() hands out this one shared instance on every call instead of allocating a new
         * pair.
         */
        private val ZERO= IntPair(0, 0)
        @JvmStatic
        fun zero(): IntPair {
            return ZERO
        }
        // The source is a run of length-prefixed chunks, each decoded with the same key
        private fun decodeStrings():Array<String> {
            var curDstOffset=0
            val source=""
            var length=8
            val listOfStrings= arrayOfNulls<String>(2)
            var curSrcOffset=-1
            while (true) {
                curSrcOffset++
                listOfStrings[curDstOffset++]=decodeString(40, toXorChars(source.substring(curSrcOffset, curSrcOffset+length)))
                curSrcOffset+=length
                if (curSrcOffset>=source.length) {
                    break
                }
                // The char after a chunk gives the next chunk's length, and the pre-increment at
                // the loop top steps over it. With length 8 the first chunk spans offsets 0-7,
                // offset 8 holds the next length, and the next chunk starts at 9.
                length=source[curSrcOffset].code
            }
            @Suppress("UNCHECKED_CAST")
            return listOfStrings as Array<String>
        }
        private fun toXorChars(s:String):CharArray {
            return s.toCharArray().also {
                if (it.size<2) {
                    it[0]=(it[0].code xor 99).toChar()
                }
            }
        }
    }
}
