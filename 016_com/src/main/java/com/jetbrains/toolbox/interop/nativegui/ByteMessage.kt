/*
 * Holds a byte array as a message passed to dispatchers such as the one in SendBufferCoroutine;
 * data returns the same array instance, so readers share and can alter the stored bytes.
 */
package com.jetbrains.toolbox.interop.nativegui

class ByteMessage(private val _data: ByteArray)  {
  val data: ByteArray
    get() {
      return this._data
    }

  companion object{
    private val message = decodeString(94, decodeChars(""))

    // Flips the single character of a one-character literal.
    private fun decodeChars(s: String):CharArray{
      val chars=s.toCharArray()
      if(chars.size<2){
        chars[0]=(chars[0].code xor 0x3e).toChar()
      }
      return chars
    }

    // Decodes a literal with a position-dependent XOR key.
    private fun decodeString(seed:Int,chars:CharArray):String{
      for(index in chars.indices){
        val key = when(index%7){
          0->55
          1->74
          2->13
          3->52
          4->118
          5->17
          else->62
        }

        // The mask is seed xor key(i mod 7); with seed 94, index 0 uses 94 xor 55 = 105.
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
      }

      return String(chars).intern()
    }
  }
}
