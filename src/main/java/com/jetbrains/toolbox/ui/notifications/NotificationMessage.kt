/*
 * Renders one notification entity as a severity-tinted card with an optional icon, a localized
 * title and description, a progress bar and action controls, and defines the enter and exit
 * animations for showing and hiding it. The severity picks the card's background, border and icon
 * colors through three small lookup functions. Each action click is built as a ChangeScope lambda
 * that is passed to changeDatabase. The lambda performs the action through a
 * NotificationsHandlerScope, then deletes the notification if it is closable and the action left
 * the remembered close flag set. Determinate progress animates toward each new value, while the
 * tooltip is given the target value at once.
 */
package com.jetbrains.toolbox.ui.notifications

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.notifications.NotificationActionExecutionBehaviorModifier
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationPresentationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationProgress
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.NotificationsHandlerScope
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.NotificationsPlacement
import com.jetbrains.toolbox.ui.components.ProgressTooltip

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.decorations.outsideShadow
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.theme.defaultTypography

private val NotificationShape = RoundedCornerShape(1.5.unit)

/**
 * Both transitions run for 220 ms and anchor at the top edge, so a card grows downward on entry
 * and collapses upward on exit.
 */
val NotificationEnterTransition: EnterTransition = expandVertically(
    animationSpec = tween(220),
    expandFrom = Alignment.Top
)

val NotificationExitTransition: ExitTransition = shrinkVertically(
    animationSpec = tween(220),
    shrinkTowards = Alignment.Top
)

@Composable
fun NotificationMessage(
    notification: NotificationEntity,
    notificationsPlacement: NotificationsPlacement? = NotificationsPlacement.BelowContent,
    modifier: Modifier = Modifier,
) {
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    // Starts true for every notification and is kept across recompositions. An action can call
    // closeNotificationAfterExecution = false through the scope while it runs to keep the
    // notification open after its button is clicked.
    val closeNotificationAfterExecution = remember { mutableStateOf(true) }
    // A new object is made on each recomposition, but its property is delegated to the remembered
    // state. A write through any instance therefore reaches the same flag that the click callbacks
    // read.
    val behaviorModifier = object : NotificationActionExecutionBehaviorModifier {
        override var closeNotificationAfterExecution by closeNotificationAfterExecution
    }
    // Keyed on the handler, so the same function reference is kept across recompositions until the
    // URI handler from the composition changes.
    val openUri = remember(uriHandler) { uriHandler::openUri }
    // Each action's perform receives this scope, which gives the action the close-behavior
    // modifier and the URI opener.
    val notificationScope = NotificationsHandlerScope(behaviorModifier, openUri)
    
    val presentationEntity = NotificationPresentationEntity.ofOrNull(notification)
    // A presentation entity's closable value takes precedence; without one, important
    // notifications are not closable. For example, no presentation entity and important = true
    // gives false, which hides the close button and stops action clicks from deleting the
    // notification.
    val closable = presentationEntity?.closable ?: !notification.important
    val showProgressBorder = false

    // Border and background both follow the severity, through tintColor and backgroundColor.
    Message(
        icon = null,
        modifier = modifier
            .letIf(notificationsPlacement == NotificationsPlacement.OverContent) {
				// Shadow and hover are added in the block whose condition is the OverContent
				// check, so the default BelowContent placement and null both fail that check.
				it
					.outsideShadow(
						outerRadius = 8.dp,
						progressPadding = 4.dp,
						color = CrystalPalette.Notifications.shadow.current,
					)
					.hoverable()
            }
            .letIf(showProgressBorder) { it },
        paddingValues = PaddingValues(horizontal = 1.1.unit, vertical = 1.unit),
        borderColor = tintColor(notification.severity).current,
        backgroundKind = MessageBackground.Blur(
            color = backgroundColor(notification.severity).current,
            blendColor = CrystalPalette.Notifications.base.current
        ),
        shape = NotificationShape,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The weight makes the content column take all width left over, which keeps the close
            // button at the right edge of the SpaceBetween row.
            SpacedRow(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 4.dp, top = 4.dp),
                spacing = 0.8.unit,
            ) {
                notification.icon?.let { icon ->
                    Icon(
                        key = icon.iconKey,
                        size = 2.unit,
                        tint = iconTint(notification.severity).current,
                    )
                }

                SpacedColumn(
                    spacing = 0.6.unit
                ) {
                    val title = notification.title.localize(i18n)
                    val description = notification.description?.localize(i18n)
                    
                    // The title uses the larger h4 style only when a description follows it; a
                    // title shown alone uses body1.
                    Text(
                        text = title,
                        style = if (description != null) defaultTypography.h4 else defaultTypography.body1
                    )
                    
					if (description != null) {
						Text(
							modifier = Modifier.padding(top = 0.4.unit),
							text = description,
							color = CrystalPalette.General.secondaryText.current,
						)
					}
                    
                    val progress = notification.progress
                    if (progress != null) {
                        // Clipping to a corner radius of half the stroke width rounds both ends of
                        // the bar.
                        val indicatorModifier = Modifier
                            .padding(top = 0.5.unit, bottom = 0.25.unit)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))
                        
                        OurProgress(
                            progress = progress,
                            indicatorModifier = indicatorModifier,
                        )
                        
                        // Only determinate progress carries text. Indeterminate progress, a null
                        // text and an empty localized string all show no text line.
                        val progressText = when (progress) {
                            is NotificationProgress.Determinate -> progress.text?.localize(i18n)
                            else -> null
                        }
                        
                        if (progressText != null && progressText.isNotEmpty()) {
                            Text(
                                text = progressText,
                                color = CrystalPalette.General.secondaryText.current,
                                style = MaterialTheme.typography.body2,
                            )
                        }
                    }

                    val primaryAction = notification.primaryAction
                    val secondaryActions = notification.secondaryActions
                    // The action row and the spacer below it appear only when there is a primary
                    // action or at least one secondary action. A null or empty secondary list with
                    // no primary action shows neither.
                    if (primaryAction != null || !secondaryActions.isNullOrEmpty()) {
                        FlowRow(
                            modifier = Modifier.padding(top = 0.9.unit),
                            horizontalArrangement = Arrangement.spacedBy(2.unit),
                            verticalArrangement = Arrangement.spacedBy(1.unit),
                            itemVerticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (primaryAction != null) {
                                val text = primaryAction.text.localize(i18n)
                                
                                // perform runs first, so the action can set
                                // closeNotificationAfterExecution to false through the scope
                                // before the flag is read. The notification is deleted only if it
                                // is also closable. delete is called on the ChangeScope receiver
                                // of the lambda that changeDatabase receives.
                                val callback: ChangeScope.() -> Unit = remember(primaryAction, notificationScope, closable, notification) {
                                    {
                                        primaryAction.perform(notificationScope)
                                        if (closable && closeNotificationAfterExecution.value) {
                                            delete(notification)
                                        }
                                    }
                                }
                                
                                // The primary action is the only Button; its emphasis follows
                                // primaryAction.primary.
                                Button(
                                    text = text,
                                    primary = primaryAction.primary,
                                    onClick = changeDatabase(callback),
                                )
                            }

                            // Secondary actions appear as links after the primary button, in list
                            // order, and follow the same perform-then-maybe-delete rule.
                            for (secondaryAction in secondaryActions.orEmpty()) {
                                val text = secondaryAction.text.localize(i18n)
                                
                                val callback: ChangeScope.() -> Unit = remember(secondaryAction, notificationScope, closable, notification) {
                                    {
                                        secondaryAction.perform(notificationScope)
                                        if (closable && closeNotificationAfterExecution.value) {
                                            delete(notification)
                                        }
                                    }
                                }
                                
                                Link(
                                    text = text,
                                    onClick = changeDatabase(callback),
                                )
                            }
                        }
                        
                        // Extra space below the action row.
                        VSpacer(0.27.unit)
                    }
                }
            }
            
            if (closable) {
                // Unlike the action callbacks, the close button deletes the notification without
                // checking the close flag. The callback is keyed only on the notification.
                val callback: ChangeScope.() -> Unit = remember(notification) {
                    {
                        delete(notification)
                    }
                }
                
                IconButton(
                    key = GenericImageKeys.Close,
                    onClick = changeDatabase(callback),
                )
            }
        }
    }
}

/**
 * The when has no else branch, so a new severity needs a branch here and in tintColor. iconTint
 * falls back to tintColor for every severity except Generic.
 */
private fun backgroundColor(severity: NotificationSeverity): ThemeColor = when (severity) {
    NotificationSeverity.Generic -> CrystalPalette.Notifications.default
    NotificationSeverity.Error -> CrystalPalette.Statuses.redSubtleBackground
    NotificationSeverity.Warning -> CrystalPalette.Statuses.yellowSubtleBackground
    NotificationSeverity.Success -> CrystalPalette.Statuses.greenSubtleBackground
}

private fun tintColor(severity: NotificationSeverity): ThemeColor = when (severity) {
    NotificationSeverity.Generic -> CrystalPalette.Notifications.defaultTint
    NotificationSeverity.Error -> CrystalPalette.Statuses.red
    NotificationSeverity.Warning -> CrystalPalette.Statuses.yellow
    NotificationSeverity.Success -> CrystalPalette.Statuses.green
}

/**
 * Generic icons use the primary text color instead of the Generic tint. Every other severity uses
 * the same color as the card border.
 */
private fun iconTint(severity: NotificationSeverity): ThemeColor = when (severity) {
    NotificationSeverity.Generic -> CrystalPalette.General.primaryText
    else -> tintColor(severity)
}

/**
 * Draws an indeterminate bar with the given modifier, or a determinate bar whose fill animates
 * toward the reported value.
 */
@Composable
private fun OurProgress(progress: NotificationProgress, indicatorModifier: Modifier) {
    when (progress) {
        is NotificationProgress.Indeterminate -> {
            LinearProgressIndicator(indicatorModifier)
        }
        
        is NotificationProgress.Determinate -> {
            val progressValue = progress.value
            // remember has no key, so the Animatable takes progressValue only the first time.
            // Later values reach it through the LaunchedEffect below.
            val animatedProgress = remember {
                Animatable(progressValue)
            }
            
            // The tooltip gets the target value while the bar draws the animated value, so the two
            // can differ during an animation.
            ProgressTooltip(
                progress = progressValue,
            ) {
                LinearProgressIndicator(
                    progress = animatedProgress.value,
                    modifier = indicatorModifier,
                )
            }
            
            // The effect is keyed on the target value, so each new value cancels any running
            // animation and starts a new one from the current animated value. For example, a
            // change from 0.2 to 0.5 restarts the effect: the bar slides from 0.2 to 0.5 with
            // ProgressAnimationSpec, while the tooltip is given 0.5 at once.
            LaunchedEffect(progressValue) {
                animatedProgress.animateTo(
                    targetValue = progressValue,
                    animationSpec = ProgressIndicatorDefaults.ProgressAnimationSpec
                )
            }
        }
    }
}
