/*
 * Keeps one history object per channel directory in a map guarded by a read-write lock. Detected
 * channels always get the shared DetectedApplicationHistory and bypass the map. getHistory looks
 * in the map under the read lock and returns any hit. On a miss, it takes the write lock, builds a
 * LocalApplicationsHistoryImpl on a file in the channel directory and stores it. deleteEntry
 * deletes a file in that directory and removes the map entry, so the next getHistory builds a new
 * object.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import org.tinylog.kotlin.Logger

class LocalApplicationsHistoryHolderImpl : LocalApplicationsHistoryHolder {
    private val lock = ReentrantReadWriteLock()
    /**
     * Keyed by channel directory, so channels that share a directory share one history.
     */
    private val histories = mutableMapOf<File, ApplicationHistory>()

    override fun getHistory(channel: LocalChannel): ApplicationHistory {

        return if (channel.isDetected) {
            DetectedApplicationHistory
        } else {
            val channelDirectory = channel.channelDirectory
            lock.read {
                histories[channelDirectory]
            }?.apply {
                // Returns from getHistory itself, so the write-lock branch runs only on a miss.
                return this
            }

            lock.write {
                val history = LocalApplicationsHistoryImpl(
                    File(
                        channelDirectory, historyHolderStrings[4]
                    )
                )
                histories[channelDirectory] = history
                history
            }
        }
    }

    override fun deleteEntry(channel: LocalChannel) {
        lock.write {
            val channelDirectory = channel
                .channelDirectory
            val channelHistoryFile = File(channelDirectory, historyHolderStrings[2])
            // A failed delete is only logged at debug level. The map entry is removed either way.
            if (!channelHistoryFile.delete()) {
                Logger.debug(historyHolderStrings[1] + channelDirectory)
            }
            histories.remove(channelDirectory)
        }
    }
    companion object{
        // Two encoded segments with their own keys; each chunk is preceded by its length
        private val historyHolderStrings: Array<String?> = arrayOfNulls<String>(5).also { strings ->
            var count = 0
            // Both segments write into one array in order, each with its own key and a first chunk
            // length of 7. Later chunk lengths are read from the character before each chunk.
            for ((encoded, segmentKey) in listOf("" to 0x6D, "" to 0x66)) {
                var chunkLength = 7
                var index = -1
                while (true) {
                    index++
                    strings[count++] = decrypt(encoded.substring(index, index + chunkLength), segmentKey)
                    index += chunkLength
                    if (index >= encoded.length) break
                    chunkLength = encoded[index].code
                }
            }
        }
        private fun decrypt(value: String, printAlfabeticIndex: Int): String {
            val encipheredText = value.toCharArray()
            // A value of a single character gets an extra XOR with 0x42 before the per-position
            // pass.
            if(encipheredText.size < 2) {
                encipheredText[0] = encipheredText[0].code.xor(0x42).toChar()
            }
            return decryptString(printAlfabeticIndex, encipheredText)
        }

        private fun decryptString(printAlfabeticIndex:Int,encipheredText:CharArray) : String{
            // Each character is XORed with the segment key XOR a key picked by its position mod 7.
            // The result is interned.
            encipheredText.forEachIndexed { index, _ ->
                val key = when(index%7){
                    6->0x42
                    5->0x02
                    4->0x31
                    3->0x74
                    2->0x7E
                    1->0x56
                    else->0x75
                }
                encipheredText[index] = (encipheredText[index].code xor (printAlfabeticIndex xor key)).toChar()
            }
            return String(encipheredText).intern()
        }
    }
}
