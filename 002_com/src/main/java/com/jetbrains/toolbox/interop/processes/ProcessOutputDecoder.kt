/*
 * Turns raw process output bytes into text for a callback, preferring whole lines. decode passes
 * bytes from the caller's buffer through the decoder into the shared char buffer and emits text up
 * to the last line break, keeping the tail for later. force emits whatever text is held, and end
 * decodes the last bytes, flushes the decoder and forces out the rest, so it comes last.
 */
package com.jetbrains.toolbox.interop.processes

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction

/**
 * Decoder for processes output.
 * - Consumes bytes.
 * - Decodes incrementally and forces length to be the multiple of lines when inspecting outbound text
 */
internal class ProcessOutputDecoder(
  charset: Charset,
  private val outputBuff: CharBuffer,
  private val callback: (String) -> Unit,
) {
  /**
   * Flips the filled buffer for reading, then compacts it even if action throws, so unread data
   * moves to the front and the buffer is ready for more writes.
   */
  private inline fun <R> ByteBuffer.flipped(action: (ByteBuffer) -> R): R {
    flip()
    try {
      return action(this)
    }
    finally {
      compact()
    }
  }

  private inline fun <R> CharBuffer.flipped(action: (CharBuffer) -> R): R {
    flip()
    try {
      return action(this)
    }
    finally {
      compact()
    }
  }

  private val decoder: CharsetDecoder = charset.newDecoder().apply {
    onMalformedInput(CodingErrorAction.REPLACE)
    onUnmappableCharacter(CodingErrorAction.REPLACE)
    replaceWith("?")
  }

  fun decode(buff: ByteBuffer) {
    buff.flipped { decoder.decode(it, outputBuff, false) }
    outputBuff.flipped {
      // With "ab\ncd" buffered, the last break is at index 2, so "ab\n" is emitted and compact
      // keeps "cd" for the next call.
      val lastIndex = it.lastIndexOfAny(charArrayOf('\r', '\n'))
      if (lastIndex > 0) {
        callback(it.subSequence(0, lastIndex + 1).toString())
        it.position(lastIndex + 1)
      }
    }
    // After compact, remaining is the free space, so text is forced out once either buffer is more
    // than a third full.
    if (buff.remaining() < 2 * buff.capacity() / 3) force()
    if (outputBuff.remaining() < 2 * outputBuff.capacity() / 3) force()
  }

  fun force() {
    outputBuff.flipped {
      val str = it.toString()
      if (!str.isEmpty()) callback(str)
    }
    outputBuff.clear()
  }

  fun end(buff: ByteBuffer) {
    buff.flipped { decoder.decode(it, outputBuff, true) }
    decoder.flush(outputBuff)
    force()
  }
}
