package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.notifications.ChannelStateChangedNotifier
import com.jetbrains.toolbox.tools.notifications.UninstallFeedbackNotifier
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.Module
import org.koin.dsl.module

// Notifiers that must be running from startup to observe tool transitions.
private val eagerToolsModule = module {
  // createdAtStart makes Koin build this at startup even though nothing injects it, so it is
  // already collecting transitions; a plain single would never be created.
  single<ChannelStateChangedNotifier>(createdAtStart = true) {
    ChannelStateChangedNotifier(
            get<ToolManager>().transitions,
            get<Notifications>(),
            get<I18n>(),
            get<AppRestartInhibitor>(),
            get<CoroutineScope>()
    )
  }
  // Eager for the same reason; it also reads the tool model and the available-tool state alongside
  // the transitions.
  single<UninstallFeedbackNotifier>(createdAtStart = true) {
    UninstallFeedbackNotifier(
            get<ToolManager>().transitions,
            get<ToolManager>().model,
            get<AvailableToolProvider>().state,
            get<UrlHandler>(),
            get<SnackbarManager>(),
            get<CoroutineScope>()
    )
  }
}

val toolsModule: Module = module {
  // Both modules are included, so loading toolsModule registers the lazy definitions and starts
  // the notifiers.
  includes(lazyToolsModule)
  includes(eagerToolsModule)
}
