/*
 * Installs item versions, finds which installed item serves a host, and keeps listeners,
 * telemetry, settings and notices in step with each change. An install takes the cached build or
 * fetches one through cacheStore, prepares it through analytics, records a pending install in
 * settingsManager, runs the install, then tells listeners, telemetry and the notifier. The pending
 * marker is cleared again when the install throws, unless the call updates from a superseded
 * build. isThrottled shares lastCheckTime, backoffMillis and rapidCheckCount across calls, so each
 * call changes the outcome of the next.
 */
package com.jetbrains.toolbox

import c.a.Cl
import c.a.g.Ga
import com.jetbrains.toolbox.Version
import java.time.Instant
import java.util.Random
import java.util.Timer
import org.tinylog.kotlin.Logger

// Part of the UpdateManager class: the installation of items, the notification of listeners
// and the resolving of installed items for a host. Its other members are declared in the
// other parts of the class.
class UpdateManager : UpdateTask, Cl {
   /**
    * notifyListeners calls these in list order, and install also passes them to the cacheStore
    * install call.
    */
   private val listeners: MutableList<UpdateListener>
   private val telemetry: Telemetry
   private val timer: Timer
   private val updateSignal: CertificateFlowHolder<Unit>
   private var lastUpdateTime: Instant
   private val events: CertificateFlowHolder<UpdateEvent>
   private val progressEvents: CertificateFlowHolder<UpdateProgress>
   private val checkInterval: Long
   /**
    * Counts successive checks that land inside the back-off window. It is cleared once more than
    * five back-off periods pass without a check.
    */
   private var rapidCheckCount: Int
   private var lastCheckTime: Instant
   /**
    * Back-off window in milliseconds, recomputed on every isThrottled call. While calls are
    * throttled it doubles, up to 7,200,000.
    */
   private var backoffMillis: Long
   private var job: Ga
   private val channelManager: ChannelManager
   private val downloader: Downloader
   private val installer: Installer
   private val cacheStore: CacheStore
   private val proxyResolver: ProxyResolver
   private val installationRegistry: InstallationRegistry
   private val notifier: Notifier
   private val configLoader: ConfigLoader
   private val analytics: Analytics
   private val feedbackSender: FeedbackSender
   private val settingsManager: SettingsManager

   suspend fun configureUpdates(installedItem: InstalledItem, stableVersion: Version, installAutomatically: Boolean) {
      val installedVersion: Version = installedItem.build().version();
      val filter: UpdateFilter = UpdateFilter.from(installedItem.build());
      // Example: with 2.0 installed and 2.1 stable, the filter is pinned to 2.0. A stable version
      // of 2.0 or lower leaves the filter as built from the build.
      if (stableVersion.compareTo(installedVersion) > 0) {
         filter.setVersion(installedVersion);
      }

      feedbackSender.update(installedItem.state()) { it.withFilter(filter, installAutomatically) };
   }

   suspend fun openLink(addr: String) {
      // handleLink runs only while the cacheStore lock is held, so it never overlaps other work
      // done under that lock.
      this.cacheStore.runLocked { handleLink(addr) };
   }

   // Reports whether checks come too often; widens the back-off interval while they do.
   private fun isThrottled(): Boolean {
      val now: Instant = Instant.now();
      // A call is too soon when less than checkInterval, plus up to 99 ms of jitter, has passed
      // since the last call.
      val tooSoon: Boolean = this.lastCheckTime.plusMillis(this.checkInterval + Random().nextInt(100).toLong()).isAfter(now);
      val withinBackoff: Boolean = this.lastCheckTime.plusMillis(this.backoffMillis).isAfter(now);
      if (withinBackoff) {
         this.rapidCheckCount++;
      } else if (this.lastCheckTime.plusMillis(this.backoffMillis * 5L).isBefore(now)) {
         this.rapidCheckCount = 0;
      }

      // Starting from zero, the fourth successive call inside the window raises the count to 4.
      // That call is throttled even when it is not too soon.
      val throttled: Boolean = if (tooSoon || withinBackoff && this.rapidCheckCount > 3) true else false;
      // Set even on throttled calls, so repeated calls keep pushing the window forward.
      this.lastCheckTime = now;
      // Example with checkInterval 60000 and backoff 3,000,000: a throttled call gives 6,000,000
      // plus up to 999 ms. A call that is not throttled resets the window to between 120,000 and
      // 127,999.
      this.backoffMillis = if (throttled) Math.min(2 * this.backoffMillis, 7200000L) + Random().nextInt(1000).toLong() else 2 * this.checkInterval + Random().nextInt(8000).toLong();
      return throttled;
   }

   internal suspend fun notifyListeners(handler: suspend (UpdateListener) -> Unit) {
      val iterator = this.listeners.iterator();

      // Handlers run one after another, and each is awaited before the next starts.
      while (iterator.hasNext()) {
         val listener: UpdateListener = iterator.next();

         try {
            handler(listener);
         } catch (e: Throwable) {
            Logger.c(e, listener.name() + strings[101] + e.message);
         }
      }
   }

   internal suspend fun install(installItem: ItemVersion, progress: ProgressReporter, updateFromSupersededBuild: Boolean = false): InstalledItem {
     Logger.info(strings[22] + installItem.id())
      if (installItem.cachedBuild() != null) {
         Logger.b(strings[86] + installItem.application().type() + strings[32] + installItem.cachedBuild()!!.location())
      }

      var cached = installItem.cachedBuild()
      // A missing cached build is fetched with the same progress reporter.
      if (cached == null) cached = cacheStore.fetch(installItem, progress)
      val build = cached
      val installProgress = analytics.prepareInstall(installItem, build, progress)
      // When analytics returns no install progress, the failure message carries the item's display
      // name.
      if (installProgress == null) {
         val name = installItem.application().displayName()
         fail(strings[186] + name + strings[46])
      }
      Logger.a(strings[165] + installItem)

      // The marker is set before the install and cleared only on failure, in the catch below.
      // Updates from a superseded build skip both the marker and its cleanup.
      if (!updateFromSupersededBuild) settingsManager.update { it.withPendingInstall(build) }
      val installed: InstalledItem
      try {
         installed = cacheStore.install(installItem, build, installProgress, listeners).c()
      } catch (e: Throwable) {
         if (!updateFromSupersededBuild) {
            Logger.info(strings[129])
            settingsManager.update { it.withoutPendingInstall(build) }
         }
         // The exception is rethrown after cleanup, so a failed install reaches no listener,
         // telemetry or notice.
         throw e
      }
      Logger.a(strings[39] + installItem + strings[42])
      // Updates from a superseded build reach no listener here, but telemetry, finishInstall and
      // the notice still run for them.
      if (!updateFromSupersededBuild) {
         notifyListeners { it.onInstalled(installed) }
      }
      telemetry.itemInstalled(installed)
      finishInstall(installed, progress)
      val name = installItem.application().displayName()
      val type = installItem.application().type()
      // One item type gets a different translated message, and both messages take the display
      // name.
      val message = if (type == strings[164]) i18n.tr(strings[180], name) else i18n.tr(strings[45], name)
      notifier.show(message)
      return installed
   }

   private fun findByHost(items: List<InstalledItem>, host: String): InstalledItem? {
     for (item in items) {
         val json = item.toJson();

         // Each item's JSON holds a nested array of host names, and every entry is compared with
         // the host case-insensitively.
         for (element in JsonUtils.asArray(JsonUtils.asObject(json.get(strings[155])).get(strings[48]))) {
            // Hidden items never match, and the first matching item in list order is returned.
            if (host.equals(JsonUtils.asString(element), true) && !item.state().isHidden()) {
               return item;
            }
         }
      }

      return null;
   }

   fun resolveItem(addr: String, matchHost: String, projectName: String?): InstalledItem {
      val list = ArrayList<InstalledItem>();
      if (projectName != null) {
         val snapshot = installationRegistry.snapshot();
         // Items linked to the named project go in first, so findByHost tries them before any
         // other item.
         for (link in snapshot.projectLinks()) {
            if (link.project().name() == projectName) {
               if (link.target().contains(strings[94])){
                  // Only the first separator splits the target, so the second part keeps any
                  // further separators. A link whose pair finds no item is skipped.
                  val parts = link.target().split(strings[60], limit = 2);
                  val updateItem = snapshot.findItem(parts[0], parts[1]) ?: continue;
                  list.add(updateItem.installedItem());
               }
            }
         }
      }

      // All installed items follow, so a project-linked item can appear twice in the list.
      list.addAll(installationRegistry.snapshot().installedItems());
      val found = findByHost(list, matchHost);
      if (found != null) {
         Logger.a(strings[98] + addr + strings[65] + found.displayName())
         // With a project name given, a match at the head of the list is returned as is. Otherwise
         // the first preferred item for the match's tool id is used, or the match itself when
         // there is none.
         if (projectName != null && list[0] == found) {
            return found;
         } else {
           val preferred = UpdateManager.preferredItems(list, found.toolId())
            if (preferred.isNotEmpty()) {
              val first = preferred[0]
               Logger.a(strings[123] + first.displayName())
               return first;
            } else {
               return found;
            }
         }
      } else {
         // No visible item lists the host, so resolution fails with the host quoted in the
         // message.
         fail(strings[114] + matchHost + '\'');
      }
   }

   internal suspend fun modify(item: InstalledItem, progress: ProgressReporter) {
     // Listeners receive onChanged through the callback handed to cacheStore.modifyItem.
     cacheStore.modifyItem(item, progress) { notifyListeners { it.onChanged(item) } }
   }

   internal suspend fun remove(item: InstalledItem, progress: ProgressReporter) {
     // Unlike modify, this notifies no listener.
     cacheStore.removeItem(item, progress)
   }

   companion object {
      private val strings: Array<String>
   }
}
