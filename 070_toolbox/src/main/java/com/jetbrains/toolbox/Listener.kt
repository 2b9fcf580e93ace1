/*
 * Listener is an abstract base that keeps a change-notification sender and an atomically swapped
 * list of project records. Subclasses implement update and forceUpdate, publish reasons through
 * getSender and replace the list through getItemsRef. Readers take the current snapshot with
 * getItems and subscribe through getFlow.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

abstract class Listener {
    /**
     * Typed by SourceChangeType, so every notification carries a change reason; getFlow exposes
     * only its read-only registry.
     */
    private val sender = RequestSender<SourceChangeType>()
    /**
     * Readers get whatever list was last stored here, and it starts as an empty list.
     */
    private val items = AtomicReference(emptyList<ProjectRecord>())

    abstract fun update(model: AppCatalog)

    abstract fun forceUpdate()

    fun getItems(): List<ProjectRecord> {
        return this.items.get()
    }

    fun getFlow(): ReadOnlyFlow<SourceChangeType> {
        return this.sender.getRegistry()
    }

    protected fun getSender(): RequestSender<SourceChangeType> {
        return this.sender
    }

    protected fun getItemsRef(): AtomicReference<List<ProjectRecord>> {
        return this.items
    }

    companion object {
        private val message = decodeString(0x73, toCharArrayXor(""))

        private fun toCharArrayXor(s: String): CharArray {
            val arr: CharArray = s.toCharArray()
            if (arr.size < 2) {
                arr[0] = (arr[0].code xor 0x6b).toChar()
            }
            return arr
        }

        /**
         * Each char is XORed with k XOR a position value that cycles every seven indexes, and the
         * result is interned.
         */
        private fun decodeString(k: Int, arr: CharArray): String {
            for (idx in arr.indices) {
                val code = arr[idx].code
                val keyCode = when (idx % 7) {
                    0 -> 0x45
                    1 -> 0x36
                    2 -> 0x2c
                    3 -> 0x67
                    4 -> 0x7f
                    5 -> 0x4e
                    else -> 0x6b
                }
                arr[idx] = (code xor (k xor keyCode)).toChar()
            }
            return String(arr).intern()
        }
    }
}
