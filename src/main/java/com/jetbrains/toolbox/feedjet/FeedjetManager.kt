/*
 * Handles toolbox feedjet links: canHandle accepts only toolbox-host URIs whose path starts with
 * /feedjet, and only when the active JetBrains account is internal. handle then checks for exactly
 * one unexpired Google account and downloads the feed named by the url query parameter. The feed
 * must parse to exactly one item, which becomes a ToolBuild. That build is matched against
 * installed tools by tool id and branch to choose between an install and an update offer. The
 * offer is shown by moving the global UI state from Normal to a FeedjetItem modal; failures end in
 * a log entry, usually with a notification.
 */
package com.jetbrains.toolbox.feedjet

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.GoogleAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.isInternal
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.feed.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.feed.maxApplicationMajorVersion
import com.jetbrains.toolbox.feed.defaultApplicationQuality
import com.jetbrains.toolbox.i18n.gettext.I18n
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
  private val notifications: Notifications,
  private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
  private val imageCache: ImageCache,
  private val uiGlobalState: UIGlobalState,
  private val i18n: I18n,
  private val jetBrainsAccountProvider: JetBrainsAccountProvider,
  private val googleAccountProvider: GoogleAccountProvider,
  private val toolManager: ToolManager,
) : ProtocolHandler {
  override val impliesUiMode: Boolean = true

  override suspend fun canHandle(uri: URI): Boolean {
    // A matching URI with a non-internal or absent JetBrains account only logs a warning and falls
    // through to false.
    if (uri.host == "toolbox" && uri.path.startsWith("/feedjet")) {
      val jetbrainsAcc = jetBrainsAccountProvider.activeAccount.value
      if (jetbrainsAcc?.isInternal == true) return true
      Logger.warn { "Feedjet is available only for internal JetBrains users" }
    }

    return false
  }

  override suspend fun handle(uri: URI) {
    // singleOrNull gives null for zero accounts and also for two or more, so several signed-in
    // accounts also lead to the login request below.
    val account = googleAccountProvider.accounts.value.singleOrNull()

    if (account == null || account.expired) {
      Logger.info { "No Google account found for feedjet. Going to request one" }
      // retry the whole handling once the user has logged in
      googleAccountProvider.initiateLogin {
        Logger.info { "Account was provided. Repeating feedjet discovery" }
        handle(uri)
      }
      return
    }

    // A link without a url query parameter ends handling silently, with no notification.
    val link = uri.parseQuery()["url"] ?: return
    Logger.info { "Processing feedjet from url $link" }

    // The request is a plain GET on the link; the Google account checked above is not attached to
    // it here.
    val call = downloadManager.createSession().httpClient.newCall(Request.Builder().get().url(link).build())
    val response = call.await()

    if (response.isSuccessful) {
      Logger.debug { "Downloaded feed $link" }

      val parsedFeed = try {
        // A missing body yields null, which is handled below. use closes the stream even when
        // parse throws.
        response.body?.byteStream()?.use { applicationFeedJSONLoader.parse(link, it) }
      }
      catch (t: Throwable) {
        Logger.warn(t) { "Unable to parse feed from $link" }
        notifications.showErrorMessage(i18n.tr("Cannot read package description"))
        return
      }

      if (parsedFeed == null) {
        Logger.warn { "Response body is null for $link" }
        notifications.showErrorMessage(i18n.tr("Response body is null for $link"))
        return
      }

      val feedItemsCount = parsedFeed.feedItems.size
      Logger.info { "Found $feedItemsCount feed items in feedjet $link" }
      Logger.debug { parsedFeed.feedItems.joinToString(prefix = "Feed items in feedjet: [", separator = "\n", postfix = "]") { it.presentableFullNameAndVersionAndBuild } }
      // Both an empty feed and a feed with several items are rejected.
      if (feedItemsCount != 1) {
        Logger.warn { "Expected exactly ONE feed item in feedjet. Got: $feedItemsCount" }
        notifications.showErrorMessage(i18n.tr("Wrong feedjet file format, expected exactly one item but got $feedItemsCount"))
        return
      }

      val feedItem = parsedFeed.feedItems.first()
      Logger.info { "Asking user permission to install ${feedItem.presentableFullNameAndVersionAndBuild}" }
      // The icon is cached only when the feed item has one; otherwise null goes into the
      // ToolBuild.
      val cachedIcon = feedItem.icon?.let { imageCache.cacheImage(it) }
      val toolBuild = ToolBuild.of(feedItem, cachedIcon, defaultApplicationQuality, maxApplicationMajorVersion)
      val branchName = toolBuild.build.revisionInfo?.branchName
      // A channel matches when the tool id is equal, the tool is installed and the branch names
      // are equal. null equals null, so a build without revision info matches an installed tool
      // without branch info. The first match in the model's iteration order wins.
      val existingChannel = toolManager.model.value.entries.firstOrNull { (_, channelState) ->
        val tool = channelState.tool
        tool.toolId == toolBuild.tool.toolId && tool is InstalledTool && tool.revisionInfo?.branchName == branchName
      }

      Logger.info {
        if (existingChannel != null) {
          "Proposing update for ${toolBuild.tool.toolId} (branch: $branchName) in channel ${existingChannel.key}"
        }
        else {
          "Proposing install for ${toolBuild.tool.toolId} (branch: $branchName)"
        }
      }

      // The modal replaces only the Normal state. If another modal is open, the state stays as it
      // is and this offer is dropped without a message.
      uiGlobalState.updateState { uiState ->
        if (uiState is UIModalState.Normal) {
          // A null channel value means a fresh install; otherwise it names the channel to update.
          UIModalState.FeedjetItem(toolBuild, existingChannel?.key?.value)
        }
        else {
          uiState
        }
      }
    }
    else {
      Logger.warn { "Unable to download feed from $link: ${response.message}" }
      // Proxy authentication failures are logged above but produce no user notification.
      if (response.message != "Failed to authenticate with proxy") {
        notifications.showErrorMessage(i18n.tr("Cannot download package description: {{errorMessage}}", "errorMessage" to response.message))
      }
      response.close()
    }
  }
}
