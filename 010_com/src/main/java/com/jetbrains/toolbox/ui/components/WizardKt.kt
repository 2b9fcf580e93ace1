/*
 * Builds a multi-step wizard screen in Compose, plus the header, button, select, navigator and
 * pager pieces it is made from. The caller owns the current step index. Wizard turns it into one
 * remembered WizardScope whose goBack and goForward report a new index through onStepChanged, or
 * call onFinished on the last step. Each step's back, skip and continue actions fall back to those
 * scope calls unless the step supplies its own handler. The layout stacks the navigator row, the
 * crossfaded step content, the continue button and the pager. The private size constants at the
 * end are shared by these pieces so their widths and heights match.
 */
@file:JvmName("WizardKt")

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
import org.jetbrains.crystal.icons.icon.Expand
import org.jetbrains.crystal.layout.HorizontalZebra

/**
 * Renders a multi-step wizard.
 *
 * The composable displays a single wizard step at a time, shows the navigator above the step
 * content, and the continue button and pager below it. Navigation goes through the
 * [WizardScope] callbacks.
 */
@Composable
fun Wizard(
    steps: List<WizardStepItem>,
    currentStepIndex: Int,
    onStepChanged: (Int) -> Unit,
    onFinished: (Int) -> Unit,
    modifier: Modifier = Modifier,
    gradual: Boolean = true,
) {
    val i18n = LocalI18n.current
    // The scope object below is remembered once, so it reads the index through this updated state;
    // otherwise goBack and goForward would keep working from the first index they saw.
    val currentStepIndexState by rememberUpdatedState(currentStepIndex)
    val wizardScope = remember {
        object : WizardScope {
            override fun goBack() {
                // The index is clamped at 0, so going back from the first step reports 0 again and
                // onStepChanged is still called.
                val newStepIndex = (currentStepIndexState - 1).coerceAtLeast(0)
                onStepChanged(newStepIndex)
            }

            override fun goForward() {
                // Forward on the last step finishes instead of moving: with 3 steps at index 2
                // this calls onFinished(2), while at index 1 it calls onStepChanged(2).
                if (currentStepIndexState == steps.size - 1) {
                    onFinished(currentStepIndexState)
                } else {
                    val newStepIndex = (currentStepIndexState + 1).coerceAtMost(steps.size - 1)
                    onStepChanged(newStepIndex)
                }
            }
        }
    }
    // A step with no continue text gets the localizable "Continue" label.
    val normalizeContinueButtonText = remember {
        { text: LocalizableString? -> text ?: trl("Continue") }
    }

    // Brings goForward into scope for the default continue handler below.
    with(wizardScope) {
        Column(modifier = modifier.fillMaxSize()) {
            ViewTopSpacer(MaterialTheme.colors.background)
            Column(
                modifier = Modifier
                    .padding(
                        start = DefaultWizardHorizontalPadding,
                        top = withVerticalRatio(DefaultWizardTopPadding.value.toInt()).dp,
                        end = DefaultWizardHorizontalPadding,
                        bottom = withVerticalRatio(DefaultWizardBottomPadding.value.toInt()).dp,
                    )
                    .fillMaxSize()
            ) {
                // currentStepIndex must be a valid index into steps, or this lookup throws.
                val currentStep = steps[currentStepIndex]
                // The label starts from the step shown first and afterwards changes only through
                // the LaunchedEffect below, so on a step change it briefly shows the old text.
                var buttonText by remember {
                    mutableStateOf(normalizeContinueButtonText(currentStep.continueButton.buttonText))
                }

                Box(modifier = Modifier.fillMaxWidth()) {
                    // When there is no back or skip action, a spacer of the same height fades in
                    // instead, so the content below keeps its vertical position.
                    val showNavigator = currentStep.backButton != null || currentStep.skipButton != null
                    FastFadeInOut(showNavigator) {
                        WizardNavigator(currentStep.backButton, currentStep.skipButton)
                    }
                    FastFadeInOut(!showNavigator) {
                        Spacer(Modifier.height(DefaultWizardNavigatorHeight))
                    }
                }

                Spacer(Modifier.height(withVerticalRatio(8).dp))

                // weight(1f) gives the step content all the leftover height, which pushes the
                // button and pager to the bottom.
                Column(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // While the 250 ms crossfade runs, both the outgoing and the incoming step
                    // content are composed, and both receive the same scope.
                    Crossfade(
                        targetState = currentStepIndex,
                        animationSpec = defaultTween(250),
                    ) {
                        steps[it].content(wizardScope)
                    }
                }

                Spacer(Modifier.height(withVerticalRatio(28).dp))

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A step's own onClick replaces the default goForward. It receives the scope,
                    // so it can still call goForward or goBack itself.
                    val handleClick = currentStep.continueButton.onClick ?: { goForward() }
                    WizardButton(
                        text = buttonText.localize(i18n),
                        onClick = { handleClick(wizardScope) },
                    )
                    Spacer(Modifier.height(withVerticalRatio(26).dp))
                    WizardPager(currentStepIndex, steps.size, gradual)
                }

                // The effect is keyed on the step's button text, so a change cancels any pending
                // update and starts a new 83 ms wait. Consecutive steps with equal text do not
                // restart it.
                LaunchedEffect(currentStep.continueButton.buttonText) {
                    // Update the button label after a short delay
                    delay(83)
                    buttonText = normalizeContinueButtonText(currentStep.continueButton.buttonText)
                }
            }
        }
    }
}

/**
 * Only the top padding is public; the bottom and horizontal paddings stay private to this file.
 */
val DefaultWizardTopPadding: Dp = 3.unit
private val DefaultWizardBottomPadding: Dp = 4.unit
private val DefaultWizardHorizontalPadding: Dp = 5.unit

/**
 * Overload for plain text: the text is centred and styled through the content-based overload
 * below.
 */
@Composable
fun WizardHeader(
    text: String,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = DefaultWizardHeaderTextStyle,
) =
    WizardHeader(
        textStyle = textStyle,
        content = {
            Text(
                text = text,
                modifier = modifier,
                textAlign = TextAlign.Center,
            )
        },
    )

@Composable
fun WizardHeader(
    textStyle: TextStyle = DefaultWizardHeaderTextStyle,
    content: @Composable () -> Unit,
) {
    // Text inside content that sets no style of its own picks up textStyle from LocalTextStyle.
    CompositionLocalProvider(LocalTextStyle provides textStyle)
    {
        content()
    }
}

/**
 * Gives every wizard button the same size of 4 units and a horizontal padding of 5 units.
 */
@Composable
fun WizardButton(
    text: String,
    primary: Boolean = true,
    enabled: Boolean = true,
    onClick: () -> Unit,
) =
    Button(
        text = text,
        onClick = onClick,
        size = 4.unit,
        buttonPadding = PaddingValues(horizontal = 5.unit),
        enabled = enabled,
        primary = primary,
    )

/**
 * Rewraps each item so that its row is at least SELECT_ITEM_HEIGHT_UNITS units high and spans the
 * full width. The value, accessible content and item content are passed through unchanged.
 */
@Composable
fun <T> WizardSelect(
    items: List<SelectItem<T>>,
    selectedValue: T,
    maxHeight: Dp = Dp.Unspecified,
    onSelectedChange: (T) -> Unit,
) =
    Select(
        items = items.map { item ->
            SelectItem(
                value = item.value,
                accessibleContent = item.accessibleContent,
                content = { isSelected: Boolean ->
                    Row(
                        modifier = Modifier
                            .heightIn(min = SELECT_ITEM_HEIGHT_UNITS.unit)
                            .fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        item.content(isSelected)
                    }
                },
            )
        },
        selectedValue = selectedValue,
        onSelectedChange = onSelectedChange,
        modifier = Modifier.width(DefaultWizardWidth.dp - DefaultWizardHorizontalPadding * 2),
        fieldModifier = Modifier
            .border(
                width = 1.dp,
                color = BORDER_COLOR.current,
                shape = RoundedCornerShape(SELECT_FIELD_CORNER.unit),
            )
            .padding(SELECT_FIELD_PADDING.unit),
        maxHeight = maxHeight,
    )

val DefaultWizardHeaderTextStyle: TextStyle
    /**
     * The composable getter reads the theme's h1 on each access and overrides only its font size
     * and line height.
     */
    @Composable get() =
        MaterialTheme.typography.h1.copy(
            fontSize = 25.sp,
            lineHeight = 30.sp,
        )

/**
 * Renders the navigator row shown above the wizard content.
 *
 * The row keeps at least the navigator height, shows the optional back control on the leading
 * side, and shows the optional skip control on the trailing side. The back control is bound to
 * the navigate-back hotkey and is drawn as the rotated expand icon, with localized "Back" text
 * as its default label.
 */
@Composable
fun WizardScope.WizardNavigator(
    backButton: WizardAction? = null,
    skipButton: WizardAction? = null,
) {
    val i18n = LocalI18n.current
    Row(
        modifier = Modifier
            .heightIn(min = DefaultWizardNavigatorHeight)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Each side sits in its own Box, even when empty, so SpaceBetween keeps back at the start
        // and skip at the end when only one of them is present.
        Box {
            if (backButton != null) {
                val buttonText = backButton.buttonText ?: trl("Back")
                // The hotkey and the icon button call the same handler, which defaults to goBack.
                val handleClick = backButton.onClick ?: { goBack() }

                BoxWithHotkey(
                    NavigateBack,
                    buttonText.localize(i18n),
                    { handleClick(this@WizardNavigator) },
                ) {
                    IconButton(
                        icon = Icon.Expand,
                        width = DefaultWizardNavigatorHeight,
                        height = DefaultWizardNavigatorHeight,
                        accessibleName = buttonText.localize(i18n),
                        onClick = { handleClick(this@WizardNavigator) },
                        modifier = Modifier.rotate(180f),
                    )
                }
            }
        }

        Box {
            if (skipButton != null) {
                val buttonText = skipButton.buttonText ?: trl("Skip")

                // Skip defaults to goForward, so skipping on the last step finishes the wizard
                // rather than moving on.
                val handleClick = skipButton.onClick ?: { goForward() }

                LinkButton(
                    text = buttonText.localize(i18n),
                    onClick = { handleClick(this@WizardNavigator) },
                )
            }
        }
    }
}

/**
 * A plain Int here, converted with .dp where the select width is computed.
 */
private const val DefaultWizardWidth = 440

private val DefaultWizardNavigatorHeight = 2.5.unit

private const val SELECT_ITEM_HEIGHT_UNITS = 2.25

private const val SELECT_FIELD_CORNER = 0.5

private const val SELECT_FIELD_PADDING = 1.5

/**
 * Renders the pager indicator under the wizard's primary action.
 *
 * In gradual mode, completed and current steps are highlighted. In non-gradual mode, only the
 * selected step is highlighted, and clicking any other step invokes [onClick] with its index.
 */
@Composable
fun WizardPager(
    selectedIndex: Int,
    count: Int,
    gradual: Boolean = true,
    onClick: ((Int) -> Unit)? = null,
) {
    // Places count dots with a spacing of Z_SPACE units.
    HorizontalZebra(Z_SPACE.unit) {
        repeat(count) {
            // Gradual mode lights every dot up to and including the selection: with selected 1 of
            // 4, dots 0 and 1 are lit and dots 2 and 3 are not.
            if (gradual)
                WizardPagerStep(
                    selected = it <= selectedIndex,
                )
            else {
                val isSelected = it == selectedIndex
                // Each position gets its own remembered interaction source. Passing indication
                // null means a click draws no press effect.
                val interactionSource = remember { MutableInteractionSource() }

                WizardPagerStep(
                    selected = isSelected,
                    modifier = Modifier
                        .pointerHoverIcon(icon = if (isSelected) PointerIcon.Default else PointerIcon.Hand)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = {
                                if (it != selectedIndex)
                                    onClick?.invoke(it)
                            },
                        ),
                )
            }
        }
    }
}

@Composable
fun WizardPagerStep(
    selected: Boolean,
    modifier: Modifier = Modifier,
    circleModifier: Modifier = Modifier,
) {
    val color = if (selected) MaterialTheme.colors.primary else DIVIDER_COLOR.current
    // The highlight colour fades over 250 ms instead of switching at once when a dot changes
    // state.
    val animatedColor = animateColorAsState(targetValue = color, animationSpec = defaultTween(250))

    // The dot is centred in a Z_CELL-unit box. modifier sizes that outer box, while circleModifier
    // applies to the dot itself.
    Box(
        modifier = modifier.size(Z_CELL.unit),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            color = animatedColor.value,
            shape = MaterialTheme.shapes.small.copy(CornerSize(percent = 50)),
            modifier = circleModifier.size(WIZARD_PAGER_STEP_DOT.unit),
        ) {}
    }
}

private const val Z_CELL = 1

/**
 * The spacing between pager cells equals the size of one cell.
 */
private const val Z_SPACE = Z_CELL

private const val WIZARD_PAGER_STEP_DOT = 0.75
