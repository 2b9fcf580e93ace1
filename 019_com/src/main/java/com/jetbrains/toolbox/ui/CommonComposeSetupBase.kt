/*
 * Wraps Compose content in a shared set of composition locals and a theme-matched image resolver.
 * WithCommonLocalsAndTheme collects settings, i18n and theme state flows as Compose state and
 * provides them as locals together with the injected helpers. Inside that provider it runs the
 * subclass hook extraBlock, then wraps the caller's block in CrystalThemeWithImageResolver.
 * Subclasses can add locals through extraLocals, which are passed after the caller's vararg
 * locals. The class also exposes the rhizome coroutine context as a Deferred that is completed
 * from a coroutine on the given scope.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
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
import com.jetbrains.toolbox.ui.components.fromPluginColors
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.CoroutineContext
import org.jetbrains.crystal.animations.AnimatedBorderStyle
import org.jetbrains.crystal.animations.LocalAnimatedBorderStyle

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
   * The deferred completes only once the launched coroutine runs on coroutineScope, so readers
   * must await it rather than assume it is ready at construction.
   */
  val rhizomeContext: Deferred<CoroutineContext> = CompletableDeferred<CoroutineContext>().also { completable ->
    coroutineScope.launch {
      completable.complete(rawRhizomeContext)
    }
  }

  /**
   * Both resolvers are built once per instance and swapped on theme changes instead of being
   * recreated.
   */
  private val lightImageResolver = ImageResolver(ThemeData(isDark = false))
  private val darkImageResolver = ImageResolver(ThemeData(isDark = true))

  @Composable
  open fun extraBlock() {}

  /**
   * The default supplies no extra locals; an override can emit a new array to recompose with
   * different ones.
   */
  open val extraLocals: StateFlow<Array<ProvidedValue<*>>>
    get() = singleStateFlow(emptyArray())

  @Composable
  fun WithCommonLocalsAndTheme(
    vararg extraLocals: ProvidedValue<*>,
    block: @Composable () -> Unit
  ) {
    // Remembered so the same host state survives recomposition and is shared by
    // LocalSnackbarHostState and the scaffold state.
    val snackbarHostState = remember { SnackbarHostState() }
    val ownExtraLocals by this.extraLocals.collectAsState()

    CompositionLocalProvider(
      LocalSettingsManager provides settingsManager,
      LocalI18n provides i18nManager.state.collectAsState().value,
      LocalLocalization provides PlatformLocalizationImpl(i18nManager.state),
      LocalMinimumInteractiveComponentEnforcement provides false,
      LocalUseBackgroundGradients provides settingsManager.settings.mapState { settings ->
        if (settings.internal.graphicsApi == GraphicsApi.Software)
          // Software rendering forces gradients off whatever the backgroundEffects setting says.
          false
        else
          settings.ui.backgroundEffects.toBoolean()
      }.collectAsState().value,
      LocalBackgroundColors provides remember { mutableStateOf(UnknownBackgroundColors.fromPluginColors()) },
      // Platform density scaled by the UI scale setting
      LocalDensity provides Density(
        density = LocalDensity.current.density * settingsManager.settings.mapState { settings ->
          settings.ui.scale
        }.collectAsState().value
      ),
      LocalAnimatedBorderStyle provides settingsManager.settings.mapState { settings ->
        when {
          // The internal flag selects the symmetrical style; otherwise the dynamic style is used.
          settings.internal.useSymmetricalAnimatedBorderStyle -> AnimatedBorderStyle.Symmetrical
          else -> AnimatedBorderStyle.Dynamic
        }
      }.collectAsState().value,
      LocalSnackbarHostState provides snackbarHostState,
      LocalEntityRendererHelper provides entityRendererHelper,
      LocalImageIdResolver provides imageIdResolver,
      *extraLocals,
      *ownExtraLocals
    ) {
      val scaffoldState = rememberScaffoldState(snackbarHostState = rememberSaveable { snackbarHostState })
      // This theme flag picks the light or dark resolver below and recomposes when the theme
      // manager switches.
      val isDark by themeManager.isDarkTheme.collectAsState()
      // Runs after the locals above are provided, so overrides can read them, and before the theme
      // wrapper.
      extraBlock()
      CrystalThemeWithImageResolver(isDark) {
        block()
      }
    }
  }

  /**
   * For example, isDark = true returns the resolver built with ThemeData(isDark = true).
   */
  private fun imageResolver(isDark: Boolean) = if (isDark) darkImageResolver else lightImageResolver

  @Composable
  internal fun CrystalThemeWithImageResolver(isDark: Boolean, content: @Composable () -> Unit) {
    // Only the image resolver is set here; all other locals come from the enclosing provider.
    CompositionLocalProvider(
      LocalImageResolver provides imageResolver(isDark)
    ) {
      content()
    }
  }
}
