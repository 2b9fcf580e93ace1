/*
 * Renders the technical onboarding wizard and its step screens. Onboarding collects the view
 * model's state, turns each entry of state.steps into a WizardStepItem through WizardStep, and
 * hands the list to Wizard with callbacks that save the current step or finish onboarding. Each
 * step item pairs optional left and right actions with its content. Those actions call back into
 * OnboardingViewModel, such as accepting the agreement, signing in, or changing language or theme,
 * and the new values flow back through the collected state. ThemeSelector and ThemeItem draw small
 * two-half previews of each theme as radio-style choices.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.foundation.layout.padding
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

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.settings.TechnicalOnboardingSteps
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.LocalExitTrigger
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import org.jetbrains.crystal.theme.CrystalTheme as UiTheme
import com.jetbrains.toolbox.ui.components.EuaText
import com.jetbrains.toolbox.ui.components.WizardAction
import com.jetbrains.toolbox.ui.components.Wizard
import com.jetbrains.toolbox.ui.components.WizardHeader
import com.jetbrains.toolbox.ui.components.WizardScope
import com.jetbrains.toolbox.ui.components.WizardSelect
import com.jetbrains.toolbox.ui.components.WizardStepItem
import com.jetbrains.toolbox.ui.components.DefaultWizardTopPadding
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.OnboardingViewState

import org.jetbrains.crystal.ApplicationWindow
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
import org.jetbrains.crystal.layout.Zebra
import org.jetbrains.skia.skottie.Animation

private val ThemeItemWidth = 13.25.unit

/**
 * Each ThemeItemPlaceholder half is drawn at half this height minus 1dp, so the two halves stack
 * inside the bordered item.
 */
private val ThemeItemHeight = 8.unit

private val ThemeItemCornerRadius = 1.unit

internal val ThemeItemSecondaryTextColor = ThemeColor(Color(0xFFB9B9B9), Color(0xFF989899))

@Composable
fun Onboarding(onboardingViewModel: OnboardingViewModel) {
    val appWindow = LocalApplicationWindow.current
    val exitTrigger = LocalExitTrigger.current
    // Every emission of the view model's state recomposes this function and rebuilds the whole
    // step list from the new state.
    val state by onboardingViewModel.state.collectAsState()
    val steps = state.steps.map {
        WizardStep(it, appWindow, exitTrigger, onboardingViewModel, state)
    }
    // Clamps a stale or out-of-range index into the current step list. For example, 7 with five
    // steps becomes 4, and -1 becomes 0. The list must hold at least one step, because coerceIn
    // throws when its range 0..-1 is empty.
    val safeCurrentStep = state.currentStep.coerceIn(0, steps.size - 1)
    // Keyed on the view model, so Wizard gets the same lambda instance across state recompositions
    // and a new one only if the view model changes.
    val onStepChange = remember(onboardingViewModel) {
        { step: Int -> onboardingViewModel.saveCurrentTechnicalStep(step) }
    }
    // The finishing index is ignored. Technical steps are marked finished before the
    // post-onboarding action runs.
    val onFinish = remember(onboardingViewModel) {
        { _: Int ->
            onboardingViewModel.finishTechnicalSteps()
            onboardingViewModel.postOnboardingAction()
        }
    }
    Wizard(steps, safeCurrentStep, onStepChange, onFinish)
}

@Composable
private fun WizardStep(
    step: TechnicalOnboardingSteps,
    appWindow: ApplicationWindow,
    exitTrigger: ExitTrigger,
    onboardingViewModel: OnboardingViewModel,
    state: OnboardingViewState,
): WizardStepItem {
    // Seeded from state.statisticsAllowed only when first remembered. Later state changes do not
    // overwrite it. The checkbox edits this local value, and it reaches the view model only when
    // the agreement is accepted.
    var allowStatistics by remember { mutableStateOf(state.statisticsAllowed) }
    // Collected for every step, but it only decides which right-hand action the IdeServicesSignIn
    // step shows.
    val isEnterpriseSignedIn by onboardingViewModel.isEnterpriseSignedIn().collectAsState()
    return when (step) {
        TechnicalOnboardingSteps.Welcome -> WizardStepItem(null, null) { WelcomeStep() }
        TechnicalOnboardingSteps.EndUserAgreement -> {
            val exitAction = WizardAction(trl("Exit")) {
                // The window is hidden first, and then the exit is triggered with a reason string
                // naming this button.
                appWindow.window?.setVisible(false)
                exitTrigger.triggerExit("Exit for Licence Agreement in Onboarding clicked")
            }
            // The remembered lambda captures the delegated allowStatistics variable rather than
            // its value, so a click reads the checkbox state current at that moment. acceptEua
            // runs before the wizard moves forward.
            val acceptAction = WizardAction(trl("Accept License Agreement"),
                onboardingViewModel.let {
                    remember(it) {
                        { scope: WizardScope ->
                            it.acceptEua(allowStatistics)
                            scope.goForward()
                        }
                    }
                })
            WizardStepItem(leftSideAction = exitAction, rightSideAction = acceptAction) {
                // The agreement text is read from the view model each time this step's content
                // composes.
                val euaText = onboardingViewModel.euaText
                EndUserAgreementStep(
                    euaText,
                    allowStatistics,
                    remember { { value: Boolean -> allowStatistics = value } }
                )
            }
        }
        // This step has no left action, and Continue only advances the wizard. Proxy settings are
        // edited inside EnterpriseProxySettings.
        TechnicalOnboardingSteps.ProxySettings -> WizardStepItem(
            leftSideAction = null,
            rightSideAction = WizardAction(
                trl("Continue")
            ) { goForward() }
        ) {
            EnterpriseProxySettings(onboardingViewModel.proxySettingsViewModel)
        }
        TechnicalOnboardingSteps.IdeServicesSignIn -> {
            val exitAction = WizardAction(
                trl("Exit")
            ) {
                appWindow.window?.setVisible(false)
                exitTrigger.triggerExit("Exit for IDE services login in Onboarding clicked")
            }
            // Log In only starts sign-in and does not advance. Once isEnterpriseSignedIn becomes
            // true, recomposition swaps the button for Continue, which calls goForward.
            val rightSideAction = if (!isEnterpriseSignedIn) {
                WizardAction(
                    trl("Log In"),
                    onboardingViewModel.let { remember(it) { { _: WizardScope -> it.signInToEnterprise() } } }
                )
            } else {
                WizardAction(
                    trl("Continue")
                ) { goForward() }
            }
            WizardStepItem(
                leftSideAction = exitAction,
                rightSideAction = rightSideAction
            ) {
                IdeServicesSignInStep(onboardingViewModel)
            }
        }
        // Get Started calls goForward on the last step. Language and theme changes inside
        // Configure are sent to the view model as soon as they are made.
        TechnicalOnboardingSteps.Configure -> WizardStepItem(
            leftSideAction = null,
            rightSideAction = WizardAction(
                trl("Get Started")
            ) { goForward() }
        ) {
            Configure(state, onboardingViewModel)
        }
    }
}

@Composable
private fun WizardScope.WelcomeStep() {
    val density = LocalDensity.current
    val i18n = LocalI18n.current
    // The animation JSON is read once from the context class loader and the stream is closed by
    // use. If the resource is absent, the value is null and no animation is drawn.
    val animatedJson = remember {
        Thread.currentThread().contextClassLoader.getResourceAsStream("onboarding/welcome-animation.json")
            ?.use { String(it.readAllBytes(), Charsets.UTF_8) }
    }
    // Holds the animation box size in dp, starting at 254. It can only shrink, never grow back.
    var animationContainerSizePx by remember { mutableStateOf(254f) }


    var animationSkottie by remember { mutableStateOf<Animation?>(null) }
    androidx.compose.foundation.layout.Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .onGloballyPositioned {
                    // shrink the animation when its container is smaller
                    val containerSizePx = it.size.height / density.density
                    if (containerSizePx < animationContainerSizePx) {
                        animationContainerSizePx = containerSizePx
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // The box stays empty until the LaunchedEffect below has parsed the animation.
            val anim = animationSkottie
            if (anim != null) {
                // will be scaled down if needed
                val scale = animationContainerSizePx / anim.height.coerceAtLeast(anim.width) * density.density
                SkottieAnimation(
                    anim,
                    false,
                    scale,
                    Modifier.size(animationContainerSizePx.dp)
                )
            }
        }
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(APP_VERTICAL_PADDING))

        Spacer(modifier = Modifier.height(withVerticalRatio(DefaultWizardTopPadding.value.toInt()).dp))
        Spacer(modifier = Modifier.height(withVerticalRatio(8).dp))
        WizardHeader(i18n.tr("Welcome to {{appName}}", "appName" to "Toolbox App"))
        Spacer(modifier = Modifier.height(withVerticalRatio(20).dp))
        SecondaryText(
            text = i18n.tr("Easily access and update your JetBrains tools every day"),
            modifier = Modifier.width(256.dp),
            style = MaterialTheme.typography.body1.copy(lineHeight = 19.sp),
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(withVerticalRatio(36).dp))
    }
    // Runs once after the first composition. Parsing happens there instead of during composition,
    // and a null JSON leaves animationSkottie null.
    LaunchedEffect(Unit) {
        animationSkottie = animatedJson?.let { Animation.makeFromString(it) }
    }
}

@Composable
private fun WizardScope.EndUserAgreementStep(
    euaText: String,
    allowStatistics: Boolean,
    onStatisticsAllowedChange: (Boolean) -> Unit
) {
    val i18n = LocalI18n.current
    Column(horizontalAlignment = Alignment.Start) {
        Spacer(modifier = Modifier.height(withVerticalRatio(34).dp))
        // weight(1f) gives the agreement text all the column height left after the spacers and
        // checkbox row, so the checkbox stays in view.
        EuaText(
            euaText,
            modifier = Modifier.weight(1f),
            padding = PaddingValues(
                horizontal = 0.dp,
                vertical = withVerticalRatio(DEFAULT_BLINKER_SIZE.value.toInt()).dp
            )
        )
        Spacer(modifier = Modifier.height(withVerticalRatio(28).dp))
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier.fillMaxWidth()
        ) {
            Checkbox(
                label = i18n.tr("Help JetBrains to improve {{appName}} by sending anonymous usage statistics", "appName" to "Toolbox App"),
                value = allowStatistics,
                onCheckedChange = remember(onStatisticsAllowedChange) { { value: Boolean -> onStatisticsAllowedChange(value) } }
            )
        }
    }

}

@Composable
private fun WizardScope.IdeServicesSignInStep(onboardingViewModel: OnboardingViewModel) {
    // While the config is null, this step renders nothing below the wizard's own chrome.
    val adminLevelTbeMachineConfig by onboardingViewModel.adminLevelTbeMachineConfig.collectAsState()
    adminLevelTbeMachineConfig?.let { config ->
        Box(
            modifier = Modifier.padding(horizontal = 2.unit, vertical = withVerticalRatio(16).dp),
            contentAlignment = Alignment.TopStart
        ) {
            EnterpriseConfig(config)
        }
    }
}

@Composable
private fun WizardScope.Configure(state: OnboardingViewState, viewmodel: OnboardingViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // Community languages get a "by community" label for the select. Their row also shows a
    // secondary "community" tag after the language title, aligned on the text baseline.
    val items = state.supportedLanguages.map { language ->
        SelectItem(
            value = language,
            label = if (language.isCommunity) {
                i18n.tr("{{languageName}} by community", "languageName" to language.title)
            } else {
                language.title
            }
        ) {
            Row(modifier = Modifier.widthIn(min = 200.dp), horizontalArrangement = Arrangement.Start) {
                Text(
                    language.title,
                    modifier = Modifier.alignByBaseline().weight(1f)
                )
                if (language.isCommunity) {
                    Spacer(modifier = Modifier.width(2.unit))
                    SecondaryText(
                        text = i18n.tr("community"),
                        modifier = Modifier.alignByBaseline()
                    )
                }
            }
        }
    }
    Column(horizontalAlignment = Alignment.Start) {
        Spacer(modifier = Modifier.height(withVerticalRatio(52).dp))

        WizardHeader(i18n.tr("Configure"))

        Spacer(modifier = Modifier.height(withVerticalRatio(28).dp))

        Label(i18n.tr("Language:"))
        Spacer(modifier = Modifier.height(withVerticalRatio(12).dp))

        // Each selection first logs a CHANGE_LANGUAGE usage event holding the selected language's
        // string form, and then asks the view model to change the language.
        WizardSelect(items, state.language, withVerticalRatio(370).dp) { selectedLanguage ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                action = FusEnums.UIAction.CHANGE_LANGUAGE
                generator = FusEnums.UIGenerator.MOUSE
                language = selectedLanguage.toString()
            }
            viewmodel.changeLanguage(selectedLanguage)
        }
        Spacer(modifier = Modifier.height(withVerticalRatio(12).dp))
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start, modifier = Modifier.fillMaxWidth()) {
            // The view model's function reference is passed directly, so the checkbox shows
            // state.localizeTools and each toggle goes straight to changeLocalizeTools.
            Checkbox(i18n.tr("Use the same language for all tools"), state.localizeTools, viewmodel::changeLocalizeTools)
        }
        Spacer(modifier = Modifier.height(withVerticalRatio(28).dp))

        Label(i18n.tr("Theme:"))
        Spacer(modifier = Modifier.height(withVerticalRatio(12).dp))

        // The System option's visibility comes from isSystemThemeSupported, evaluated on each
        // recomposition.
        ThemeSelector(state.theme, viewmodel.isSystemThemeSupported(), viewmodel::changeTheme)
    }

}

@Composable
fun ThemeSelector(selectedTheme: Theme, systemThemeSupported: Boolean, onSelect: (Theme) -> Unit) {
    HorizontalZebra(18.dp + 3.dp, Modifier.selectableGroup()) {
        // When system themes are unsupported, the System item is not shown. If selectedTheme is
        // still System, none of the shown items appears selected.
        if (systemThemeSupported) {
            ThemeItem(theme = Theme.System, selected = selectedTheme == Theme.System, onClick = onSelect)
        }
        ThemeItem(theme = Theme.Light, selected = selectedTheme == Theme.Light, onClick = onSelect)
        ThemeItem(theme = Theme.Dark, selected = selectedTheme == Theme.Dark, onClick = onSelect)
    }
}

@Composable
private fun ThemeItemPlaceholder(isTopHalf: Boolean, isDark: Boolean) {
    // The top half rounds only its top corners and the bottom half only its bottom corners, so
    // together they match the item's rounded border.
    val shape = if (isTopHalf) {
        RoundedCornerShape(topStart = ThemeItemCornerRadius, topEnd = ThemeItemCornerRadius)
    } else {
        RoundedCornerShape(bottomEnd = ThemeItemCornerRadius, bottomStart = ThemeItemCornerRadius)
    }
    // Moves the stripe toward the seam between the halves: down 1.5dp in the top half and up 1.5dp
    // in the bottom half.
    val offset = if (isTopHalf) 1.5f.dp else (-1.5f).dp

    // Each half is drawn inside its own light or dark theme, so MaterialTheme.colors.background
    // gives that theme's background.
    UiTheme(isDark) {
        Box(
            modifier = Modifier
                .background(MaterialTheme.colors.background, shape)
                .size(ThemeItemWidth - 1.dp, ThemeItemHeight / 2 - 1.dp),
            contentAlignment = Alignment.Center
        ) {
            HorizontalZebra(
                spacing = 0.75.unit,
                modifier = Modifier.offset(y = offset),
                verticalAlignment = Alignment.CenterVertically,
                content = { Zebra(13.dp, height = 1.dp) }
            )
        }
    }
}

@Composable
fun ThemeItem(
    theme: Theme,
    selected: Boolean,
    onClick: (newTheme: Theme) -> Unit
) {
    // The border color and width animate over defaultTween(120) between primary at 2dp when
    // selected and BORDER_COLOR at 1dp otherwise.
    val borderColor by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colors.primary else BORDER_COLOR.current,
        defaultTween(120)
    )
    val borderWidth by animateFloatAsState(
        targetValue = if (selected) 2f else 1f,
        defaultTween(120)
    )
    val i18n = LocalI18n.current

    // Every theme other than Light and Dark, including System, gets the "System" label.
    val label = when (theme) {
        Theme.Light -> i18n.tr("Light")
        Theme.Dark -> i18n.tr("Dark")
        else -> i18n.tr("System")
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val interactionSource = remember { MutableInteractionSource() }
        // Clicking the item that is already selected does nothing. The lambda is rebuilt when the
        // selection, callback or theme changes, so it never acts on a stale selected value.
        val onClickAction = remember(selected, onClick, theme) { { if (!selected) onClick(theme) } }
        // The hand cursor appears only on unselected items. selectable with Role.RadioButton
        // inside the parent's selectableGroup exposes the items as one radio group, and indication
        // is null, so clicks show no ripple.
        Column(
            modifier = Modifier
                .pointerHoverIcon(if (selected) PointerIcon.Default else PointerIcon.Hand)
                .selectable(
                    selected,
                    interactionSource = interactionSource,
                    indication = null,
                    role = Role.RadioButton,
                    onClick = onClickAction
                )
                .border(borderWidth.dp, borderColor, RoundedCornerShape(ThemeItemCornerRadius))
                .size(ThemeItemWidth, ThemeItemHeight),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The top half is dark only for Dark. The bottom half is dark for every theme except
            // Light. So Light shows two light halves, Dark two dark halves, and System a light top
            // over a dark bottom.
            ThemeItemPlaceholder(
                isTopHalf = true,
                isDark = theme == Theme.Dark
            )
            ThemeItemPlaceholder(
                isTopHalf = false,
                isDark = theme != Theme.Light
            )
        }
        Spacer(modifier = Modifier.height(1.unit))
        Label(label)
    }
}
