/*
 * Runs a block after first releasing a semaphore permit, so a thread waiting on that semaphore can
 * go on as soon as the task starts rather than when it ends. Any throwable from the release or the
 * block is caught here. An interruption is dropped silently, and anything else is logged with the
 * task and pool names. The message pieces come from a list built once in the companion by
 * unpacking length-prefixed chunks and XOR-unmasking each.
 */
package com.jetbrains.toolbox.process

import org.tinylog.kotlin.Logger
import java.util.concurrent.Semaphore

private class ReleaseTask(
  private val semaphore: Semaphore,
  private val block: () -> Unit,
  private val taskName: String,
  private val poolName: String
) : () -> Unit {

  override fun invoke() {
    try {
      // The permit is released before the block, so it is given back even if the block throws or
      // never returns.
      semaphore.release()
      block()
    } catch (throwable: Throwable) {
      // An interruption is swallowed without logging; every other throwable is logged and also not
      // rethrown.
      if (throwable !is InterruptedException) {
        Logger.error(
          throwable,
          STRINGS[1] + taskName + STRINGS[0] + poolName + STRINGS[2] + throwable.message
        )
      }
    }
  }

  private companion object {
    // Packed literal is split into length-prefixed chunks, each XOR-decoded
    private val STRINGS: List<String> = mutableListOf<String>().apply {
      unpack("", 2, 71, this)
    }

    /**
     * The first chunk has the given length; after that, the char following each chunk gives the
     * next chunk's length as its char code, and the loop ends once the position reaches the end of
     * the text.
     */
    private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
      var length = firstLength
      var start = 0
      while (true) {
        into.add(decode(key, flipSingle(packed.substring(start, start + length))))
        start += length
        if (start >= packed.length) break
        length = packed[start].code
        start++
      }
    }

    private fun flipSingle(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // This extra XOR applies only when the chunk is a single char.
        chars[0] = (chars[0].code xor 0x45).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The per-char mask is key XOR salt, with the salt cycling every seven indices.
        val salt = when (index % 7) {
          0 -> 14
          1 -> 44
          2 -> 75
          3 -> 50
          4 -> 102
          5 -> 121
          else -> 69
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      // intern returns the pooled instance, so equal pieces share one String.
      return String(chars).intern()
    }
  }
}
