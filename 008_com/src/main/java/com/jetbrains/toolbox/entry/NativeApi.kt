/*
 * Lets native code pass second-instance launches, URLs and window requests into the JVM side. An
 * argument list that carries an enterprise auth request goes to the auth manager. Otherwise the
 * eligible arguments go to the protocol handler. Both kinds of work are launched as coroutines on
 * the given scope, so these methods return without waiting for them.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthRequest
import com.jetbrains.toolbox.protocolhandler.JetBrainsProtocolHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

// The API that the native code can use to interact with JVM
class NativeApi(private val shouldExit: Boolean,
                private val enterpriseIntelliJAuthManager: EnterpriseIntelliJAuthManager,
                private val protocolHandler: JetBrainsProtocolHandler,
                private val coroutineScope: CoroutineScope,
                private val showWindow: () -> Unit) : AppNativeApi {
  override fun handleMessageFromSecondInstance(args: Array<out String>): String {
    Logger.info("Message from a second instance: ${blurTokens(args)}")
    // Passes true so that a launch with no extra URIs brings the existing window forward.
    return handleCommandLineArguments(args, true)
  }

  override fun handleUrl(url: String) {
    coroutineScope.launch { protocolHandler.handle(url) }
  }

  override fun openWindow() {
    showWindow()
  }

  override fun shouldExitAfterInit(): Boolean {
    return shouldExit
  }

  fun handleCommandLineArguments(args: Array<out String>, fromSecondInstance: Boolean): String {
    val commandLine = CommandLine(args)
    val enterpriseAuthRequest: EnterpriseIntelliJAuthRequest? = commandLine.enterpriseAuthRequest
    if (enterpriseAuthRequest != null) {
      coroutineScope.launch { enterpriseIntelliJAuthManager.handleCommand(enterpriseAuthRequest) }
      return ""
    }

    // Keeps arguments that are non-empty, are not a literal pair of quotes and do not start with a
    // dash, so flags such as --minimize are never handed to the handler.
    val uris = args.filter { it.isNotEmpty() && it != "\"\"" && !it.startsWith("-") }
    // with --minimize the URIs are handled without opening the window
    if (uris.size > 1 || args.contains("--minimize")) {
      // Skips the first kept argument. For example, args [app, "a b"] give uris [app, "a b"], and
      // only a%20b is handled once quotes are removed and spaces encoded. With --minimize and a
      // single kept argument, nothing is handled and no window is shown.
      uris.drop(1).forEach { coroutineScope.launch {
          protocolHandler.handle(it.replace("\"", "").replace(" ", "%20"))
        }
      }
    } else if (fromSecondInstance) {
      // when the second instance is launched with no params, we switch to the first instance
      showWindow()
    }

    return ""
  }

  /**
   * Joins the arguments with spaces, replacing the value after each enterprise token flag with
   * asterisks. For example, [--enterprise-auth-token, abc] becomes "--enterprise-auth-token
   * *****". A flag in last position has no value after it and is left as is.
   */
  fun blurTokens(args: Array<out String>): String {
    return args
      .mapIndexed { index, _ -> index }
      .filter { args[it] == "--enterprise-auth-token" || args[it] == "--enterprise-auth-callback-token" }
      .filter { it + 1 < args.size }
      .fold(args.toList().toMutableList()) { list, index -> list[index + 1] = "*****"; list }
      .joinToString(" ")
  }
}
