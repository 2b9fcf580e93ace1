/*
 * Launches a coroutine that reacts each time the window becomes shown by opening the enterprise
 * login URL, but only when an enterprise config exists, the auth state is null, auth is not
 * overridden and there is no unexpired active account. A date kept in storage limits this
 * automatic login to once per UTC day.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.window.WindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlin.time.Clock

fun CoroutineScope.enterpriseLoginWorker(
  windowManager: WindowManager,
  accountManager: AccountManager,
  enterpriseConfigManager: EnterpriseConfigManager,
  storageManager: StorageManager,
  urlHandler: UrlHandler,
  clock: Clock
) {
  val enterpriseAccountProvider = accountManager.enterprise

  launch {
    windowManager.windowState
      .filter { it == WindowState.Shown }
      .collect {
        // Without a config the show event is skipped, but later shows are still checked.
        val enterpriseConfig = enterpriseConfigManager.config.value ?: return@collect
        // The day is taken in UTC, so the once-per-day limit resets at UTC midnight, not local
        // midnight.
        val today = clock.todayIn(TimeZone.UTC)

        if (enterpriseAccountProvider.authState.value != null) return@collect
        if (enterpriseConfig.isOverriddenAuth) return@collect
        val activeAccount = enterpriseAccountProvider.activeAccount.value
        if (activeAccount != null && !activeAccount.expired) return@collect

        // Record today's date so the automatic login is triggered at most once per day
        val prevStorage = storageManager.storage.getAndUpdate { storage ->
          if (storage.lastAutomaticEnterpriseLoginDate == today) {
            storage
          } else {
            storage.copy(lastAutomaticEnterpriseLoginDate = today)
          }
        }

        // Checking the value before the update means only the update that changed the date opens
        // the URL; a second show on the same day already sees today and does nothing.
        if (prevStorage.lastAutomaticEnterpriseLoginDate != today) {
          urlHandler.openUrl(enterpriseAccountProvider.initiateLogin(enterpriseConfig.machineConfig))
        }
      }
  }
}
