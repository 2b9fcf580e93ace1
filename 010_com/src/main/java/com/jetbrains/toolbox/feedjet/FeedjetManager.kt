/*
 * Handles toolbox feedjet links by downloading the feed JSON named by the link's url query
 * parameter and parsing it into feed items. When there is exactly one item, it becomes a tool
 * build placed into the global UI modal state, so the user can be asked to install it. Download
 * and parse failures are logged and shown as error notifications. A missing url, a null body or an
 * already occupied modal state end the call without any message.
 */
package com.jetbrains.toolbox.feedjet

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.feed.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.feed.defaultApplicationQuality
import com.jetbrains.toolbox.feed.maxApplicationMajorVersion
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.ToolBuild
import java.net.URI
import name.kropp.kotlinx.gettext.I18n
import okhttp3.Request
import org.tinylog.kotlin.Logger

class FeedjetManager(
  private val downloadManager: DownloadManager,
  private val notifications: Notifications,
  private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
  private val imageManager: ImageManager,
  private val uiGlobalState: UIGlobalState,
  private val i18n: I18n,
) : ProtocolHandler {
  /**
   * This is a prefix check on the path, so a path such as "/feedjet/abc" is also routed here.
   */
  override fun canHandle(uri: URI): Boolean = uri.host == "toolbox" && uri.path.startsWith("/feedjet")

  override suspend fun handle(uri: URI) {
    val query = uri.parseQuery()
    // A link without a url parameter is ignored silently.
    val url = query["url"] ?: return
    Logger.info("Processing feedjet from url $url")

    val client = downloadManager.createSession()

    val request = Request.Builder()
      .get()
      .url(url)
      .build()
    val call = client.httpClient.newCall(request)
    val response = call.await()

    if (response.isSuccessful) {
      Logger.debug("Downloaded feed $url")

      // The safe calls make feed null when the body is null. use closes the stream whether or not
      // parsing succeeds.
      val feed = try {
        response.body?.byteStream()?.use {
          applicationFeedJSONLoader.parse(url, it)
        }
      }
      catch (throwable: Throwable) {
        Logger.warn(throwable, "Unable to parse feed from $url")
        notifications.showErrorMessage(i18n.tr("Cannot read package description"))
        return
      }
      if (feed == null) {
        Logger.warn("Response body is null for $url")
        return
      }

      Logger.info("Found ${feed.feedItems.size} feed items in feedjet $url")
      feed.feedItems.forEach { Logger.debug(it.getPresentableFullNameAndVersionAndBuild()) }
      Logger.debug("End of feedjet $url")

      // Both an empty feed and a feed with several items are rejected.
      if (feed.feedItems.size != 1) {
        Logger.warn("Expected exactly ONE feed item in feedjet")
        notifications.showErrorMessage(i18n.tr("Wrong feedjet file format, expected exactly one item"))
        return
      }

      val feedItem = feed.feedItems.first()

      Logger.info("Asking user permission to install${feedItem.getPresentableFullNameAndVersionAndBuild()}")

      val build = ToolBuild.of(
        feedItem,
        feedItem.icon?.let { imageManager.convert(it) },
        defaultApplicationQuality,
        maxApplicationMajorVersion
      )
      // The swap only happens while the state is Normal. If another modal is showing, the build is
      // dropped with no notification.
      uiGlobalState.state.compareAndSet(UIModalState.Normal, UIModalState.FeedjetItem(build))
    }
    else {
      Logger.warn("Unable to download feed from $url: ${response.message}")
      // Only this failure branch closes the response explicitly.
      response.close()

      // Proxy authentication failures are logged above but produce no notification.
      if (response.message != "Failed to authenticate with proxy") {
        notifications.showErrorMessage(i18n.tr("Cannot download package description: {{errorMessage}}", "errorMessage" to response.message))
      }
    }
  }
}
