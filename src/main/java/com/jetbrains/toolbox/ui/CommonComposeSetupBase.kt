/*
 * Sets up the shared Compose environment for a window's content. It provides common composition
 * locals built from the settings, localization, theme, entity rendering, image and shortcut
 * dependencies, then wraps the caller's content in the Crystal theme, a scaffold with a snackbar
 * host, and a background. Locals derived from settings are recomputed with mapState and collected
 * as state, so a settings change recomposes with the new values. Subclasses extend the setup
 * through extraLocals and extraBlock, and the dark-theme flag from themeManager chooses both the
 * theme and the image resolver.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.rememberScaffoldState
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
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.platform.ui.images.impl.ImageIdResolver
import com.jetbrains.toolbox.platform.ui.images.impl.ImageResolver
import com.jetbrains.toolbox.platform.ui.images.impl.LocalImageIdResolver
import com.jetbrains.toolbox.platform.ui.images.impl.LocalImageResolver
import com.jetbrains.toolbox.platform.ui.theme.ThemeData
import com.jetbrains.toolbox.platform.ui.theme.unknownBackgroundColors
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.actions.DirectShortcutResolver
import com.jetbrains.toolbox.ui.actions.LocalDirectShortcutResolver
import com.jetbrains.toolbox.ui.components.GradientBackground
import com.jetbrains.toolbox.ui.components.LocalBackground
import com.jetbrains.toolbox.ui.components.WithBackground
import com.jetbrains.toolbox.ui.components.CopyLinkMenuItems
import com.jetbrains.toolbox.ui.components.fromPluginColors
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.LocalLinkMenuItems
import org.jetbrains.crystal.animations.AnimatedBorderStyle
import org.jetbrains.crystal.animations.LocalAnimatedBorderStyle
import org.jetbrains.crystal.theme.CrystalTheme

/**
 * Holds the dependencies that WithCommonLocalsAndTheme hands to window content as composition
 * locals, along with two image resolvers kept for the instance's lifetime.
 */
open class CommonComposeSetupBase(
    private val settingsManager: SettingsManager,
    private val themeManager: ThemeManager,
    private val i18nManager: I18nManager,
    private val entityRendererHelper: EntityRendererHelper,
    private val imageIdResolver: ImageIdResolver,
    private val directShortcutResolver: DirectShortcutResolver
) {
    /**
     * Both resolvers are built once per instance and reused, so a theme switch only changes which
     * one is provided.
     */
    private val lightImageResolver = ImageResolver(ThemeData(false))
    private val darkImageResolver = ImageResolver(ThemeData(true))

    /**
     * By default there are no extra locals; subclasses supply their own.
     */
    open val extraLocals: StateFlow<Array<ProvidedValue<*>>> get() = SingleStateFlow(arrayOf())

    /**
     * Empty by default. Subclasses override it to compose extra content that is emitted before the
     * themed scaffold on each composition of WithCommonLocalsAndTheme.
     */
    @Composable
    open fun extraBlock() {
    }

    /**
     * Entry point for window content: block ends up nested inside the providers, CrystalTheme,
     * Scaffold and WithBackground, in that order, so it sees every local and the theme.
     */
    @Composable
    fun WithCommonLocalsAndTheme(vararg extraLocals: ProvidedValue<*>, block: @Composable () -> Unit) {
        // Collected as state so that a new array from the subclass flow recomposes the provider
        // with the new locals.
        val ownExtraLocals by this.extraLocals.collectAsState()
        // One host per window: the window's snackbars (SubscribeToSnackbarEvents) show in its scaffold.
        val snackbarHostState = remember { SnackbarHostState() }
        // Entries for the same local that come later in this list replace earlier ones, so caller
        // locals and then subclass locals can override the common defaults.
        CompositionLocalProvider(
            LocalSettingsManager provides settingsManager,
            LocalI18n provides i18nManager.state.collectAsState().value,
            LocalLocalization provides PlatformLocalizationImpl(i18nManager.state),
            LocalMinimumInteractiveComponentEnforcement provides false,
            LocalGatewayIntegration provides settingsManager.settings.mapState { it.internal.gateway }.collectAsState().value,
            LocalShowBackgroundEffects provides settingsManager.settings.mapState {
                // The software graphics API always turns background effects off, whatever the
                // user's background-effects setting says.
                if (it.internal.graphicsApi == GraphicsApi.Software) {
                    false
                } else {
                    // For any other graphics API, the user's background-effects setting decides
                    // the flag.
                    it.ui.backgroundEffects.toBoolean()
                }
            }.collectAsState().value,
            LocalBackground provides remember { mutableStateOf(GradientBackground(unknownBackgroundColors.fromPluginColors())) },
            LocalDensity provides Density(LocalDensity.current.density * settingsManager.settings.mapState { it.ui.scale }.collectAsState().value.toFloat()),
            LocalAnimatedBorderStyle provides settingsManager.settings.mapState {
                // A settings flag chooses the border style: true gives Symmetrical, and false
                // gives Dynamic.
                if (it.internal.useSymmetricalAnimatedBorderStyle)
                    AnimatedBorderStyle.Symmetrical
                else
                    AnimatedBorderStyle.Dynamic
            }.collectAsState().value,
            LocalEntityRendererHelper provides entityRendererHelper,
            LocalImageIdResolver provides imageIdResolver,
            LocalDirectShortcutResolver provides directShortcutResolver,
            LocalLinkMenuItems provides CopyLinkMenuItems,
            LocalSnackbarHostState provides snackbarHostState,
            *extraLocals,
            *ownExtraLocals
        ) {
            // Collected from themeManager so that a theme switch recomposes this content with the
            // new flag, and the theme and image resolver change together.
            val isDark by themeManager.isDarkTheme.collectAsState()
            // Runs with all the locals above in place but outside CrystalTheme, so it does not see
            // theme values.
            extraBlock()
            CrystalThemeWithImageResolver(isDark) {
                // Passing the same snackbarHostState that LocalSnackbarHostState provides ties
                // snackbars shown through the local to this scaffold's host.
                Scaffold(scaffoldState = rememberScaffoldState(snackbarHostState = snackbarHostState)) {
                    // block is the innermost content, so it runs with all common locals, the
                    // chosen theme and the background in place.
                    WithBackground { block() }
                }
            }
        }
    }

    /**
     * Applies the light or dark Crystal theme together with the image resolver from
     * imageResolver(isDark), so the two always agree on darkness.
     */
    @Composable
    private fun CrystalThemeWithImageResolver(isDark: Boolean, content: @Composable () -> Unit) {
        // Provided outside CrystalTheme so that the themed content always sees the resolver
        // matching isDark.
        CompositionLocalProvider(LocalImageResolver provides imageResolver(isDark)) {
            CrystalTheme(isDark) {
                content()
            }
        }
    }
    
    /**
     * Returns one of the two prebuilt resolvers and never builds a new one per call; for example,
     * isDark true yields darkImageResolver every time.
     */
    private fun imageResolver(isDark: Boolean) = if (isDark) darkImageResolver else lightImageResolver
}
