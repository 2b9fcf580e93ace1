/*
 * Provides fixed composable content for an MCP diagnostic screen: icon-and-text labels for token
 * and application actions, section headers, and two rows that show and manage stored OAuth dynamic
 * clients and OAuth authorizations. Each block is a standalone value that callers pass in as a
 * content slot. The OAuth rows capture the composition's coroutine scope and Rhizome context for
 * their dump actions, while their delete actions run through changeDatabase.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthorization
import com.jetbrains.toolbox.platform.oauth.internal.OAuthDynamicClient
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Label

// Shared composable content blocks of the MCP kitchen sink screen.
object `ComposableSingletons$McpKitchenSinkScreenRendererKt` {
    internal val `lambda$-1547164891`: @Composable () -> Unit = {
        Icon(GenericImageKeys.Add)
        Text("Generate new token")
    }

    internal val `lambda$-410296292`: @Composable () -> Unit = {
        Icon(GenericImageKeys.Delete)
        Text("Delete all tokens")
    }

    internal val `lambda$-1302511523`: @Composable RowScope.() -> Unit = {
        Text("Applications")
    }

    internal val `lambda$-2134039821`: @Composable () -> Unit = {
        Icon(GenericImageKeys.Restart)
        Text("Re-scan applications")
    }

    internal val `lambda$-1446080091`: @Composable () -> Unit = {
        Text("Configure")
    }

    /**
     * The scope comes from rememberCoroutineScope, so the launched dump job is tied to this row's
     * lifetime in composition. The Rhizome context is read here because composition locals can
     * only be read during composition, not inside onClick.
     */
    internal val `lambda$-429503594`: @Composable RowScope.() -> Unit = {
        val cs = rememberCoroutineScope()
        val rhizomeContext = LocalRhizomeContext.current
        Text("Dynamic OAuth clients: " + OAuthDynamicClient.all().size)
        Button("Dump to stdout", onClick = {
            cs.launch(rhizomeContext) {
                // Runs in the captured Rhizome context, and println writes each entity to standard
                // output on its own line.
                OAuthDynamicClient.all().forEach { println(it) }
            }
        })
        Button("Clean OAuth dynamic clients", onClick = changeDatabase {
            // Inside the changeDatabase block, delete is called once for each entity that all()
            // returns.
            for (client in OAuthDynamicClient.all()) {
                delete(client)
            }
        })
    }

    /**
     * Works the same way as the dynamic-client row, but for OAuth authorizations.
     */
    internal val `lambda$-1484791307`: @Composable RowScope.() -> Unit = {
        val cs = rememberCoroutineScope()
        val rhizomeContext = LocalRhizomeContext.current
        Text("OAuth authorizations: " + OAuthAuthorization.all().size)
        Button("Dump to stdout", onClick = {
            cs.launch(rhizomeContext) {
                OAuthAuthorization.all().forEach { println(it) }
            }
        })
        Button("Clean OAuth authorizations", onClick = changeDatabase {
            for (authorization in OAuthAuthorization.all()) {
                delete(authorization)
            }
        })
    }

    internal val `lambda$-89470877`: @Composable RowScope.() -> Unit = {
        Label("Environment variables:")
        Text("<none>")
    }

    internal val `lambda$801910728`: @Composable () -> Unit = {
        Text("Add Custom Stdio Server")
    }

    internal val `lambda$-286584289`: @Composable () -> Unit = {
        Text("Add Custom Remote Server")
    }

    internal val `lambda$737071354`: @Composable RowScope.() -> Unit = {
        Label("Transport")
    }

    internal val `lambda$-1997235743`: @Composable RowScope.() -> Unit = {
        Label("Authentication")
    }
}
