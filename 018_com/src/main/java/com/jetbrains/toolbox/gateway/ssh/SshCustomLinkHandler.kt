/*
 * Turns a custom link's query parameters into an ssh command string once the user confirms adding
 * the environment in a dialog. Returns null if the dialog is declined, and throws when the host is
 * missing or the port is not a number.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.gateway.DialogService
import java.net.URI
import kotlinx.coroutines.future.await

object SshCustomLinkHandler {

  data class Result(
    val connectionString: String,
    val launchIde: Boolean,
    val ideHint: String?,
    val projectHint: String?,
  )

  private fun toUsernameHostString(userName: String?, host: String) = if (userName != null) "$userName@${host}" else host

  private fun toPortString(port: Int?) = if (port == null) "" else "-p $port "

  suspend fun createEnvironment(uri: URI, dialogService: DialogService): Result? {
    val queryParameters = uri.parseQuery()

    val hostname = queryParameters["h"]
    val user = queryParameters["u"]
    val portString = queryParameters["p"]
    // Only the exact lowercase value true enables launch; any other value or absence gives false.
    val launchIde = queryParameters["launchIde"]?.equals("true") ?: false
    val ideHint = queryParameters["ideHint"]
    val projectHint = queryParameters["projectHint"]


    if (hostname != null) {
      // A non-numeric p fails here, before any dialog is shown.
      val port = if (portString != null) (portString.toIntOrNull() ?: throw IllegalArgumentException("'p' parameter should be a number")) else null

      val envAdded = dialogService.showEnvironmentAdditionDialog(hostname, user, port).await()

      return if (envAdded) {
        // For example, h=host, u=dev, p=2222 gives ssh -p 2222 dev@host; without u and p the
        // result is ssh host.
        val port = "ssh ${toPortString(port)}${toUsernameHostString(user, hostname)}"
        Result(port, launchIde = launchIde, ideHint = ideHint , projectHint = projectHint )
      } else {
        null
      }
    }

    throw IllegalArgumentException("Either 'connStr' or 'h' parameter must be specified")
  }
}
