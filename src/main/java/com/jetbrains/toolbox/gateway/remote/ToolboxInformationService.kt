/*
 * RPC contract with two suspending request calls and one call that returns a flow of strings.
 */
package com.jetbrains.toolbox.gateway.remote

import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
interface ToolboxInformationService {
    suspend fun toolboxInformation(): ToolboxInformationData

    suspend fun same(s: String): String

    fun testFlow(n: Int): Flow<String>
}
