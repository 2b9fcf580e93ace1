/*
 * Computes whether the running application should update itself, using the remote feed and the
 * local update settings. compute reads the current feed items and update settings and asks
 * selectNextUpdate for a candidate. It then finds the feed entry for the running build and
 * collects compatibility issues for the candidate. filterOptionsJSON builds the list of selectable
 * qualities, and compute packs all of this into UpdateInfo and an UpdateManagerDecision. Only feed
 * items whose application type passes UpdateManagerImpl.isSelf are considered, and no state is
 * kept between calls.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.UpdateSettings
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.feed.WhatsNew
import org.tinylog.kotlin.Logger

/**
 * 根据远端更新源和本地更新设置，计算自身更新决策。
 */
class UpdateManagerLocalApplicationsFilter(
    private val remotes : RemoteApplicationsAccess,

    private val settings: SettingsManager,

    private val capabilities: Capabilities,

    private val currentVersion : String
) {
  /*
  * Computes the update decision for the running version.
  */
  fun compute(): UpdateManagerDecision {
    val feeds: List<RemoteFeedItem> = remotes.remoteFeed.value.items
    val updateSettings : UpdateSettings = settings.settings.value.update

    // Null when no self item passes the quality filter, or when the first sorted item is not newer
    // than currentVersion.
    val selectedForUpdate : RemoteFeedItem? = selectNextUpdate(currentVersion, feeds, updateSettings)

    // 当前运行版本，self
    val running : RemoteFeedItem? = feeds.firstOrNull{ UpdateManagerImpl.isSelf(it.applicationType) && it.build == currentVersion}

    // Reflects only the install-automatically setting, whether or not an update was found.
    val enabled : Boolean = updateSettings.installAutomatically
    val safeRemote : RemoteFeedItem? = selectedForUpdate
    val build : String? = safeRemote?.build
    // 更新日志
    val whatsNew : WhatsNew? = safeRemote?.whatsNew

    // Compatibility is checked only for a selected candidate; without one the issue list is empty.
    val issues = safeRemote?.let {   capabilities.checkCompatibilityIssues(it)} ?: emptyList()

    val filters = filterOptionsJSON(settings.settings.value, feeds)

    // isManaged is always false in this path.
    val info = UpdateInfo(
        available = selectedForUpdate != null,
        updateVersion = build,
        updateLog = whatsNew,
        isManaged = false,
        compatibilityIssues = issues,
        filter = filters,
        running = running
    )

    return  UpdateManagerDecision(enabled,  selectedForUpdate, info)
  }

  /**
   * 选择首个可用的版本更新
   */
  private fun selectNextUpdate(
      runningVersion: String,
      feed: List<RemoteFeedItem>,
      settings: UpdateSettings
  ): RemoteFeedItem? {

    val innerUpdates: List<RemoteFeedItem> =
        feed.filter{
              // Keeps items whose quality order is at most the configured one; with configured
              // order 2, items of order 1 and 2 pass and order 3 is dropped.
              UpdateManagerImpl.isSelf(it.applicationType) && it.quality.order <= settings.filter.quality.order
            }
            .sortedWith(RemoteFeedItem.compareByVersion)

    if(innerUpdates.isEmpty()) {
      Logger.info(strings[5])
      return null
    }

    // Only the first item after sorting with compareByVersion is checked; later items are never
    // considered.
    val remote: RemoteFeedItem = innerUpdates.first()
    // An equal or older build yields no update, so a feed holding only the running build returns
    // null.
    if (Version(remote.build).compareTo(Version(runningVersion)) <= 0) {
      Logger.info(strings[0] + remote.build + strings[6])
      return null
    }
    Logger.info(strings[2] + remote.build)
    return remote;
  }

  private fun filterOptionsJSON(settings: SelfSettings, feed: List<RemoteFeedItem>): SelfUpdateFilter {
    val localQuality : ApplicationQuality = settings.update.filter.quality

    // Keyed by quality order, so items sharing an order collapse to one entry (the last one wins),
    // and toSortedMap then orders the qualities by ascending order.
    val innerQualities: List<ApplicationQuality> = feed.filter { UpdateManagerImpl.isSelf(it.applicationType) }
        .map{ it.qualityOrder() to it.quality }
        .associate { (first, second) -> first to second }
        .let { qualities ->
          if (
              localQuality.order != 0 &&
              localQuality.name.isNotEmpty() &&
              !qualities.containsKey(localQuality.order))
            // The configured quality is added when its order is non-zero, its name is non-empty
            // and the feed lacks that order, so the user's choice stays selectable; feed orders
            // {1,3} with local order 2 give the list 1, 2, 3.
            qualities + (localQuality.order to localQuality)
          else
            qualities
        }
        .toSortedMap().values.toList()

    return SelfUpdateFilter(innerQualities)
  }

  companion object {
    private val strings: Array<String> =
        arrayOf(
            "\\\u0016.0\r\u001d~,\u001e\u0012+S\b\u0016+7\u001eM}@",
            "^&,Y\u001dl,Z",
            "_vQ\u0012,'A",
            "'\u0004D\u001a",
            "\u0018Y\t\u0012\u0019CK [\u001e\u001162Y\u0000Y<&\u0018V\u001fD0'S\u0007Y??",
            "Y;4P\u001dO\u0006[,`\u001d&\u0017Y$R\u0001Y6#J\u0019\u0015",
            "՚íà*Î+Å׽â¢.íĀ®â½Ĩİñüç",
            "\u0000\u001c\u0014\u0017\u0013[\u0001Kt;\u0015\u0004\u001ewbss{cs{u",
            "T-/\r\u000cx*\u0008ExM\u0010\u000e?.\u0016\u0019t=\u001an=",
            "307,!!?+59>~.;3~/1)6>")
  }
}
