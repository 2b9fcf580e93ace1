/*
 * Installs a release over a local item and reports the attempt to analytics. A release from the
 * item's own channel goes to updateLocal. A release from another channel is installed as a new
 * item, and listeners are told. Settings found at the old location are copied onto it, or a
 * default stable update is applied. The old item is then processed, and its install options move
 * to the new channel. Whatever the outcome, the finally block trims the installer and waits for
 * the lifetime and for pending check requests.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelInfo
import com.jetbrains.toolbox.model.LocalItem
import core.runtime.Lifecycle
import core.runtime.state.SettingsStore
import java.time.Instant
import java.util.Timer
import org.tinylog.kotlin.Logger

class UpdateInstaller private constructor(
    private val timer: Timer,
    private val checkRequests: CertificateFlowHolder<Unit>,
    private val eventFlow2: CertificateFlowHolder<UpdateEvent>,
    private val eventFlow: CertificateFlowHolder<UpdateRequest>,
    private val checkIntervalMillis: Long,
    private val appLauncher: AppLauncher,
    private val licenseStore: LicenseStore,
    private val scope: Scope,
    private val installer: CacheStore,
    private val storage: ChannelManager,
    private val configSnapshot: ConfigSnapshot,
    private val cleaner: ConfigLoader,
    private val actionRunner: FeedbackSender,
    private val settings: SettingsManager,
    private val configuration: Configuration,
    private val analytics: Dispatcher
) : Environment, Lifecycle {
  private var lastCheck: Instant? = null
  private var counter: Int = 0
  private var lastAttempt: Instant? = null
  private var nextDelayMillis: Long = 0L
  private var mutex: SettingsStore? = null

  // Installs the given release for the local item, notifying listeners and reporting the attempt and its
  // outcome to analytics.
  suspend fun performInstall(
      local: LocalItem,
      installItem: ItemVersion,
      lifetime: ProgressReporter,
      isAutoUpdate: Boolean,
      isUpdateAll: Boolean
  ) {
    try {
      Logger.a("${strings[29]}$installItem")
      if (installItem.build().channelId() == local.channelId()) {
        // The release belongs to the local item's own channel
        updateLocal(local, installItem, lifetime, isAutoUpdate)
      } else {
        // The start of a cross-channel attempt is reported before any work, so a failure below
        // still has a matching start event.
        analytics.reportUpdateAttempt(
            strings[153],
            lifetime.id(),
            local.channel().id(),
            local.build().version(),
            installItem.build().version(),
            isUpdateAll = isUpdateAll,
            isAutoUpdate = isAutoUpdate)
        val opts = settings.snapshot().installOptions(local.channelId(), local.toolId())
        val item = this.installItem(installItem, lifetime, true)
        notifyListeners { listener -> listener.installed(item, local) }
        // Settings are looked up at the old item's location; when none exist, the default stable
        // update uses the enabled flag from the loaded settings.
        val opt = actionRunner.findSettings(local.location())
        if (opt != null) {
          Logger.info(strings[54])
          actionRunner.applySettings(item.installation(), opt)
        } else {
          this.applyStableUpdate(
              item, ChannelInfo.defaultInfo(), settings.snapshot().load().isEnabled())
        }
        // The old item is handled only after the new one is installed and configured, so a failure
        // earlier leaves it untouched.
        this.processLocal(local, lifetime, true)
        settings.update { data -> data.updateChannelWithInstallOptions(item, opts) }
        // The success report carries the new release's channel id, while the failure reports below
        // carry the old item's channel id.
        analytics.reportUpdateAttempt(
            strings[62],
            lifetime.id(),
            installItem.build().channelId(),
            local.build().version(),
            installItem.build().version(),
            strings[19],
            isUpdateAll,
            isAutoUpdate)
      }
    } catch (e: Throwable) {
      // Failures are only reported for releases from another channel
      if (installItem.build().channelId() != local.channelId()) {
        // Cancellation is told apart from other failures by the lifetime, so each is reported with
        // its own outcome value.
        if (!lifetime.isCancelled()) {
          analytics.reportUpdateAttempt(
              strings[62],
              lifetime.id(),
              local.channel().id(),
              local.build().version(),
              installItem.build().version(),
              strings[87],
              isUpdateAll,
              isAutoUpdate)
        } else {
          analytics.reportUpdateAttempt(
              strings[62],
              lifetime.id(),
              local.channel().id(),
              local.build().version(),
              installItem.build().version(),
              strings[25],
              isUpdateAll,
              isAutoUpdate)
        }
      }
      // Rethrowing passes every failure to the caller; same-channel failures reach it without a
      // report here.
      throw e
    } finally {
      installer.trim()
      lifetime.waitForCompletion()
      checkRequests.await()
    }
  }

  companion object {
    private lateinit var strings: Array<String>
  }
}
