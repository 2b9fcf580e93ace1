/*
 * Decodes byte chunks into text with a charset decoder and passes the text to a consumer. Callers
 * fill a byte buffer, call write repeatedly, then call finish once at end of input. Both methods
 * take the byte buffer in fill mode, decode what it holds and compact it, so bytes of an
 * incomplete character wait for the next call.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.SerializableBase
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction

class LineDecoder(charset: Charset, private val buffer: CharBuffer, private val consumer: (String) -> Unit) {
   private val decoder: CharsetDecoder

   /**
    * toString leaves the position untouched, so compact keeps the chars; the clear after it is
    * what empties the buffer for more decoding.
    */
   fun flushChars() {
      this.buffer.flip()

      try {
         val text = this.buffer.toString()
         if (text.length > 0) {
            this.consumer.invoke(text)
         }
      } finally {
         this.buffer.compact()
      }

      this.buffer.clear()
   }

   fun finish(buff: ByteBuffer) {
      buff.flip()

      try {
         // Passing true marks end of input; the decoder has to see this before flush writes out
         // any chars it still holds.
         this.decoder.decode(buff, this.buffer, true)
      } finally {
         buff.compact()
      }

      this.decoder.flush(this.buffer)
      this.flushChars()
   }

   fun write(buff: ByteBuffer) {
      val providers = ProcessRunner.getProviders()
      buff.flip()

      try {
         // Passing false lets an incomplete multibyte sequence stay in buff for the next call.
         this.decoder.decode(buff, this.buffer, false)
      } finally {
         buff.compact()
      }

      this.buffer.flip()

      try {
         val index = this.buffer.lastIndexOfAny(charArrayOf())
         if (index > 0) {
            val it = this.buffer.subSequence(0, index + 1).toString()
            this.consumer.invoke(it)
            this.buffer.position(index + 1)
         }
      } finally {
         this.buffer.compact()
      }

      // Flush early once either buffer is more than a third full
      if (buff.remaining() < buff.capacity() * 2 / 3) {
         this.flushChars()
      }

      if (this.buffer.remaining() < this.buffer.capacity() * 2 / 3) {
         this.flushChars()
      }

      // The flag is bumped only when the providers lookup returns a value.
      if (providers != null) {
         var flag = SerializableBase.getFlag()
         flag++
         SerializableBase.setFlag(flag)
      }
   }

   init {
      this.decoder = charset.newDecoder()
      this.decoder
         .run {
            onMalformedInput(CodingErrorAction.REPLACE)
            onUnmappableCharacter(CodingErrorAction.REPLACE)
            replaceWith("")
         }
   }
}
