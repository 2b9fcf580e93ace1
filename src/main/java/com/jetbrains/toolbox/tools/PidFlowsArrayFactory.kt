/*
 * Builds an array of nulls with one slot for each flow in the array.
 */
package com.jetbrains.toolbox.tools

import kotlinx.coroutines.flow.Flow

class PidFlowsArrayFactory(private val flowArray: Array<Flow<*>>): Function0<Array<Pair<*, *>?>> {
    override fun invoke(): Array<Pair<*, *>?> {
        return arrayOfNulls(flowArray.size)
    }
}
