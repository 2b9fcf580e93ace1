package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.CertificateManagerImpl
import com.jetbrains.toolbox.network.CertificateTrustRequest
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.network.UntrustedCertificateHandler
import com.jetbrains.toolbox.network.withSession
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.Storage
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.window.TrayWidget
import com.jetbrains.toolbox.window.GlobalHotkeyEntity
import fleet.kernel.change
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

// The listeners that performUiInit starts once the UI may come up.

/** Opens onboarding in the first shown window until technical onboarding is finished. */
internal fun performUiInitOnboardingCollector(windowsPool: NavigableWindowsPool): FlowCollector<Storage> =
  UiInitOnboardingCollector(windowsPool)

/** The UI language of the settings. */
internal fun performUiInitMap(): suspend (SelfSettings) -> UILanguage = { it.ui.language }

internal fun performUiInitCombiner(): suspend (RemoteFeed, UILanguage) -> Pair<RemoteFeed, UILanguage> =
  { feed, language -> feed to language }

/**
 * The feed names a newer translation catalog for some languages ("i18n.gettext_po_urls", keyed by
 * locale, e.g. "zh_CN", or by language, e.g. "ja"): the one of the chosen language replaces the
 * shipped one. Without one, or when the download fails, the shipped catalog stays.
 */
internal fun performUiInitTranslationAction(
  i18n: I18nManagerImpl,
  downloadManager: DownloadManager,
  accountManager: AccountManager,
): suspend (Pair<RemoteFeed, UILanguage>) -> Unit = { (feed, language) ->
  val url = feed.poUrls[language.locale.toString()] ?: feed.poUrls[language.locale.language]
  if (url != null) {
    val (result, bytes) = downloadManager.withSession {
      coroutineContext[DownloadSession]!!.getAsync(url, downloadManager.networkDownloadTimeout.inWholeMilliseconds)
    }
    if (result.isSuccessful() && bytes.isNotEmpty()) {
      i18n._state.value = Gettext.load(language.locale, bytes.inputStream())
    } else {
      Logger.warn("Failed to download the translations for $language from $url: $result")
    }
  }
}

/** Pairs each modal state with the one before it. */
internal fun performUiInitModalStateFold(): suspend (Pair<UIModalState, UIModalState>, UIModalState) -> Pair<UIModalState, UIModalState> =
  { (_, previous), state -> previous to state }

internal fun performUiInitModalStateAction(
  windowsPool: NavigableWindowsPool,
  trayWidget: TrayWidget,
): suspend (Pair<UIModalState, UIModalState>) -> Unit = { handleUiModalStateChange(windowsPool, trayWidget, it) }

internal fun performUiInitUiEventAction(
  listenerScope: CoroutineScope,
  windowsPool: NavigableWindowsPool,
  snackbarManager: SnackbarManager,
  selfSettingsManager: SettingsManagerImpl,
  launchScope: CoroutineScope,
  trayWidget: TrayWidget,
  i18n: I18nManagerImpl,
): suspend (UIEvent) -> Unit = { event ->
  handleUiEvent(event, listenerScope, windowsPool, snackbarManager, selfSettingsManager, launchScope, trayWidget, i18n)
}

/**
 * The global hotkey of the settings shows the tray widget; a new hotkey replaces the old one (the
 * entity lives until the next settings value cancels this action).
 */
internal fun performUiInitHotkeyAction(
  listenerScope: CoroutineScope,
  trayWidget: TrayWidget,
): suspend (SelfSettings) -> Unit = { settings ->
  val shortcut = settings.ui.hotkey
  if (shortcut.isNotEmpty()) {
    val hotkey = change {
      GlobalHotkeyEntity.new(shortcut, FusEnums.GlobalShortcutActions.SHOW_WIDGET) {
        listenerScope.launch { trayWidget.showTrayWidget() }
      }
    }
    try {
      awaitCancellation()
    } finally {
      withContext(NonCancellable) {
        change { hotkey.delete() }
      }
    }
  }
}

/**
 * Asks about each untrusted certificate in turn, in the window once it is shown: the primary
 * action trusts it, another action refuses it, and no action leaves the request pending.
 */
internal fun performUiInitCertificateCollector(
  windowManager: WindowManager,
  snackbarManager: SnackbarManager,
  certificateManager: CertificateManagerImpl,
  untrustedHandler: UntrustedCertificateHandler,
): FlowCollector<List<CertificateTrustRequest>> = FlowCollector { requests ->
  requests.forEach { request ->
    windowManager.showWindow()
    while (!windowManager.isWindowFocused.value) {
      delay(100)
    }
    val result = snackbarManager.showSnackbar(snackbarManager.untrustedCertificate(request))
    if (result != SnackbarResult.NoAction) {
      certificateManager.acceptCertificate(request.id, result == SnackbarResult.PrimaryAction)
      untrustedHandler.removePrompt(request)
    }
  }
}
