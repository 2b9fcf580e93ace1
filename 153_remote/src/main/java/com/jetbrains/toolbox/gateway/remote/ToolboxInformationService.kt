/*
 * Remote kotlinx.rpc contract: clients suspend for Toolbox data, a string reply, or a string
 * stream.
 */
package com.jetbrains.toolbox.gateway.remote

import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
interface ToolboxInformationService {
    suspend fun toolboxInformation(): ToolboxInformationData
    suspend fun same(s: String): String

    suspend fun testFlow(n: Int): Flow<String>
}
