/*
 * Builds the Compose environment that every piece of UI content is rendered in. Composition locals
 * come from settings, i18n, the theme manager, helper objects and the caller's extra values. A
 * Crystal theme sits inside them, using an image resolver that matches light or dark mode, and
 * holds a Scaffold, background gradients and a notification overlay around the content. Settings
 * flows are mapped and collected during composition, so a change to scale, background effects or
 * border style recomposes the tree. Background gradients are forced off when the graphics API is
 * Software. Subclasses add locals through extraLocals and composable code through extraBlock.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLocalization
import androidx.compose.ui.unit.Density

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.coroutines.flow.singleStateFlow
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.platform.ui.images.impl.ImageIdResolver
import com.jetbrains.toolbox.platform.ui.images.impl.ImageResolver
import com.jetbrains.toolbox.platform.ui.images.impl.LocalImageIdResolver
import com.jetbrains.toolbox.platform.ui.images.impl.LocalImageResolver
import com.jetbrains.toolbox.platform.ui.theme.ThemeData
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.theme.UnknownBackgroundColors
import com.jetbrains.toolbox.ui.components.WithBackgroundGradients
import com.jetbrains.toolbox.ui.components.fromPluginColors
import com.jetbrains.toolbox.ui.NotificationOverlayContainer
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import org.jetbrains.crystal.animations.AnimatedBorderStyle
import org.jetbrains.crystal.animations.LocalAnimatedBorderStyle
import org.jetbrains.crystal.theme.CrystalTheme

/**
 * Provides the shared composition locals and theme used to render the content.
 */
open class CommonComposeSetupBase(
    private val settingsManager: SettingsManager,
    private val themeManager: ThemeManager,
    rawRhizomeContext: CoroutineContext,
    private val i18nManager: I18nManager,
    private val entityRendererHelper: EntityRendererHelper,
    private val imageIdResolver: ImageIdResolver,
    coroutineScope: CoroutineScope
) {
    /**
     * Callers that await this suspend until the coroutine launched in init has run and completed
     * it with the raw context.
     */
    val rhizomeContext: Deferred<CoroutineContext>

    init {
        // The val is assigned synchronously before the launch, so it is always initialised when
        // the constructor returns, even though completion happens later on the scope.
        val completable = CompletableDeferred<CoroutineContext>()
        rhizomeContext = completable
        coroutineScope.launch { completable.complete(rawRhizomeContext) }
    }

    /**
     * Both resolvers are built once per instance and reused, so switching theme only changes which
     * existing object is provided.
     */
    private val lightImageResolver = ImageResolver(ThemeData(false))

    private val darkImageResolver = ImageResolver(ThemeData(true))

    /**
     * Additional composition locals that subclasses can provide to the content.
     */
    open val extraLocals: StateFlow<Array<ProvidedValue<*>>>
        get() = singleStateFlow(emptyArray())

    /**
     * Applies the common composition locals and theme to the provided block.
     * Also allows to specify additional composition locals.
     */
    @Composable
    fun WithCommonLocalsAndTheme(
        extraLocals: Array<ProvidedValue<*>>,
        block: @Composable () -> Unit,
    ) {
        // Collecting the subclass flow here means new values emitted by it recompose the providers
        // below. They are spread after the per-call extraLocals.
        val commonExtraLocals by this.extraLocals.collectAsState()
        // Remembered so the same MutableState survives recomposition. It starts from the
        // unknown-background palette, and the state object itself, not its current value, is
        // passed down through LocalBackgroundColors.
        val backgroundColors = remember { mutableStateOf(fromPluginColors(UnknownBackgroundColors)) }

        // Read from the outer LocalDensity before it is overridden below. The provided density is
        // this value times the ui.scale setting, e.g. 2.0 × 1.25 = 2.5.
        val density = LocalDensity.current.density

        /**
         * The theme is in the innermost position to take precedence of the outer local providers
         */
        CompositionLocalProvider(
            LocalSettingsManager provides settingsManager,
            LocalI18n provides i18nManager.state.collectAsState().value,
            LocalLocalization provides PlatformLocalizationImpl(i18nManager.state),
            LocalMinimumInteractiveComponentEnforcement provides false,
            LocalUseBackgroundGradients provides settingsManager.settings
                .mapState { if (it.internal.graphicsApi == GraphicsApi.Software) false else it.ui.backgroundEffects.toBoolean() }.collectAsState().value,
            LocalBackgroundColors provides backgroundColors,
            LocalDensity provides Density(density * settingsManager.settings.mapState { it.ui.scale }.collectAsState().value),
            LocalAnimatedBorderStyle provides settingsManager.settings.mapState {
                // Symmetrical only when the internal flag is set; every other settings value gives
                // Dynamic.
                if (it.internal.useSymmetricalAnimatedBorderStyle) AnimatedBorderStyle.Symmetrical else AnimatedBorderStyle.Dynamic
            }.collectAsState().value,
            LocalEntityRendererHelper provides entityRendererHelper,
            LocalImageIdResolver provides imageIdResolver,
            *extraLocals,
            *commonExtraLocals
        ) {
            // Collected inside the provider content, so a theme switch recomposes from here down
            // and selects the matching image resolver and Crystal theme.
            val isDarkTheme = themeManager.isDarkTheme.collectAsState().value
            // Runs with all the locals above available, but outside CrystalTheme and the Scaffold,
            // so it does not see the values those set.
            extraBlock()
            CrystalThemeWithImageResolver(isDarkTheme) {
                // Nesting order puts the Scaffold inside the theme, then the gradients, then the
                // overlay, leaving the caller's block innermost.
                Scaffold {
                    WithBackgroundGradients {
                        NotificationOverlayContainer {
                            block()
                        }
                    }
                }
            }
        }
    }

    /**
     * An extension point to be provided by subclasses to run any common code.
     */
    @Composable
    open fun extraBlock() {

    }

    @Composable
    private fun CrystalThemeWithImageResolver(isDarkTheme: Boolean, content: @Composable () -> Unit) {
        // The resolver is provided outside CrystalTheme, so every image resolved within the themed
        // content uses the same dark or light mode as the theme.
        CompositionLocalProvider(
            LocalImageResolver provides imageResolver(isDarkTheme)
        ) {
            CrystalTheme(isDarkTheme) {
                content()
            }
        }
    }

    /**
     * Returns one of the two cached instances; no resolver is created per call.
     */
    private fun imageResolver(isDarkTheme: Boolean) =
        if (isDarkTheme) darkImageResolver else lightImageResolver
}
