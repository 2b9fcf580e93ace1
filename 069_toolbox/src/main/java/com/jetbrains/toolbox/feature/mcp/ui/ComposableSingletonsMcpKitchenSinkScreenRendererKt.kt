/*
 * Holds reusable Compose fragments for an MCP settings screen: button contents pairing an icon
 * with a label, section headers, static placeholders and two OAuth maintenance rows. Each fragment
 * is created once as a value and passed as content by the screen that renders it. The OAuth rows
 * read the current entities through all() to show a count, print them from a coroutine running in
 * the rhizome context, and delete them all inside a changeDatabase block. No state is shared
 * between fragments.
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

internal object `ComposableSingletons$McpKitchenSinkScreenRendererKt` {
    /**
     * The icon is emitted before the text; how the two are arranged is up to the caller's content
     * slot.
     */
    internal val `lambda$-1547164891`: @Composable () -> Unit = {
        Icon(GenericImageKeys.add)
        Text("Generate new token")
    }

    internal val `lambda$-410296292`: @Composable () -> Unit = {
        Icon(GenericImageKeys.delete)
        Text("Delete all tokens")
    }

    /**
     * The RowScope receiver means this can only be invoked where a row scope is supplied.
     */
    internal val `lambda$-1302511523`: @Composable RowScope.() -> Unit = {
        Text("Applications")
    }

    internal val `lambda$-2134039821`: @Composable () -> Unit = {
        Icon(GenericImageKeys.restart)
        Text("Re-scan applications")
    }

    internal val `lambda$-1446080091`: @Composable () -> Unit = {
        Text("Configure")
    }

    internal val `lambda$-429503594`: @Composable RowScope.() -> Unit = {
        val cs = rememberCoroutineScope()
        val rhizomeContext = LocalRhizomeContext.current
        Text("Dynamic OAuth clients: " + OAuthDynamicClient.all().size)
        Button("Dump to stdout") {
            // Launching with the rhizome context from composition gives the read the same context
            // the UI uses; the remembered scope is cancelled when this row leaves composition.
            cs.launch(rhizomeContext) {
                // The dump is built first and written with one print call; with no clients only
                // the header line appears.
                var builder = StringBuilder()
                builder.append("Dumping OAuth dynamic clients to stdout:").append('\n')
                for (client in OAuthDynamicClient.all())
                    builder.append("- ").append(client.toString()).append('\n')
                print(builder.toString())
            }
        }
        Button("Clean OAuth dynamic clients", onClick = changeDatabase {
            for (client in OAuthDynamicClient.all())
                delete(client)
        })
    }

    internal val `lambda$-1484791307`: @Composable RowScope.() -> Unit = {
        val cs = rememberCoroutineScope()
        val rhizomeContext = LocalRhizomeContext.current
        Text("OAuth authorizations: " + OAuthAuthorization.all().size)
        Button("Dump to stdout") {
            // Same pattern as the dynamic client dump, applied to authorizations.
            cs.launch(rhizomeContext) {
                var builder = StringBuilder()
                builder.append("Dumping OAuth authorizations to stdout:").append('\n')
                for (auth in OAuthAuthorization.all())
                    builder.append("- ").append(auth.toString()).append('\n')
                print(builder.toString())
            }
        }
        Button("Clean OAuth authorizations", onClick = changeDatabase {
            // Removes every authorization returned by all() when the button is clicked.
            for (authorization in OAuthAuthorization.all())
                delete(authorization)
        })
    }

    /**
     * Static: it always shows none and reads no data.
     */
    internal val `lambda$-89470877`: @Composable RowScope.() -> Unit = {
        Label("Environment variables:")
        Text("<none>")
    }

    /**
     * Identical to the next value, but kept as a separate instance.
     */
    internal val `lambda$-86214054`: @Composable RowScope.() -> Unit = {
        Text("No authentication config")
    }

    internal val `lambda$-1505538085`: @Composable RowScope.() -> Unit = {
        Text("No authentication config")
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

    internal val `lambda$1341320547`: @Composable RowScope.() -> Unit = {
        Label("Authentication")
    }
}
