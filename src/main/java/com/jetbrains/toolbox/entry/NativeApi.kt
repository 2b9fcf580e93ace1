/*
 * Routes native-layer requests (second-instance messages, opened URLs and window requests) to the
 * protocol handler, the enterprise auth manager or the window callback. Handling is launched as
 * coroutines on this scope, so calls return at once.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthRequest
import com.jetbrains.toolbox.protocolhandler.JetBrainsProtocolHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

internal class NativeApi(
  private val shouldExit: Boolean,
  private val enterpriseIntelliJAuthManager: EnterpriseIntelliJAuthManager,
  private val protocolHandler: JetBrainsProtocolHandler,
  private val showWindow: () -> Unit,
) : AppNativeApi, CoroutineScope {
  /**
   * Each read creates a fresh SupervisorJob, so every launch runs on Dispatchers.Default with no
   * common parent job.
   */
  override val coroutineContext: CoroutineContext
    get() = SupervisorJob() + Dispatchers.Default

  override fun handleMessageFromSecondInstance(args: Array<String>): String {
    Logger.info("Message from a second instance: ${blurTokens(args)}")
    return handleCommandLineArguments(args, true)
  }

  override fun handleUrl(url: String) {
    launch {
      protocolHandler.handle(url)
    }
  }

  override fun openWindow() = showWindow()

  override fun shouldExitAfterInit(): Boolean {
    return shouldExit
  }

  /**
   * An enterprise auth request wins: the return inside let exits the whole method with "", so no
   * links are handled.
   */
  fun handleCommandLineArguments(args: Array<String>, fromSecondInstance: Boolean): String {
    CommandLine(args).let {
      it.enterpriseAuthRequest?.let { request: EnterpriseIntelliJAuthRequest ->
        launch { enterpriseIntelliJAuthManager.handleCommand(request) }
        return ""
      }
    }

    val filteredArgs = args.filter { arg ->
      // drop empty, quoted-empty and option arguments
      return@filter arg.isNotEmpty() && arg != "\"\"" && !arg.startsWith("-")
    }
    if (filteredArgs.size > 1 || args.contains("--minimize")) {
      filteredArgs.drop(1).forEach {
        // strip quotes and encode spaces before handling the link
        launch {
          protocolHandler.handle(
            it.replace("\"", "").replace(" ", "%20")
          )
        }
      }
    } else {
      if (fromSecondInstance) {
        // a second instance started without links brings the window up
        showWindow()
      }
    }
    return ""
  }

  /**
   * For example, --enterprise-auth-token abc becomes --enterprise-auth-token *****. A trailing
   * flag has no value, hence the bounds check. Only the copy changes.
   */
  fun blurTokens(args: Array<String>): String {
    val copy = args.toMutableList()
    copy.mapIndexedNotNull { index: Int, s: String ->
      when (s) {
        "--enterprise-auth-token", "--enterprise-auth-callback-token" -> index + 1
        else -> null
      }
    }.forEach { index: Int ->
      if (index < copy.size) {
        copy[index] = "*****"
      }
    }
    return copy.joinToString(" ")
  }
}
