/*
 * Koin module that wires up the AI chat UI. It includes the common chat bindings, registers a chat
 * screen renderer, a tray menu item and the quick chat service as singletons, and adds an
 * initializer that Koin builds at startup.
 */
package com.jetbrains.toolbox.ai.chat.ui

import com.jetbrains.toolbox.ai.chat.common.aiChatCommonModule
import com.jetbrains.toolbox.desktop.tray.TrayMenuExtraItem
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import org.koin.core.qualifier.named
import org.koin.dsl.module

val chatUiModule = module {
    includes(aiChatCommonModule)

    // The "ai-chat" qualifier sets this apart from other UiRenderModule singletons, so lookups
    // must pass the same name.
    single<UiRenderModule>(named("ai-chat")) { ChatScreenRenderer }
    single<TrayMenuExtraItem> { 
        AiChatTrayMenuItem(
            get<QuickAIChatService>(),
            get<StatisticsManager>()
        ) 
    }
    single<QuickAIChatService> {
        QuickAIChatService(
            windowManager = get<ComposeWindowManager>(),
            settingsManager = get<SettingsManager>(),
            i18n = get<I18n>(),
        )
    }

    // Created eagerly when Koin starts
    single(createdAtStart = true) {
        val settingsManager = get<SettingsManager>()
        // Wrapping the lookup in lazy means building the eager initializer does not also create
        // QuickAIChatService. SYNCHRONIZED runs the lookup once, even if several threads read it
        // at the same time.
        val quickAiChatServiceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            get<QuickAIChatService>()
        }

        AiChatUiInitializer(
            settingsManager = settingsManager,
            quickAIChatService = quickAiChatServiceLazy,
            coroutineScope = get(),
        )
    }
}
