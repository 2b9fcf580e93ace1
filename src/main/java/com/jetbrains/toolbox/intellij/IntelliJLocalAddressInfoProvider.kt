/*
 * Declares suspending lookups that each yield a base URL and token, or null. They read them from
 * default VM options, from an IDE connection, or from tool instances given a token.
 */
package com.jetbrains.toolbox.intellij

import com.intellij.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.model.ToolInstance

interface IntelliJLocalAddressInfoProvider {
    suspend fun fromDefaultVmoptions(
        toolInstance: ToolInstance,
    ): IntelliJLocalAddressInfo?

    suspend fun fromIdeConnection(
        connection: IdeConnection,
    ): IntelliJLocalAddressInfo?

    suspend fun resolve(toolInstances: List<ToolInstance>, token: String): IntelliJLocalAddressInfo?
}
