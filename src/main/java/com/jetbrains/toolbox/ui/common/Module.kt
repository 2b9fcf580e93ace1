/*
 * Wires the common UI layer into Koin dependency injection: Rhizome entity types, an entity
 * renderer, image and shortcut resolution, snackbars, clipboard and window management. Each
 * definition is a singleton that resolves its dependencies through get(), some of which
 * (ImageCache, I18n, SettingsManager, CoroutineScope) must come from other modules loaded into the
 * same Koin application. uiCommonModuleWithImpls includes uiCommonModule and adds the Compose
 * setup and windows service on top of its definitions. Singletons are built on first request,
 * except CommonRhizomeWorker.
 */
package com.jetbrains.toolbox.ui.common

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.desktop.clipboard.Clipboard
import com.jetbrains.toolbox.desktop.clipboard.ClipboardImpl
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.actions.CommonTrigger
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.ui.images.impl.ImageIdResolver
import com.jetbrains.toolbox.rhizome.ui.RhizomeComposeContextProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.CommonComposeSetupBase
import com.jetbrains.toolbox.ui.ImageIdResolverImpl
import com.jetbrains.toolbox.ui.SnackbarManagerImpl
import com.jetbrains.toolbox.ui.actions.DirectShortcutResolver
import com.jetbrains.toolbox.ui.frontend.FrontendWindowWorker
import com.jetbrains.toolbox.ui.navigation.QuitApp
import com.jetbrains.toolbox.ui.rhizome.EntityRenderer
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkRhizomeContentEntity
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity
import com.jetbrains.toolbox.ui.rhizome.MediaTypeIconEntity
import com.jetbrains.toolbox.ui.views.KitchenSinkRhizomeRenderer
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import com.jetbrains.toolbox.ui.window.ComposeWindowsService
import com.jetbrains.toolbox.ui.window.RestoreWindowEntity
import com.jetbrains.toolbox.ui.window.SnackbarItemsProvider
import com.jetbrains.toolbox.ui.window.WindowEntity
import com.jetbrains.toolbox.ui.window.WindowFocusRequestEntity
import com.jetbrains.toolbox.ui.window.WindowStateEntity
import com.jetbrains.toolbox.ui.window.WindowStateRequestEntity
import com.jetbrains.toolbox.ui.window.WindowTransientStateEntity
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val uiCommonModule = module {
    // Rhizome Entities, each registered as an EntityType qualified by its companion type
    single<EntityType<*>>(TypeQualifier(KitchenSinkTabEntity.Companion::class)) { KitchenSinkTabEntity }
    // All of these share the declared type EntityType<*>, so the distinct qualifiers are what keep
    // them as separate definitions rather than one key overriding another.
    single<EntityType<*>>(TypeQualifier(KitchenSinkRhizomeContentEntity.Companion::class)) { KitchenSinkRhizomeContentEntity }
    single<EntityType<*>>(TypeQualifier(MediaTypeIconEntity.Companion::class)) { MediaTypeIconEntity }
    single<EntityType<*>>(TypeQualifier(WindowEntity.Companion::class)) { WindowEntity }
    single<EntityType<*>>(TypeQualifier(WindowStateEntity.Companion::class)) { WindowStateEntity }
    single<EntityType<*>>(TypeQualifier(WindowTransientStateEntity.Companion::class)) { WindowTransientStateEntity }
    single<EntityType<*>>(TypeQualifier(WindowFocusRequestEntity.Companion::class)) { WindowFocusRequestEntity }
    single<EntityType<*>>(TypeQualifier(WindowStateRequestEntity.Companion::class)) { WindowStateRequestEntity }
    single<EntityType<*>>(TypeQualifier(RestoreWindowEntity.Companion::class)) { RestoreWindowEntity }

    // Rhizome
    single { EntityRendererHelper(getKoin()) }

    // UI Common
    single { ImageIdResolverImpl(get<ImageCache>()) } bind ImageIdResolver::class
    // This renderer is keyed by the entity class itself, not by the companion used for the
    // entity-type definitions above.
    single<EntityRenderer>(qualifier = TypeQualifier(KitchenSinkRhizomeContentEntity::class)) {
        KitchenSinkRhizomeRenderer()
    }

    // Direct hotkeys of the common triggers: of these, the project's hotkey table (ui.navigation) holds only quitting.
    single { DirectShortcutResolver(mapOf(CommonTrigger.QuitApp to QuitApp)) }

    // Snackbar
    single { SnackbarManagerImpl(get<I18n>()) } binds arrayOf(
        SnackbarManager::class,
        SnackbarItemsProvider::class
    )

    // Only Clipboard is registered, so resolving ClipboardImpl by its own type fails; the image
    // resolver above instead uses bind to add its interface.
    single<Clipboard> { ClipboardImpl() }

    // Windows
    single { ComposeWindowManager(get<SettingsManager>()) }
    // This worker shares the same ComposeWindowManager singleton that ComposeWindowsService later
    // receives.
    single { FrontendWindowWorker(get<ComposeWindowManager>()) }

    // Rhizome
    single(createdAtStart = true) {
        // Because of createdAtStart, this is built when the Koin application starts, so a
        // CoroutineScope definition must already be available then or startup fails.
        CommonRhizomeWorker(get<CoroutineScope>())
    }
}

val uiCommonModuleWithImpls = module {
    // Loading this module alone brings in every definition of uiCommonModule, which the
    // definitions below resolve.
    includes(uiCommonModule)
    // CommonComposeSetupBase is built only when first requested.
    single {
        CommonComposeSetupBase(
            get<SettingsManager>(),
            get<ThemeManager>(),
            get<I18nManager>(),
            get<EntityRendererHelper>(),
            get<ImageIdResolver>(),
            get<DirectShortcutResolver>()
        )
    }
    single {
        // RhizomeComposeContextProvider and ExitTrigger are not defined in this file and must be
        // supplied by another module before this service is first requested; the last argument is
        // an empty list in this wiring.
        ComposeWindowsService(
            get<ComposeWindowManager>(),
            get<CommonComposeSetupBase>(),
            get<RhizomeComposeContextProvider>(),
            get<ExitTrigger>(),
            get<SettingsManager>(),
            get<CoroutineScope>(),
            get<Clipboard>(),
            emptyList()
        )
    }

}
