/*
 * Turns actions on an installed app into journal records. Each enqueue or move looks up the store
 * entry for the app's channel and hands it to EventJournal, labelled with an entry from a string
 * table. Cancel instead drops the channel from the store. The table is decoded once, when the
 * companion object is initialized.
 */
package com.jetbrains.toolbox

class FileOperations(private val repository: AbstractLocalStore, private val fileOps: ChannelStore) {
  fun enqueueDownload(channel: InstalledApp) {
    EventJournal.record(fileOps.entryFor(channel.channelInfo), channel, strings[5])
  }

  fun cancel(channel: InstalledApp) {
    fileOps.remove(channel.channelInfo)
  }

  fun enqueueUpload(channel: InstalledApp) {
    EventJournal.record(fileOps.entryFor(channel.channelInfo), channel, strings[4])
  }

  fun moveItem(source: InstalledApp, target: InstalledApp, isDuplicate: Boolean = true) {
    // Only the target's channel is journaled, and isDuplicate (true by default) picks which of two
    // labels is recorded.
    EventJournal.record(fileOps.entryFor(target.channelInfo), target, if (isDuplicate) strings[8] else strings[2])
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    // Decodes the two packed chunks of the string table
    private fun decodeStrings(): Array<String> {
      // Eleven slots are filled from two packed chunks: the first chunk opens with an 8-char entry
      // under key 99, the second with a 12-char entry under key 18.
      val result = arrayOfNulls<String>(11)
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 0x08
      var key = 99
      var index = -1
      var secondPart = false
      while (true) {
        index++
        result[count++] = decode(key, mask(data.substring(index, index + chunk)))
        index += chunk
        if (index < length) {
          // The char right after an entry gives the length of the next entry, so the walk goes on
          // until the index passes the end of the current chunk.
          chunk = data[index].code
          continue
        }
        if (secondPart) {
          break
        }
        // Once the first chunk is used up, the loop switches a single time to the second chunk
        // with its own first length and key, and stops when that one is used up too.
        data = ""
        length = data.length
        chunk = 0x0c
        key = 18
        index = -1
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun mask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Only one-char entries get this extra xor; longer entries pass through unchanged.
        chars[0] = (chars[0].code xor 0x39).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 67
          1 -> 88
          2 -> 88
          3 -> 81
          4 -> 46
          5 -> 19
          else -> 57
        }
        // The salt cycles every seven positions, so position 9 reuses the salt of position 2 (88),
        // and with key 99 that char is xored with 99 xor 88 = 59.
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
