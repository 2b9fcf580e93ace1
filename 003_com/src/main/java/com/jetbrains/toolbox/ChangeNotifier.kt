/*
 * Keeps callbacks in a map keyed by ids that only increase, and passes each value given to
 * notifyListeners to every registered callback. Callers register through view, which stores the
 * callback under the write lock and returns a handle whose close removes that id, again under the
 * write lock. Delivery holds the read lock for the whole loop, so registration and removal wait
 * until a round ends, while several rounds can run at once.
 */
package com.jetbrains.toolbox

import java.io.Closeable
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import org.tinylog.a.W7

class ChangeNotifier<T : Any> {
    private val listeners = mutableMapOf<Int, (T) -> Unit>()
    private var counter = 0
    private val lock = ReentrantReadWriteLock()

    /**
     * A listener must not add or close a registration inside its own callback: the write lock
     * cannot be taken while this thread holds the read lock.
     */
    fun notifyListeners(arg: T) {
        lock.read {
            for (listener in listeners.values) {
                // A throwing listener is caught, so the remaining listeners still get the value;
                // the throwable and decodedStrings[1] joined with its message go to W7.i.d.
                try {
                    listener.invoke(arg)
                } catch ( e: Throwable) {
                    W7.i.d(e, decodedStrings[1] + e.message)
                }
            }
        }
    }

    val view: Flow<T> = object : Flow<T> {
        override fun addListener(listener: (T) -> Unit): AutoCloseable {
            var id = -1
            lock.write {
                // The counter only goes up, so a closed id is never handed out again and removing
                // it cannot drop a later listener.
                id = counter++
                listeners[id] = listener
            }
            // Closing the handle twice does nothing more, because removing a key that is already
            // gone leaves the map unchanged.
            return Closeable {
                lock.write {
                    listeners.remove(id)
                }
            }
        }
    }

    companion object {
        /**
         * Built once, when the companion is first used.
         */
        private val decodedStrings = decodeStrings()

        // Each chunk after the first is preceded by a char holding its length
        private fun decodeStrings(): Array<String> {
            val array : Array<String?> = arrayOfNulls<String>(2)
            var counter = 0
            val data = ""
            val dataLength : Int = data.length
            // The first chunk is 5 chars long; byteRead starts at -1 so the increment at the top
            // of the loop reaches index 0, and later it steps past each length char.
            var chunkLength = 5
            var byteRead = -1

            while (true) {
                byteRead++
                array[counter++] = decode(95, prepare(data.substring(byteRead, byteRead + chunkLength)))
                byteRead += chunkLength
                if (byteRead >= dataLength) {
                    break
                }
                chunkLength = data[byteRead].code
            }
            @Suppress("UNCHECKED_CAST")
            return array as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val xorArr = s.toCharArray()
            // A chunk of a single char gets an extra XOR with 0x11 before decode.
            if (xorArr.size < 2) {
                xorArr[0] = (xorArr[0].code xor 0x11).toChar()
            }
            return xorArr
        }

        private fun decode(key: Int, xorArr: CharArray): String {
            var nextChar = 0
            while (nextChar < xorArr.size) {
                // Each char is XORed with key XOR a value chosen by its index modulo 7, so the
                // pattern repeats every seven chars; the array is changed in place and the result
                // is interned.
                val tempVal = when (nextChar % 7) {
                    0 -> 104
                    1 -> 40
                    2 -> 89
                    3 -> 58
                    4 -> 46
                    5 -> 50
                    else -> 17
                }
                xorArr[nextChar] = (xorArr[nextChar].code xor (key xor tempVal)).toChar()
                nextChar++
            }
            return String(xorArr).intern()
        }
    }
}
