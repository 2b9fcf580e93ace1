/*
 * Builds the Koin module for the frontend process: it pulls in the API, Rhizome, Compose and
 * common UI modules and adds singletons for URL handling, exit, lifecycle tracking and i18n.
 */
package com.jetbrains.toolbox.entry.frontend

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ExitTriggerImpl
import com.jetbrains.toolbox.frontend.api.frontendApiModule
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.lifecycle.AppLifecycleTrackerImpl
import com.jetbrains.toolbox.rhizome.rhizomeModule
import com.jetbrains.toolbox.rhizome.ui.rhizomeComposeModule
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.common.uiCommonModuleWithImpls
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.Module
import org.koin.dsl.binds
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

val frontendModule: Module = module {
  includes(
    frontendApiModule,
    rhizomeModule,
    rhizomeComposeModule,
    uiCommonModuleWithImpls
  )

  // URLs are not opened here; each request is only logged as a warning.
  single<UrlHandler> {
    object : UrlHandler {
      override fun openUrl(url: String) {
        Logger.warn("Want to open $url")
      }

      override fun openUri(uri: URI) {
        Logger.warn("Want to open $uri")
      }
    }
  }
  single<ExitTrigger> { ExitTriggerImpl(get()) }

  // The three constructor arguments are resolved from the graph by type when the singleton is
  // first requested.
  single<AppLifecycleTracker> {
    AppLifecycleTrackerImpl(
      get(),
      get(),
      get()
    )
  }

  // One instance answers lookups for I18nManagerImpl, I18n and I18nManager alike.
  single<I18nManagerImpl> {
    I18nManagerImpl(get<SettingsManager>(), get<CoroutineScope>())
  }.binds(arrayOf(I18n::class, I18nManager::class))

}
