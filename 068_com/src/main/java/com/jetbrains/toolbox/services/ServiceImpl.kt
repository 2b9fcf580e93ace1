/*
 * Base for services identified by a fixed id: it keeps the current ServiceInfo in a
 * MutableStateFlow, exposes it read-only as info, and lets update replace it only when the
 * incoming id matches. The companion holds one process-wide boolean flag, read by subclasses
 * through isFlagSet and isFlagClear, and builds a string table at initialization, clearing the
 * flag before it decodes.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.datamodel.ServiceInstance
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

abstract class ServiceImpl<I : ServiceInstance>(
    final override val id: String,
    open val allowsMultipleInstances: Boolean,
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()
) : Service<I>, CoroutineScope {
    /**
     * Starts with a ServiceInfo built from the id alone, so info always carries this service's id,
     * since update only stores info whose id matches.
     */
    private val _info = MutableStateFlow(ServiceInfo(id))
    open val info: StateFlow<ServiceInfo> = _info.asStateFlow()

    open val fusId: String = id

    /**
     * Info for another service is dropped rather than stored, and the false result tells the
     * caller it was not applied.
     */
    override fun update(serviceInfo: ServiceInfo): Boolean {
        if (id == serviceInfo.id) {
            _info.value = serviceInfo
        }
        return id == serviceInfo.id
    }

    override fun toString(): String {
        return _info.value.toString()
    }

    companion object {
        private var flag = false
        private val decodedStrings: Array<String> = run {
            setFlag(false)
            decodeAll("", 2)
        }

        @JvmStatic
        fun setFlag(enabled: Boolean) {
            flag = enabled
        }

        @JvmStatic
        fun isFlagSet(): Boolean {
            return flag
        }

        @JvmStatic
        fun isFlagClear(): Boolean = !isFlagSet()

        /**
         * Only a one-character string has its character masked with '*'; longer strings pass
         * through unchanged.
         */
        private fun toMaskedChars(string: String): CharArray =
            @Suppress("SENSELESS_COMPARISON")
            string.toCharArray()
                .apply {
                    if (size < 2) {
                        this[0] = (this[0].code xor '*'.code).toChar()
                    }
                }

        /**
         * Each character is XORed with the key XORed with a value picked by index modulo 7, so
         * index 8 uses the same value as index 1.
         */
        private fun decodeString(key: Int, array: CharArray): String {
            array.forEachIndexed { i, v ->
                array[i] = (v.code xor key.xor(
                    when (i % 7) {
                        0 -> 95
                        1 -> 7
                        2 -> 57
                        3 -> 104
                        4 -> 35
                        5 -> 66
                        else -> 42
                    }
                )).toChar()
            }
            return String(array).intern()
        }

        // Entries are stored back to back; every entry after the first is preceded by its length as a char.
        private fun decodeAll(encoded: String, firstLength: Int): Array<String> {
            val result = Array(3) { "" }
            var count = 0
            var length = firstLength
            var offset = 0
            while (true) {
                result[count++] = decodeString(18, toMaskedChars(encoded.substring(offset, offset + length)))
                offset += length
                if (offset >= encoded.length) {
                    break
                }
                // The next entry's length is the code of the separator char, which is then
                // skipped.
                length = encoded[offset].code
                offset++
            }
            return result
        }

    }
}
