/*
 * Handles toolbox protocol URIs whose path starts with /feedjet. canHandle admits only internal
 * JetBrains accounts, and handle then runs the work. handle makes sure a single, unexpired Google
 * account exists and downloads the feed named by the "url" query parameter. It parses that feed
 * and requires exactly one item, then opens a modal offering to install the tool, or to update it
 * when the same tool from the same branch is already present. Any failure shows a snackbar and
 * stops; the only shared state changed is uiGlobalState.
 */
package com.jetbrains.toolbox.feedjet

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.GoogleAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.feed.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.feed.maxApplicationMajorVersion
import com.jetbrains.toolbox.feed.defaultApplicationQuality
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import okhttp3.Request
import org.tinylog.kotlin.Logger
import java.net.URI

class FeedjetManager(
  private val downloadManager: DownloadManager,
  private val snackbarManager: SnackbarManager,
  private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
  private val imageCache: ImageCache,
  private val uiGlobalState: UIGlobalState,
  private val i18n: I18n,
  private val jetBrainsAccountProvider: JetBrainsAccountProvider,
  private val googleAccountProvider: GoogleAccountProvider,
  private val toolManager: ToolManager): ProtocolHandler {

  override val impliesUiMode: Boolean
    get() = true

  /**
   * Any URI without host "toolbox" and a /feedjet path returns false silently. A matching URI
   * returns true only when the active JetBrains account's isInternal is true. A missing account or
   * a non-internal one shows a snackbar and returns false.
   */
  override suspend fun canHandle(uri: URI): Boolean {
    if (uri.host == "toolbox" && uri.path.startsWith("/feedjet")) {
      val activeJBAccount = jetBrainsAccountProvider.activeAccount.value
      if (activeJBAccount?.isInternal == true) {
        return true
      } else {
        Logger.warn("Feedjet is available only for internal JetBrains users")
        snackbarManager.showSnackbar(
          snackbarManager.feedjetError(
            i18n.tr("This feature is available only for internal JetBrains users. Please log in to JetBrains account")))
        return false
      }
    }
    return false
  }

  override suspend fun handle(uri: URI) {
    // singleOrNull gives null when there are zero Google accounts or more than one, so both cases
    // request a login, as an expired account does.
    val providedAccount = googleAccountProvider.accounts.value.singleOrNull()
    if (providedAccount == null || providedAccount.expired) {
      Logger.info("No Google account found for feedjet. Going to request one")
      // The login callback re-runs handle with the same URI. This call returns at once, so the
      // download happens only in that retry.
      googleAccountProvider.initiateLogin {
        Logger.info("Account was provided. Repeating feedjet discovery")
        handle(uri)
      }
      return
    }

    // A URI without a "url" query parameter ends here with no log entry and no snackbar.
    val urlToDownloadFeedFrom = uri.parseQuery()["url"] ?: return

    Logger.info("Processing feedjet from url $urlToDownloadFeedFrom")
    val session = downloadManager.createSession()

    val request = Request.Builder().get().url(urlToDownloadFeedFrom).build()

    val call = session.httpClient.newCall(request)
    val downloadResponse = call.await()

    if (!downloadResponse.isSuccessful) {
      Logger.warn("Unable to download feed from $urlToDownloadFeedFrom: ${downloadResponse.message}")
      // Only the proxy authentication failure names the URL in its message; every other failure
      // uses the generic package description text.
      if (downloadResponse.message == "Failed to authenticate with proxy") {
        snackbarManager.showSnackbar(
          snackbarManager.feedjetError(
            i18n.tr("Unable to download feed from {{url}}: {{errorMessage}}", "url" to urlToDownloadFeedFrom,
                    "errorMessage" to downloadResponse.message)))
      } else {
        snackbarManager.showSnackbar(
          snackbarManager.feedjetError(
            i18n.tr("Cannot download package description: {{errorMessage}}", "errorMessage" to downloadResponse.message)))
      }
      // The failure path closes the response explicitly. On success, the body stream is closed by
      // use after parsing.
      downloadResponse.close()
      return
    }

    Logger.debug("Downloaded feed $urlToDownloadFeedFrom")

    // Any Throwable from parsing is caught and reported. A null body makes the safe-call chain
    // yield null, which the next check handles.
    val feedV1Json = try {
      downloadResponse.body?.byteStream()?.use {
        applicationFeedJSONLoader.parse(urlToDownloadFeedFrom, it)
      }
    } catch (t: Throwable) {
      Logger.warn(t, "Unable to parse feed from $urlToDownloadFeedFrom")
      snackbarManager.showSnackbar(snackbarManager.feedjetError(i18n.tr("Cannot read package description")))
      return
    }

    if (feedV1Json == null) {
      Logger.warn("Response body is null for $urlToDownloadFeedFrom")
      snackbarManager.showSnackbar(snackbarManager.feedjetError(i18n.tr("Response body is null for $urlToDownloadFeedFrom")))
      return
    }

    val feedItemsCount = feedV1Json.feedItems.size
    Logger.info("Found $feedItemsCount feed items in feedjet $urlToDownloadFeedFrom")
    Logger.debug {feedV1Json.feedItems.joinToString(prefix = "Feed items in feedjet: [", separator = "\n",
                                                    postfix = "]") { it.presentableFullNameAndVersionAndBuild }}

    // sanity check - only one item is supported
    if (feedItemsCount != 1) {
      Logger.warn("Expected exactly ONE feed item in feedjet. Got: $feedItemsCount")
      snackbarManager.showSnackbar(
        snackbarManager.feedjetError(
          i18n.tr("Wrong feedjet file format, expected exactly one item but got $feedItemsCount")))
      return
    }

    val remoteToolFeedItem = feedV1Json.feedItems.first()
    Logger.info("Asking user permission to install ${remoteToolFeedItem.presentableFullNameAndVersionAndBuild}")

    val toolIcon = remoteToolFeedItem.icon

    // The image is cached only when the feed item has an icon; otherwise a null image id goes into
    // ToolBuild.
    val iconImageId = toolIcon?.let { imageCache.cacheImage(it) }

    val toolBuild = ToolBuild.of(remoteToolFeedItem, iconImageId, defaultApplicationQuality, maxApplicationMajorVersion)
    val newToolBranch = toolBuild.build.revisionInfo?.branchName

    // check if the same tool from same branch installed
    val installedToolInSameBranchEntry = toolManager.model.value.entries.firstOrNull {
      val installedTool = it.value.tool
      val sameToolId = installedTool.toolId == toolBuild.tool.toolId
      // An entry matches only if its tool is an InstalledTool. Branch names compare with nullable
      // equality, so a new build with no branch matches an installed tool that also has none.
      val sameToolBranch = installedTool is InstalledTool && installedTool.revisionInfo?.branchName == newToolBranch

      sameToolId && sameToolBranch
    }

    // This flag only picks the log text. The modal learns about the update through the matching
    // entry's key.
    val proposeUpdate = installedToolInSameBranchEntry != null
    Logger.info(if (proposeUpdate) "Proposing update for ${toolBuild.tool.toolId} (branch: $newToolBranch) in channel ${installedToolInSameBranchEntry?.key}"
                else "Proposing install for ${toolBuild.tool.toolId} (branch: $newToolBranch)")

    // The modal opens only from the Normal state. If another modal is showing, the state is kept
    // and this feedjet proposal is dropped without notice.
    uiGlobalState.updateState {
      if (it is UIModalState.Normal) {
        // A null key means a fresh install; a non-null key names the channel of the installed tool
        // to update.
        UIModalState.FeedjetItem(toolBuild, installedToolInSameBranchEntry?.key, null)
      } else {
        it
      }
    }
  }
}
