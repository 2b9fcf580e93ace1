/*
 * Builds a multi-step wizard screen in Compose, plus the header, button, select, navigator and
 * pager pieces it uses. Wizard shows the step at the index the caller passes in and never changes
 * that index itself. Moving back or forward only reports the new index through onStepChanged, or
 * calls onFinished past the last step, through a WizardScope that is given to the navigator, to
 * the continue button and to each step's content. The caller must store that index and pass it
 * back in. Spacing is derived from the shared padding constants and from
 * WizardScope.withVerticalRatio.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.navigation.NavigateBack

import kotlinx.coroutines.delay

import org.jetbrains.crystal.BORDER_COLOR
import org.jetbrains.crystal.BoxWithHotkey
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.DIVIDER_COLOR
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Expand as expand
import org.jetbrains.crystal.layout.HorizontalZebra

val DefaultWizardTopPadding = 3.unit

private val DefaultWizardBottomPadding = 4.unit

private val DefaultWizardHorizontalPadding = 5.unit

private val DefaultWizardNavigatorHeight = 2.5.unit

val DefaultWizardHeaderTextStyle: TextStyle
    @Composable
    get() = MaterialTheme.typography.h1.copy(
        fontSize = 25.sp,
        lineHeight = 30.sp
    )

/**
 * Renders the navigator row, the crossfading step content, the continue button and the pager, top
 * to bottom. steps must be non-empty and currentStepIndex must lie in 0 until steps.size, because
 * the step is read with steps[currentStepIndex], which throws otherwise. gradual is passed
 * straight to WizardPager.
 */
@Composable
fun Wizard(
    steps: List<WizardStepItem>,
    currentStepIndex: Int,
    onStepChanged: (Int) -> Unit,
    onFinished: (Int) -> Unit,
    modifier: Modifier = Modifier,
    gradual: Boolean = true
) {
    val i18n = LocalI18n.current

    // The scope below is remembered once, so it reads the index through this updated state to see
    // the latest value instead of the one from the first composition.
    val currentStepIndexState by rememberUpdatedState(currentStepIndex)

    val wizardScope = remember {
        object : WizardScope {

            override fun goBack() {
                // At index 0 this still calls onStepChanged(0) rather than skipping the call.
                val newIndex = (currentStepIndexState - 1).coerceAtLeast(0)
                onStepChanged(newIndex)
            }

            override fun goForward() {
                // With 3 steps, a call at index 2 reports onFinished(2), while a call at index 1
                // reports onStepChanged(2).
                if (currentStepIndexState == steps.size - 1) {
                    onFinished(currentStepIndexState)
                } else {
                    val newIndex = (currentStepIndexState + 1).coerceAtMost(steps.size - 1)
                    onStepChanged(newIndex)
                }
            }

        }
    }

    // Falls back to the "Continue" label when a step gives no text of its own.
    val normalizeContinueButtonText = remember { { it: LocalizableString? -> it ?: trl("Continue") } }

    Column(modifier.fillMaxSize()) {
        ViewTopSpacer(MaterialTheme.colors.background)

        Column(
            Modifier
                .padding(start = DefaultWizardHorizontalPadding,
                    top = wizardScope.withVerticalRatio(DefaultWizardTopPadding.value.toInt()).dp,
                    end = DefaultWizardHorizontalPadding,
                    bottom = wizardScope.withVerticalRatio(DefaultWizardBottomPadding.value.toInt()).dp
                ).fillMaxSize()
        ) {
            val currentStep = steps[currentStepIndex]
            // Kept as separate state so the label can change after a delay instead of switching at
            // the same moment the step content crossfades.
            var buttonText by remember { mutableStateOf(normalizeContinueButtonText(currentStep.continueButton.buttonText)) }

            Box(Modifier.fillMaxWidth()) {
                // The navigator row is shown only when the step defines a back or skip action.
                val showNavigator = currentStep.backButton != null || currentStep.skipButton != null
                FastFadeInOut(showNavigator) {
                    wizardScope.WizardNavigator(currentStep.backButton, currentStep.skipButton)
                }
                FastFadeInOut(!showNavigator) {
                }
            }

            Spacer(Modifier.height(wizardScope.withVerticalRatio(8).dp))

            Column(Modifier.weight(1f).fillMaxWidth()) {
                Crossfade(
                    currentStepIndex,
                    animationSpec = defaultTween(duration = 250)
                ) { stepIndex ->
                    if (steps.isNotEmpty() && stepIndex < steps.size) {
                        steps[stepIndex].content.invoke(wizardScope)
                    }
                }
            }

            Spacer(Modifier.height(wizardScope.withVerticalRatio(28).dp))

            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                WizardButton(
                    buttonText.localize(i18n),
                    onClick = { (currentStep.continueButton.onClick ?: { goForward() }).invoke(wizardScope) }
                )

                Spacer(Modifier.height(wizardScope.withVerticalRatio(26).dp))

                WizardPager(currentStepIndex, steps.size, gradual)
            }

            // Apply the new button text shortly after the step's button text changes
            LaunchedEffect(currentStep.continueButton.buttonText) {
                delay(83)
                buttonText = normalizeContinueButtonText(currentStep.continueButton.buttonText)
            }
        }
    }
}

/**
 * Wraps the text in the slot overload below, centred, so plain-text and custom headers share the
 * same style.
 */
@Composable
fun WizardHeader(
    text: String,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = DefaultWizardHeaderTextStyle
) {
    WizardHeader(textStyle) {
        Text(
            text = text,
            modifier = modifier,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun WizardHeader(
    textStyle: TextStyle = DefaultWizardHeaderTextStyle,
    content: @Composable () -> Unit
) {
    // Supplies the style through LocalTextStyle, so any Text inside content picks it up without
    // being passed it directly.
    CompositionLocalProvider(
        LocalTextStyle provides textStyle
    ) {
        content()
    }
}

@Composable
fun WizardButton(
    text: String,
    primary: Boolean = true,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // primary is passed as the library button's selected flag.
    Button(
        text,
        onClick = onClick,
        height = 4.unit,
        padding = PaddingValues(horizontal = 5.unit),
        enabled = enabled,
        selected = primary
    )
}

@Composable
fun <T> WizardSelect(
    items: List<SelectItem<out T>>,
    selectedValue: T,
    maxHeight: Dp = Dp.Unspecified,
    onSelectedChange: (it: T) -> Unit
) {
    // Each item is rebuilt with the same value and accessible content, but its content sits in a
    // full-width row that is at least 2.25 units tall and centred vertically.
    Select(
        items.map {
            SelectItem(
                it.value,
                accessibleContent = it.accessibleContent,
            ) { selected ->
                Row(Modifier.heightIn(min = 2.25.unit).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    it.content(selected)
                }
            }
        },
        selectedValue,
        onSelectedChange = onSelectedChange,
        modifier = Modifier.width(440.dp - DefaultWizardHorizontalPadding * 2),
        innerModifier = Modifier
            .border(1.dp, BORDER_COLOR.current, RoundedCornerShape(0.5.unit))
            .padding(1.5.unit),
        dropDownMaxHeight = maxHeight
    )
}

/**
 * Lays out an optional back control on the left and an optional skip link on the right. The two
 * boxes stay in place even when empty, so SpaceBetween keeps each control on its own side.
 */
@Composable
internal fun WizardScope.WizardNavigator(
    backButton: WizardAction? = null,
    skipButton: WizardAction? = null
) {
    val i18n = LocalI18n.current

    Row(
        Modifier.heightIn(min = DefaultWizardNavigatorHeight).fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier) {
            if (backButton != null) {
                with(backButton) {
                    // Without a custom action, the label defaults to "Back" and the click moves to
                    // the previous step through goBack.
                    val buttonText = buttonText ?: trl("Back")
                    // The explicit Unit return makes this a () -> Unit, so one lambda can serve
                    // both the hotkey and the icon click.
                    val action = {
                        (onClick ?: { goBack() }).invoke(this@WizardNavigator)
                        Unit
                    }
                    // The NavigateBack hotkey fires the same action as clicking the icon.
                    BoxWithHotkey(
                        hotkey = NavigateBack,
                        text = buttonText.localize(i18n),
                        onAction = action
                    ) {
                        IconButton(
                            Icon.expand,
                            size = DefaultWizardNavigatorHeight,
                            iconSize = DefaultWizardNavigatorHeight,
                            contentDescription = buttonText.localize(i18n),
                            onClick = action,
                            modifier = Modifier.rotate(180f)
                        )
                    }
                }
            }
        }

        Box(Modifier) {
            if (skipButton != null) {
                with(skipButton) {
                    // Without a custom action, the label defaults to "Skip" and the click calls
                    // goForward, so on the last step it finishes the wizard.
                    val buttonText = buttonText ?: trl("Skip")
                    LinkButton(
                        buttonText.localize(i18n),
                        { (onClick ?: { goForward() }).invoke(this@WizardNavigator) })
                }
            }
        }
    }
}

/**
 * Draws count dots spaced 1 unit apart.
 */
@Composable
fun WizardPager(
    selectedIndex: Int,
    count: Int,
    gradual: Boolean = true,
    onClick: ((index: Int) -> Unit)? = null
) {
    HorizontalZebra(1.unit) {
        repeat(count) {
            if (gradual) {
                // In gradual mode every dot up to the current one is filled. For example,
                // selectedIndex 1 with count 4 fills dots 0 and 1, and these dots do not respond
                // to clicks.
                WizardPagerStep(it <= selectedIndex)
            } else {
                // Otherwise only the current dot is filled, and every other dot shows a hand
                // cursor and can be clicked.
                val selected = it == selectedIndex
                val pointerIcon = PointerIcon.Hand.takeIf { !selected } ?: PointerIcon.Default
                val interactionSource = remember { MutableInteractionSource() }
                WizardPagerStep(
                    selected = selected,
                    Modifier.pointerHoverIcon(pointerIcon).clickable(interactionSource = interactionSource, indication = null, onClick = remember(it, selectedIndex, onClick) {
                        {
                            // Clicking the current dot, or any dot when onClick is null, does
                            // nothing.
                            if (it != selectedIndex) {
                                onClick?.invoke(it)
                            }
                        }
                    })
                )
            }
        }
    }
}

@Composable
fun WizardPagerStep(selected: Boolean, modifier: Modifier = Modifier, circleModifier: Modifier = Modifier) {
    // The dot fades between the primary and divider colours over 250 ms instead of switching at
    // once.
    val color by animateColorAsState(
        if (selected) MaterialTheme.colors.primary else DIVIDER_COLOR.current,
        defaultTween(duration = 250)
    )

    // A 0.75-unit circle sits centred in a 1-unit box, and CornerSize(50) rounds it at 50 percent.
    // modifier applies to the outer box, while circleModifier applies to the circle itself.
    Box(modifier.size(1.unit), contentAlignment = Alignment.Center) {
        Surface(
            circleModifier.size(0.75.unit),
            shape = MaterialTheme.shapes.small.copy(CornerSize(50)),
            color = color
        ) { }
    }
}
