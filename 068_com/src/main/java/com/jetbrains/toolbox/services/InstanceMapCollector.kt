/*
 * Adapts a flow of an optional instance into a flow of lists, which the service uses to expose its
 * single nullable instance as serviceInstances. The returned flow is cold: each collection of it
 * collects the upstream through a new collector, which wraps every value with listOfNotNull. The
 * collector's companion also builds one string when it loads.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

// Maps each emitted instance to a list holding it, or to an empty list when there is none.
internal fun Flow<DataloreServiceInstance?>.toInstanceMap(): Flow<List<DataloreServiceInstance>> {
    val upstream = this
    return flow {
        // Emissions pass straight through in the caller's coroutine, with no buffering between
        // upstream and downstream.
        upstream.collect(InstanceMapCollector(this))
    }
}

class InstanceMapCollector(private val collector: FlowCollector<List<DataloreServiceInstance>>) : FlowCollector<DataloreServiceInstance?> {

    /**
     * Null becomes an empty list and an instance becomes a one-element list. Each upstream
     * emission yields exactly one downstream emission, including repeats.
     */
    override suspend fun emit(value: DataloreServiceInstance?) {
        ServiceImpl.isGuardSet()
        collector.emit(listOfNotNull(value))
    }
    companion object {
        /**
         * Built once, when the companion is first initialized.
         */
        private val illegalStateMessage: String = decodeString(48, toCharsForDecoding(""))

        private fun toCharsForDecoding(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 1).toChar()
            }
            return chars
        }

        private fun decodeString(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 44
                    1 -> 111
                    2 -> 62
                    3 -> 87
                    4 -> 121
                    5 -> 25
                    else -> 1
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
