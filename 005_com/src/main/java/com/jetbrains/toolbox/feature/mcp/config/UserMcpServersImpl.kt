/*
 * Adds a user-configured remote MCP server built from a template. The work runs on the given
 * coroutine scope, so the call returns before the record is written. Both branches create the
 * server inside a kernel change block.
 */
package com.jetbrains.toolbox.feature.mcp.config

import fleet.kernel.change
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class UserMcpServersImpl(private val cs: CoroutineScope) : UserMcpServers {
    override fun addRemoteServer(title: String?, template: McpServerTemplateData.Remote, authToken: String?) {
        cs.launch {
            // Without a token, the config holds no secret and a null title falls back to the
            // template's title.
            if (authToken == null) {
                change {
                    UserMcpServer.new(
                        template.serverId,
                        title ?: template.title,
                        UserMcpServerConfig.Remote(null)
                    )
                }
            } else {
                // With a token, a random id is generated to store the token under.
                val tokenSecretId = withContext(Dispatchers.IO) { Uuid.random() }
                change {
                    UserMcpServer.newRemoteServer(title, template, tokenSecretId, authToken)
                }
            }
        }
    }
}
