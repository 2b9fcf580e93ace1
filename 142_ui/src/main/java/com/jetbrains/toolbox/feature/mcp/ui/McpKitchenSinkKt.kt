/*
 * Holds fixed composable content blocks for the MCP kitchen-sink screen: button contents that pair
 * an icon with a label, section labels, and two rows for inspecting and clearing OAuth data. Each
 * OAuth row reads its count from all() when it composes, prints a dump from a coroutine running in
 * the Rhizome context, and deletes every entity inside a changeDatabase block. Nothing here holds
 * state between calls, so the rows re-read the database each time they compose.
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

internal object `ComposableSingletons$McpKitchenSinkKt` {
    internal val `lambda$644703468`: @Composable () -> Unit = {
        Icon(GenericImageKeys.add)
        Text("Generate new token")
    }

    internal val `lambda$1951236885`: @Composable () -> Unit = {
        Icon(GenericImageKeys.delete)
        Text("Delete all tokens")
    }

    internal val `lambda$562393268`: @Composable RowScope.() -> Unit = {
        Text("Applications")
    }

    internal val `lambda$1071095646`: @Composable () -> Unit = {
        Icon(GenericImageKeys.restart)
        Text("Re-scan applications")
    }

    internal val `lambda$548939372`: @Composable () -> Unit = {
        Text("Configure")
    }

    // Debug row: shows the number of dynamic OAuth clients, dumps them to stdout or deletes them all.
    internal val `lambda$1871717467`: @Composable RowScope.() -> Unit = {
        val cs = rememberCoroutineScope()
        val rhizomeContext = LocalRhizomeContext.current
        Text("Dynamic OAuth clients: " + OAuthDynamicClient.all().size)
        Button("Dump to stdout") {
            // The coroutine runs in the context taken from LocalRhizomeContext, so all() is read
            // there. rememberCoroutineScope ties it to this composition, so it is cancelled if the
            // row leaves the UI.
            cs.launch(rhizomeContext) {
                // The dump is built as one string and printed once, so its lines come out
                // together. With no clients, only the header line is printed.
                val dump = buildString {
                    append("Dumping OAuth dynamic clients to stdout:")
                    append('\n')
                    for (client in OAuthDynamicClient.all()) {
                        append("- ")
                        append(client)
                        append('\n')
                    }
                }
                print(dump)
            }
        }
        Button("Clean OAuth dynamic clients", onClick = changeDatabase {
            // The deletes run inside the block given to changeDatabase, which supplies delete.
            // With no clients the loop does nothing, and the count refreshes only when the row
            // recomposes.
            for (client in OAuthDynamicClient.all()) {
                delete(client)
            }
        })
    }

    // Debug row: shows the number of OAuth authorizations, dumps them to stdout or deletes them all.
    internal val `lambda$_1999131620`: @Composable RowScope.() -> Unit = {
        val cs = rememberCoroutineScope()
        val rhizomeContext = LocalRhizomeContext.current
        Text("OAuth authorizations: " + OAuthAuthorization.all().size)
        Button("Dump to stdout") {
            // Same pattern as the client dump: the read runs in the Rhizome context, on a scope
            // that is cancelled with the composition.
            cs.launch(rhizomeContext) {
                val dump = buildString {
                    append("Dumping OAuth authorizations to stdout:")
                    append('\n')
                    for (authorization in OAuthAuthorization.all()) {
                        append("- ")
                        append(authorization)
                        append('\n')
                    }
                }
                // Prints only the header line when there are no authorizations.
                print(dump)
            }
        }
        Button("Clean OAuth authorizations", onClick = changeDatabase {
            // Removes every authorization found inside this database change. With none found,
            // nothing is deleted.
            for (authorization in OAuthAuthorization.all()) {
                delete(authorization)
            }
        })
    }

    internal val `lambda$_1238207630`: @Composable RowScope.() -> Unit = {
        Label("Environment variables:")
        Text("<none>")
    }

    internal val `lambda$1772257175`: @Composable () -> Unit = {
        Text("Add Custom Stdio Server")
    }

    internal val `lambda$1988900398`: @Composable () -> Unit = {
        Text("Add Custom Remote Server")
    }

    internal val `lambda$1862615113`: @Composable RowScope.() -> Unit = {
        Label("Transport")
    }

    internal val `lambda$_1716676240`: @Composable RowScope.() -> Unit = {
        Label("Authentication")
    }
}
