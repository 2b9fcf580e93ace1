package com.jetbrains.toolbox

import c.a.Cl
import c.a.Cv
import c.a.g.Ga
import c.a.g.Gc
import com.jetbrains.toolbox.model.AppItem
import com.jetbrains.toolbox.model.UpdateItem
import java.time.Instant
import java.util.Timer
import kotlin.e.qS
import org.tinylog.kotlin.Logger

class UpdateManager(
  private val storage: ChannelManager,
  private val downloader: Downloader,
  private val installer: Installer,
  private val cacheStore: CacheStore,
  private val appLauncher: AppLauncher,
  private val licenseStore: LicenseStore,
  private val userSession: UserSession,
  private val notifier: Notifier,
  private val configLoader: ConfigLoader,
  private val analytics: Analytics,
  private val feedbackSender: FeedbackSender,
  private val settings: SettingsManager,
  private val proxyResolver: ProxyResolver,
  private val clock: Clock,
  private val apiClient: ApiClient,
  private val listeners: List<UpdateListener>,
  private val telemetry: Telemetry,
  private val observers: List<UpdateObserver>,
  private val dispatcher: Dispatcher,
) : Cl, UpdateTask {

  private val timer: Timer = Timer(STRINGS[159], true)
  private val checkRequests: CertificateFlowHolder<Unit> = CertificateFlowHolder()
  private val reasonQueue: CertificateFlowHolder<UpdateReason> = CertificateFlowHolder()

  init {
    this.reasonFlow().subscribe(UpdateCertChangesEvent(this, null))
    this.analytics.changes().subscribe(CacheUpdateDebouncer(this, null))
    // Hourly scan, first run one hour after start.
    this.timer.scheduleAtFixedRate(ScanScheduler(this), 3600000L, 3600000L)
    this.completionFlow().subscribe(UpdateService(this, null))
    this.cacheStore.localFeedFailures().subscribe(AutoScanManager(this, null))
    this.appLauncher.remoteFeedFailures().subscribe(CloudStateChangingHandler(this, null))
    this.feedbackSender.failures().subscribe(FeedbackFailureHandler(this, null))
    this.licenseStore.items().subscribe(OpChangeListener(this, null))
    this.storage.authChanges().subscribe(EmptyItemsChangingHandlerProxy(this, null))
  }

  private var lastCheck: Instant = Instant.now()
  private val eventFlow: CertificateFlowHolder<UpdateRequest> = CertificateFlowHolder()
  private val eventFlow2: CertificateFlowHolder<UpdateEvent> = CertificateFlowHolder()
  private val checkIntervalMillis: Long = 1000L
  private var failureCount: Int = 0
  private var lastRun: Instant = Instant.EPOCH
  private var elapsedMs: Long = 0L
  private var mutex: Ga = Gc.a()

  override fun i(): qS = Cv.c()

  internal suspend fun markItemSkipped(local: UpdateItem, skipItem: AppItem) {
    try {
      val appl: UpdateApplication = local.application()
      Logger.info(STRINGS[99] + skipItem.displayName())
      val filterSettings = local.filterSettings()
      val currentFilter: UpdateFilter = UpdateFilter.from(filterSettings)
      currentFilter.addSkippedUpdate(skipItem.build())
      this.feedbackSender.setSettings(appl.feedId(), ChannelValueSetter(currentFilter))
      this.dispatcher.onUpdateSkipped(appl.getChannel(), local.installed().build(), skipItem.build())
    } catch (e: Throwable) {
      Logger.error(e, STRINGS[144])
    }
  }

  companion object {
    // Decoded string table, filled when the class is initialized.
    private lateinit var STRINGS: Array<String>

    private fun toChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x62).toChar()
      }
      return cs
    }

    // Decodes one entry of the string table with the given key.
    private fun decode(key: Int, cs: CharArray): String {
      for (index in cs.indices) {
        val mask = when (index % 7) {
          0 -> 119
          1 -> 41
          2 -> 96
          3 -> 39
          4 -> 121
          5 -> 34
          else -> 98
        }
        cs[index] = (cs[index].code xor (key xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }
}
