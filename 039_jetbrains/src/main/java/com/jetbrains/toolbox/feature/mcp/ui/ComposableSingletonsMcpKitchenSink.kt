/*
 * Holds fixed composable content blocks for an MCP debug screen: button bodies with an icon and a
 * label, section headers, placeholder text, and two OAuth diagnostic rows. Each diagnostic row
 * counts the entries returned by all() during composition. Its dump button starts a coroutine that
 * prints every entry, and its clean button deletes every entry inside a changeDatabase block. The
 * two rows differ only in the entity type they read: dynamic clients or authorizations.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthorization
import com.jetbrains.toolbox.platform.oauth.internal.OAuthDynamicClient
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Label

object `ComposableSingletons$McpKitchenSinkKt` {
  /**
   * Button body that puts an icon before its text. The next two blocks follow the same
   * icon-then-text pattern.
   */
  internal var `lambda$644703468`: @Composable () -> Unit =
    {
      Icon(GenericImageKeys.add)
      Text("Generate new token")
    }
  internal var `lambda$1951236885`: @Composable () -> Unit =
    {
      Icon(GenericImageKeys.delete)
      Text("Delete all tokens")
    }
  internal var `lambda$562393268`: @Composable RowScope.() -> Unit =
    {
      Text("Applications")
    }
  internal var `lambda$1071095646`: @Composable () -> Unit =
    {
      Icon(GenericImageKeys.restart)
      Text("Re-scan applications")
    }
  internal var `lambda$548939372`: @Composable () -> Unit =
    {
      Text("Configure")
    }
  /**
   * The dump is launched on rememberCoroutineScope, so it is cancelled if this row leaves
   * composition. The context from LocalRhizomeContext is passed to launch, so the query runs under
   * that context.
   */
  internal var `lambda$1871717467`: @Composable RowScope.() -> Unit =
    {
      val cs: CoroutineScope = rememberCoroutineScope()
      val rhizomeContext: CoroutineContext = LocalRhizomeContext.current
      Text(
        "Dynamic OAuth clients: " + OAuthDynamicClient.Companion.all().size
      )
      // Prints every registered dynamic client on the rhizome context
      val onDump: () -> Unit = {
        cs.launch(rhizomeContext) {
          // The output is built into one string and printed with a single print call. For example,
          // two clients give a header line plus two "- " lines, each ending in a newline; with no
          // clients only the header is printed.
          val builder: StringBuilder = StringBuilder()
          builder.append("Dumping OAuth client registrations to stdout:")
          builder.append('\n')
          for (client in OAuthDynamicClient.Companion.all()) {
            builder.append("- ")
            builder.append(client)
            builder.append('\n')
          }
          val dump: String = builder.toString()
          print(dump)
        }
      }
      Button("Dump to stdout", onClick = onDump)
      Button("Clean OAuth dynamic clients", onClick = changeDatabase {
        // Deletion runs in the lambda given to changeDatabase, where delete is called unqualified.
        // The list comes from a fresh all() call at click time, not from the count shown above.
        for (client in OAuthDynamicClient.Companion.all()) {
          delete(client)
        }
      })
    }
  /**
   * Same layout and behaviour as the dynamic-client row, applied to OAuthAuthorization entries.
   */
  internal var `lambda$_1999131620`: @Composable RowScope.() -> Unit =
    {
      val cs: CoroutineScope = rememberCoroutineScope()
      val rhizomeContext: CoroutineContext = LocalRhizomeContext.current
      Text(
        "OAuth authorizations: " + OAuthAuthorization.Companion.all().size
      )
      // Prints every stored authorization on the rhizome context
      val onDump: () -> Unit = {
        cs.launch(rhizomeContext) {
          val builder: StringBuilder = StringBuilder()
          builder.append("Dumping OAuth authorizations to stdout:")
          builder.append('\n')
          for (auth in OAuthAuthorization.Companion.all()) {
            builder.append("- ")
            builder.append(auth)
            builder.append('\n')
          }
          val dump: String = builder.toString()
          print(dump)
        }
      }
      Button("Dump to stdout", onClick = onDump)
      Button("Clean OAuth authorizations", onClick = changeDatabase {
        for (authorization in OAuthAuthorization.Companion.all()) {
          delete(authorization)
        }
      })
    }
  internal var `lambda$_1238207630`: @Composable RowScope.() -> Unit =
    {
      Label("Environment variables:")
      Text("<none>")
    }
  internal var `lambda$1772257175`: @Composable () -> Unit =
    {
      Text("Add Custom Stdio Server")
    }
  internal var `lambda$1988900398`: @Composable () -> Unit =
    {
      Text("Add Custom Remote Server")
    }
  internal var `lambda$1862615113`: @Composable RowScope.() -> Unit =
    {
      Label("Transport")
    }
  internal var `lambda$_1716676240`: @Composable RowScope.() -> Unit =
    {
      Label("Authentication")
    }
}
