/*
 * Renders one notification entity as a blurred card coloured by its severity, with an optional
 * icon, localized title and description, an optional progress bar and text, action controls, and a
 * close button. The colours come from three private severity lookups, and iconTint falls back to
 * tintColor for every severity except Generic. Each action runs with a HandlerScope built on the
 * composition's URI handler. Determinate progress is drawn by OurProgress, which keeps one
 * Animatable across recompositions and animates it toward each new value.
 */
package com.jetbrains.toolbox.ui.notifications

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.notifications.HandlerScope
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationProgress
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ProgressTooltip
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.theme.defaultTypography

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun NotificationMessage(
    notification: NotificationEntity,
    modifier: Modifier = Modifier,
) {
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    // A new HandlerScope is built on every recomposition around uriHandler::openUri, and it is
    // passed to each action's perform call, primary and secondary alike.
    val handlerScope = HandlerScope(uriHandler::openUri)

    Message(
        header = null,
        modifier = modifier,
        paddingValues = PaddingValues(horizontal = 1.1.unit, vertical = 1.unit),
        iconTintColor = tintColor(notification.presentation).current,
        color = MessageBackground.Blur(
            backgroundColor(notification.presentation).current,
            CrystalPalette.Notifications.base.current
        )
    ) {
        // SpaceBetween together with weight(1f) on the content lets the content take the free
        // width, which keeps the close button at the row's end.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            HorizontalZebra(
                0.8.unit,
                Modifier.weight(1f).padding(start = 4.dp, top = 4.dp)
            ) {
                // Without an icon, no space is reserved for one, so the text column starts at the
                // row's start.
                notification.icon?.let { icon ->
                    Icon(
                        bitmapIconKey = icon.iconKey,
                        size = 2.unit,
                        tint = iconTint(notification.presentation).current
                    )
                }
                VerticalZebra(0.6.unit) {
                    val title = notification.title.localize(i18n)
                    val description = notification.description?.localize(i18n)

                    Text(text = title, style = defaultTypography.h4)

                    if (description != null) {
                        Text(
                            text = description,
                            modifier = Modifier.padding(top = 0.25.unit),
                            color = CrystalPalette.General.secondaryText.current
                        )
                    }

                    val progress = notification.progress
                    if (progress != null) {
                        // The corner radius is half the indicator's stroke width, which rounds the
                        // ends of the bar fully.
                        val indicatorModifier = Modifier
                            .padding(top = 0.5.unit, bottom = 0.25.unit)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth/2))

                        OurProgress(
                            progress = progress,
                            indicatorModifier = indicatorModifier
                        )

                        // Only determinate progress carries text; indeterminate progress gives
                        // null here, so no text line is drawn, and a localized empty string is
                        // hidden too.
                        val progressText = (progress as? NotificationProgress.Determinate)
                            ?.text
                            ?.localize(i18n)

                        if (!progressText.isNullOrEmpty()) {
                            Text(
                                text = progressText,
                                color = CrystalPalette.General.secondaryText.current,
                                style = MaterialTheme.typography.body2
                            )
                        }
                    }

                    val primaryAction = notification.primaryAction
                    val secondaryActions = notification.secondaryActions

                    // The actions row and its trailing spacer appear only if there is a primary
                    // action or a non-empty secondary list; for example, a null primary with an
                    // empty secondary list gives true here, and nothing is rendered.
                    val isEmptyActions = primaryAction == null && secondaryActions.isNullOrEmpty()

                    if (!isEmptyActions) {
                        FlowRow(
                            modifier = Modifier.padding(top = 0.8.unit),
                            horizontalArrangement = Arrangement.spacedBy(1.unit),
                            verticalArrangement = Arrangement.spacedBy(1.unit),
                            itemVerticalAlignment = Alignment.CenterVertically
                        ) {
                            // The primary action comes first as a Button whose emphasis follows
                            // its primary flag, and any secondary actions follow as links in list
                            // order, wrapping onto new lines as needed.
                            if (primaryAction != null) {
                                val primaryText = primaryAction.text.localize(i18n)
                                Button(
                                    text = primaryText,
                                    isPrimary = primaryAction.primary
                                ) {
                                    primaryAction.perform(handlerScope)
                                }
                            }
                            secondaryActions?.forEach {
                                val text = it.text.localize(i18n)
                                Link(
                                    text = text
                                ) {
                                    it.perform(handlerScope)
                                }
                            }
                        }

                        Spacer(Modifier.height(0.27.unit))
                    }
                }
            }
            // Only closable notifications get this button, and its click handler, made by
            // changeDatabase, deletes this notification entity.
            if (notification.closable) {
                IconButton(
                    GenericImageKeys.close,
                    Modifier.padding(start = 5.dp),
                    onClick = changeDatabase { delete(notification) }
                )
            }
        }
    }
}

/**
 * The when has no else branch, so it must cover every severity, and a new severity has to be
 * mapped here as well.
 */
private fun backgroundColor(severity: NotificationSeverity) =
    when (severity) {
        NotificationSeverity.Generic -> CrystalPalette.Notifications.default
        NotificationSeverity.Error -> CrystalPalette.Statuses.redSubtleBackground
        NotificationSeverity.Warning -> CrystalPalette.Statuses.yellowSubtleBackground
        NotificationSeverity.Success -> CrystalPalette.Statuses.greenSubtleBackground
    }

private fun tintColor(
    severity: NotificationSeverity,
): ThemeColor {
    return when (severity) {
        NotificationSeverity.Generic -> CrystalPalette.Notifications.defaultTint
        NotificationSeverity.Error -> CrystalPalette.Statuses.red
        NotificationSeverity.Warning -> CrystalPalette.Statuses.yellow
        NotificationSeverity.Success -> CrystalPalette.Statuses.green
    }
}

private fun iconTint(
    severity: NotificationSeverity,
): ThemeColor {
    return when (severity) {
        // Generic icons take the blue accent instead of the Generic tint, while every other
        // severity uses tintColor, so an Error notification gets red for both its icon and its
        // tint.
        NotificationSeverity.Generic -> CrystalPalette.Blues.primaryAccent
        else -> tintColor(severity)
    }
}

/**
 * Linear progress indicator; determinate progress is animated towards its current value.
 */
@Composable
private fun OurProgress(
    progress: NotificationProgress,
    indicatorModifier: Modifier,
) {
    // Each progress kind gets a different indicator: indeterminate progress uses the unanimated
    // bar, and determinate progress draws an animated fraction.
    when (progress) {
        is NotificationProgress.Indeterminate -> {
            LinearProgressIndicator(indicatorModifier)
        }
        is NotificationProgress.Determinate -> {
            // remember has no key, so the Animatable starts at the first value seen and lives on
            // across recompositions; later values reach it only through the effect below.
            val animatedProgress = remember { Animatable(progress.value) }

            // The tooltip is given the target value while the bar shows the animated value, so the
            // two can differ during an animation.
            ProgressTooltip(progress.value) {
                LinearProgressIndicator(
                    progress = animatedProgress.value,
                    modifier = indicatorModifier
                )
            }

            // The effect is keyed on the target value, so each new value cancels the running
            // animation and starts a new one from wherever the bar is now; for example, if the
            // target moves from 0.2 to 0.5 and then to 0.8 while the bar is at 0.35, the bar
            // animates from 0.35 to 0.8.
            LaunchedEffect(progress.value) {
                animatedProgress.animateTo(
                    targetValue = progress.value,
                    animationSpec = ProgressIndicatorDefaults.ProgressAnimationSpec,
                )
            }
        }
    }
}
