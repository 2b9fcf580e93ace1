/*
 * Builds the three-step onboarding wizard: a welcome page with an animation, an end user agreement
 * page with a statistics opt-in checkbox, and a configure page for UI language, tool localization
 * and theme. The current step index comes from the onboarding manager's flow, and every step
 * change is written back to it, so the wizard resumes at the saved step. Settings changes go
 * through settingsManager.updateSettings as copy-based edits. The statistics choice is held in
 * local state and is committed only when the agreement is accepted. Finishing the last step saves
 * an index past the end and navigates to the main screen.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.LocalEndUserAgreementManager
import com.jetbrains.toolbox.ui.LocalExitTrigger
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOnboardingManager
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalThemeManager
import org.jetbrains.crystal.theme.CrystalTheme as UiTheme
import com.jetbrains.toolbox.ui.components.EuaText
import com.jetbrains.toolbox.ui.components.Wizard
import com.jetbrains.toolbox.ui.components.WizardAction
import com.jetbrains.toolbox.ui.components.WizardHeader
import com.jetbrains.toolbox.ui.components.WizardScope
import com.jetbrains.toolbox.ui.components.WizardSelect
import com.jetbrains.toolbox.ui.components.WizardStepItem
import com.jetbrains.toolbox.ui.components.DefaultWizardTopPadding
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.BORDER_COLOR
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.animations.SkottieAnimation
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.skia.skottie.Animation

/**
 * Theme preview tile size in crystal units; ThemeItemPlaceholder reuses the width and half the
 * height, each minus 1.dp, so both halves fit inside the tile border.
 */
private val ThemeItemWidth = 13.25.unit
private val ThemeItemHeight = 8.unit
private val ThemeItemCornerRadius = 1.unit

/**
 * Light and dark variants of a secondary text colour for theme tiles; ThemeColor supplies the one
 * that matches the active theme.
 */
internal val ThemeItemSecondaryTextColor = ThemeColor(
    light = Color(0xFFB9B9B9),
    dark = Color(0xFF989899)
)

/**
 * Hosts the onboarding wizard and wires each step's buttons to the agreement, settings, navigation
 * and exit services taken from composition locals.
 */
@Composable
fun Onboarding() {
    val euaManager = LocalEndUserAgreementManager.current
    val onboardingManager = LocalOnboardingManager.current
    val settingsManager = LocalSettingsManager.current
    val window = LocalApplicationWindow.current
    val navigator = LocalNavigator.current
    val exitTrigger = LocalExitTrigger.current

    // currentTechnicalStep is persisted by the onboarding manager; collecting it as state
    // recomposes the wizard whenever the saved step changes.
    val currentStepIndex by onboardingManager.currentTechnicalStep.collectAsState()
    // Starts from the saved statistics setting but is changed only locally; it reaches settings
    // only in the accept action, so leaving through Exit discards a checkbox change.
    val allowStatsState = remember { mutableStateOf(settingsManager.settings.value.statistics.enabled) }

    // remember keeps one lambda instance across recompositions for the LaunchedEffect below.
    val saveLocalizeTools: (Boolean) -> Unit = remember {
        { newValue ->
            settingsManager.updateSettings { it.copy(tools = it.tools.copy(localizeTools = newValue)) }
        }
    }

    // Rebuilt on every recomposition. The order matters because the saved index addresses this
    // list directly: 0 is welcome, 1 is the agreement, 2 is configure.
    val steps = listOf(
            WizardStepItem(
                title = null,
                cancelAction = null,
                content = {
                    WelcomeStep()
                }
            ),
            WizardStepItem(
                    cancelAction = WizardAction(trl("Exit")) {
                        // The window is hidden before the exit is triggered; if window.window is
                        // null, only the exit is triggered.
                        window.window?.isVisible = false
                        exitTrigger.triggerExit("Exit for Licence Agreement in Onboarding clicked")
                    },
                    advanceAction = WizardAction(trl("Accept License Agreement")) {
                        // Acceptance is recorded and the locally held statistics choice is
                        // committed before goForward moves on, so the next step already sees both
                        // values.
                        euaManager.setAccepted(true)
                        settingsManager.updateSettings { it.copy(statistics = it.statistics.copy(enabled = allowStatsState.value))}
                        goForward()
                    },
                    content = {
                        EndUserAgreementStep(allowStatsState.value) { allowStatsState.value = it }
                    }
            ),
            WizardStepItem(
                    cancelAction = null,
                    advanceAction = WizardAction(trl("Get started")) { goForward() },
                    content = {
                        Configure()
                    }
            )
    )

    // Clamps a saved index into range for the three steps: 3, saved after finishing, becomes 2,
    // and a negative value becomes 0.
    val normalizedCurrentStepIndex = currentStepIndex.coerceIn(0, steps.size - 1)
    // The third argument persists the index on each step change. The fourth saves one past
    // currentIndex (3 after the last of three steps) and navigates to Screen.Main.
    Wizard(
            steps,
            normalizedCurrentStepIndex,
            { currentIndex -> onboardingManager.saveCurrentTechnicalStep(currentIndex) },
            { currentIndex ->
                val nextIndex = currentIndex + 1
                onboardingManager.saveCurrentTechnicalStep(nextIndex)
                navigator.navigate(Screen.Main, true)
            }
    )
    // Runs when Onboarding enters composition. It switches tool localization on if it is off, so
    // the configure checkbox starts checked, and the user can untick it there. Each fresh entry
    // turns it on again.
    LaunchedEffect(Unit) {
        if(!settingsManager.settings.value.tools.localizeTools) {
            saveLocalizeTools(true)
        }
    }
}

/**
 * Shows the welcome animation centred in the space left above the heading and text, shrinking it
 * to fit that height.
 */
@Composable
internal fun WizardScope.WelcomeStep() {
    val density = LocalDensity.current
    val i18n = LocalI18n.current

    val animationRawContent = remember {
        // The resource is read once through the thread's context class loader and decoded with the
        // platform default charset. A missing resource yields null, which leaves the animation
        // area empty.
        Thread.currentThread().contextClassLoader.getResourceAsStream("onboarding/welcome-animation.json")?.use {
            String(it.readAllBytes())
        }
    }

    // Target animation size in dp, starting at 254. It is only lowered, never raised.
    var animationSizeInPx by remember { mutableStateOf(254f) }
    val animationState = remember { mutableStateOf<Animation?>(null) }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier.weight(1f).fillMaxWidth().onGloballyPositioned { coordinates ->
                val containerHeightInPx = coordinates.size.height / density.density
                if (containerHeightInPx < animationSizeInPx) animationSizeInPx = containerHeightInPx
            },
            contentAlignment = Alignment.Center
        ) {
            animationState.value?.let { animation ->
                val animationScale = animationSizeInPx / animation.height.coerceAtLeast(animation.width) * density.density
                SkottieAnimation(animation, animate = false, scale = animationScale,
                    modifier = Modifier.size(animationSizeInPx.dp)
                )
            }
        }
        Spacer(Modifier.height(APP_VERTICAL_PADDING))

        Spacer(Modifier.height(DefaultWizardTopPadding.toInt().withVerticalRatio().dp))
        Spacer(Modifier.height(8.withVerticalRatio().dp))

        WizardHeader(i18n.tr("Welcome to {{appName}}", "appName" to "Toolbox App"))

        Spacer(Modifier.height(20.withVerticalRatio().dp))
        SecondaryText(
            text = i18n.tr("Easily access and update your JetBrains tools every day"),
            modifier = Modifier.width(256.dp),
            style = MaterialTheme.typography.body1.copy(
                lineHeight = 19.sp
            ),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(36.withVerticalRatio().dp))
    }
    // Parsing runs after the first composition, so the first frame has no animation; setting the
    // state then recomposes the Box with it.
    LaunchedEffect(Unit) {
        animationState.value = animationRawContent?.let { Animation.makeFromString(it) }
    }
}

/**
 * Stateless: the checkbox value and its change handler come from Onboarding, which keeps the value
 * until the agreement is accepted.
 */
@Composable
private fun WizardScope.EndUserAgreementStep(allowStats: Boolean, onAllowStatsChange: (Boolean) -> Unit) {
    val i18n = LocalI18n.current
    Column(
            Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(34.withVerticalRatio().dp))
        // weight(1f) gives the agreement text all the height left over, keeping the checkbox row
        // below it on screen.
        EuaText(Modifier.weight(1f), PaddingValues(0.dp, DEFAULT_BLINKER_SIZE.toInt().withVerticalRatio().dp))
        Spacer(Modifier.height(28.withVerticalRatio().dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Checkbox(
                label = i18n.tr("Help JetBrains to improve {{appName}} by sending anonymous usage statistics",
                    "appName" to "Toolbox App"),
                checked = allowStats,
                onCheckedChange = { onAllowStatsChange(it) }
            )
        }
    }
}

/**
 * Reads settings as state, so each updateSettings call below recomposes the page with the new
 * language, localization flag and theme.
 */
@Composable
internal fun WizardScope.Configure() {
    val settingsManager = LocalSettingsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    val settings = settingsManager.settings.collectAsState()
    // One select item per supported language. A community language gets a "by community" title and
    // a secondary "community" tag beside its name in the row.
    val items = settings.value.supportedLanguages.map { language ->
        SelectItem<UILanguage>(language, title = if (language.isCommunity) i18n.tr(
            "{{languageName}} by community",
            "languageName" to language.title
        ) else language.title, content = {
            Row(
                Modifier.widthIn(min = 200.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(language.title, Modifier.alignByBaseline().weight(1f))
                if (language.isCommunity) {
                    Spacer(Modifier.width(2.unit))
                    SecondaryText(
                        text = i18n.tr("community"),
                        modifier = Modifier.alignByBaseline()
                    )
                }
            }
        })
    }
    Column(
        Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(52.withVerticalRatio().dp))
        WizardHeader(i18n.tr("Configure"))
        Spacer(Modifier.height(28.withVerticalRatio().dp))
        Label(i18n.tr("Language:"))
        Spacer(Modifier.height(12.withVerticalRatio().dp))
        val language = settings.value.ui.language
        // Each selection first logs a usage event carrying the chosen language, then stores that
        // language in the UI settings.
        WizardSelect(items, language, 370.withVerticalRatio().dp, { selectedLanguage ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                action = FusEnums.UIAction.CHANGE_LANGUAGE
                generator = FusEnums.UIGenerator.MOUSE
                this.language = selectedLanguage.toString()
            }
            settingsManager.updateSettings { setting -> setting.copy(ui = setting.ui.copy(language = selectedLanguage)) }
        })

        Spacer(Modifier.height(12.withVerticalRatio().dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Reflects the persisted localizeTools flag, which Onboarding has already switched on
            // if it was off when the wizard opened.
            Checkbox(
                label = i18n.tr("Use the same language for all tools"),
                checked = settings.value.tools.localizeTools,
                onCheckedChange = { localize -> settingsManager.updateSettings { it.copy(tools = it.tools.copy(localizeTools = localize)) } }
            )
        }

        Spacer(Modifier.height(28.withVerticalRatio().dp))
        Label(i18n.tr("Theme:"))
        Spacer(Modifier.height(12.withVerticalRatio().dp))
        ThemeSelector(
            settings.value.ui.theme,
            onSelect = { theme ->
                settingsManager.updateSettings {
                    it.copy(ui = it.ui.copy(theme = theme))
                }
            }
        )
    }
}

/**
 * Offers System only when the theme manager reports support, so the group shows two or three
 * tiles. The selected tile is the one equal to selectedTheme.
 */
@Composable
fun ThemeSelector(selectedTheme: Theme, onSelect: (theme: Theme) -> Unit) {
    val themeManager = LocalThemeManager.current
    HorizontalZebra(21.dp, Modifier.selectableGroup()) {
        if (themeManager.isSystemThemeSupported()) {
            ThemeItem(Theme.System, selectedTheme == Theme.System, onSelect)
        }
        ThemeItem(Theme.Light, selectedTheme == Theme.Light, onSelect)
        ThemeItem(Theme.Dark, selectedTheme == Theme.Dark, onSelect)
    }
}

/**
 * Draws one half of a theme preview tile. The top half rounds its top corners and shifts its
 * content down 1.5 dp; the bottom half rounds its bottom corners and shifts up. Its background
 * comes from MaterialTheme inside UiTheme(dark), so it shows that palette.
 */
@Composable
private fun ThemeItemPlaceholder(top: Boolean, darkTheme: Boolean) {
    val shape = if (top) {
        RoundedCornerShape(topStart = ThemeItemCornerRadius, topEnd = ThemeItemCornerRadius)
    } else {
        RoundedCornerShape(bottomEnd = ThemeItemCornerRadius, bottomStart = ThemeItemCornerRadius)
    }
    val offset = if (top) 1.5.dp else -1.5.dp
    UiTheme(dark = darkTheme) {
        Box(
            modifier = Modifier
                .background(MaterialTheme.colors.background, shape)
                .size(ThemeItemWidth - 1.dp, ThemeItemHeight / 2 - 1.dp),
            contentAlignment = Alignment.Center
        ) {
            HorizontalZebra(
                width = 0.75.unit,
                modifier = Modifier.offset(y = offset),
                verticalAlignment = Alignment.CenterVertically
            ) {
                WizardTreeIcon(treeLogo)
            }
        }
    }
}

/**
 * A selected tile animates to the primary colour and a 2 dp border; an unselected tile animates to
 * BORDER_COLOR and 1 dp. Both use defaultTween(120).
 */
@Composable
fun ThemeItem(theme: Theme, selected: Boolean, onClick: (theme: Theme) -> Unit) {
    val borderColor by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colors.primary else BORDER_COLOR.current,
        animationSpec = defaultTween(120)
    )
    val borderWidth by animateFloatAsState(
        targetValue = if (selected) 2f else 1f,
        animationSpec = defaultTween(120)
    )
    val i18n = LocalI18n.current
    // Any theme other than Light or Dark is labelled System.
    val label = when (theme) {
        Theme.Light -> i18n.tr("Light")
        Theme.Dark -> i18n.tr("Dark")
        else -> i18n.tr("System")
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val pointerInteractionSource = remember { MutableInteractionSource() }
        Column(
            modifier = Modifier
                .pointerHoverIcon(if (selected) PointerIcon.Default else PointerIcon.Hand)
                .selectable(
                    selected = selected,
                    interactionSource = pointerInteractionSource,
                    indication = null,
                    role = Role.RadioButton,
                    onClick = { if (!selected) onClick(theme) }
                )
                .border(borderWidth.dp, borderColor, RoundedCornerShape(ThemeItemCornerRadius))
                .size(ThemeItemWidth, ThemeItemHeight),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The top half is dark only for Dark; the bottom half is dark for Dark and System. So
            // System shows light over dark, Light is light in both halves, and Dark is dark in
            // both.
            ThemeItemPlaceholder(true, theme == Theme.Dark)
            ThemeItemPlaceholder(false, theme != Theme.Light)
        }
        Spacer(Modifier.height(1.unit))
        Label(label)
    }
}
