package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut

@Composable
private fun PreviousVersionsCleanupRow(
    state: SettingsViewState.Tools,
    model: SettingsViewModel.Tools,
    indented: Boolean = false
) {
    val i18n = LocalI18n.current
    val layoutDirection = LocalLayoutDirection.current
    // The size is formatted again only when backupsSize changes, not on every recomposition.
    val humanizedBackupDiskUsage = remember(state.diskUsage.backupsSize) {
        state.diskUsage.backupsSize.toString(1)
    }
    // Whether the remove-backups confirmation dialog is open. The size link and the inline "Remove
    // backups" link both open it. Accept and cancel both close it.
    var dialogState by remember { mutableStateOf(false) }
    if (dialogState) {
        Dialog(
            acceptButtonText = i18n.tr("Remove"),
            onAcceptClick = remember(model) {
                { event: EventGenerator ->
                    dialogState = false
                    // The dialog is closed before the removal starts, so it is already dismissed
                    // by the time the model reacts to the click.
                    model.onRemoveBackupsClick(event)
                }
            },
            cancelButtonText = i18n.tr("Cancel"),
            onCancelClick = remember {
                { _: EventGenerator -> dialogState = false }
            },
            dialogContent = { PreviousVersionsDialogBody(i18n) }
        )
    }
    // The whole row is hidden while there are no backups, so it fades out after they are removed.
    FadeInOut(
        visible = !state.diskUsage.backupsSize.isZero()
    ) {
        Row {
            // One modifier is shared by every alternative below, so the cross-faded contents keep
            // the same indent and spacing and do not shift when they swap.
            val contentModifier = if (indented) {
                Modifier.padding(start = UnitDp)
            } else {
                Modifier
            }.padding(end = Spacer2xDp, top = SpacerDp, bottom = SpacerDp)
            Box(
                modifier = Modifier.weight(1f).align(Alignment.CenterVertically)
            ) {
                // The two labels cross-fade on complementary conditions, so exactly one is
                // visible. The label is bold during initial loading and regular afterwards.
                FastFadeInOut(
                    visible = state.isInitialLoading,
                    content = {
                        Text(
                            text = i18n.tr("Previous versions"),
                            modifier = contentModifier,
                            style = ProductTheme.styles.labelTextBoldStyle
                        )
                    }
                )
                FastFadeInOut(
                    visible = !state.isInitialLoading,
                    content = {
                        Text(
                            text = i18n.tr("Previous versions"),
                            modifier = contentModifier,
                            style = ProductTheme.styles.labelTextStyle
                        )
                    }
                )
            }
            // The minimum height keeps the box from collapsing while the spinner and the size link
            // swap places.
            Box(
                modifier = Modifier.heightIn(min = UnitDp * 3).align(Alignment.CenterVertically),
                contentAlignment = Alignment.CenterStart
            ) {
                // The spinner shows while backups are being measured or the first load is running.
                // The next block uses the exact negation, so the two never overlap.
                FastFadeInOut(
                    visible = state.diskUsage.backupsInProgress || state.isInitialLoading,
                    content = {
                        Row(
                            modifier = contentModifier,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            CircularProgressBar()
                            Spacer(modifier = Modifier.width(SpacerDp))
                            Text(
                                text = i18n.tr("Estimating disk space…"),
                                style = ProductTheme.styles.labelCaptionTextStyle
                            )
                        }
                    }
                )
                FastFadeInOut(
                    visible = !state.diskUsage.backupsInProgress && !state.isInitialLoading,
                    content = {
                        CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
                            Row {
                                Link(
                                    text = humanizedBackupDiskUsage,
                                    modifier = contentModifier,
                                    style = ProductTheme.styles.labelSemiBoldTextStyle,
                                    onClick = {
                                        dialogState = true
                                    },
                                )
                                DisclosureInfo(
                                    title = i18n.tr("Previous versions"),
                                    text = styledText(
                                        i18n.tr(
                                            "When you upgrade Toolbox App to the newest version, it creates backup of the current version before applying any changes. Such backups are used to downgrade automatically.\n\n<styled_link>Remove backups</styled_link> to free up some space.\n\nYou will not be able to downgrade.",
                                            "Update actions"
                                        ),
                                        *ProductTheme.styles.linkTextStyle.spanStyles.toTypedArray()
                                    ) { tag, text ->
                                        when (tag) {
                                            "styled_link" -> {
                                                // Only the "styled_link" tag in the translated text
                                                // becomes clickable, and it opens the same
                                                // confirmation dialog as the size link. Any other
                                                // tag falls through the when and renders nothing.
                                                ClickableStyledText(
                                                    text = text,
                                                    style = TextStyle(
                                                        color = ProductTheme.colors.text.link,
                                                        fontWeight = FontWeight.Normal,
                                                        fontSize = 12.sp,
                                                        lineHeight = LineHeight,
                                                    ),
                                                    onClick = {
                                                        dialogState = true
                                                    }
                                                )
                                            }
                                        }
                                    }
                                )
                            }
                        }
                    }
                )
            }
        }
    }
}

/**
 * A generic link row that fades between a spinner and the link. The size text and its spacer
 * appear only when sizeText is non-null.
 */
@Composable
private fun DiskUsageActionRow(
    linkText: String,
    onClick: () -> Unit,
    helpTitle: String,
    helpText: String,
    loading: Boolean = false,
    sizeText: String? = null,
) {
    val i18n = LocalI18n.current
    // The same three-unit minimum height stops the row from jumping between the loading and loaded
    // states.
    Box(
        modifier = Modifier.heightIn(min = 3.unit),
        contentAlignment = Alignment.CenterStart
    ) {
        FastFadeInOut(
            visible = loading,
            content = {
                Row {
                    CircularProgressBar()
                    Spacer(Modifier.width(Spacer2xDp))
                    Text(
                        text = i18n.tr("Estimating disk space…"),
                        style = ProductTheme.styles.subtleLabelCaptionTextStyle
                    )
                }
            }
        )
        FastFadeInOut(
            visible = !loading,
            content = {
                Row {
                    // The wrapping lambda calls onClick at click time, not when the row is built.
                    Link(
                        text = linkText,
                        style = ProductTheme.styles.labelSemiBoldTextStyle,
                        onClick = { onClick() }
                    )
                    if (sizeText != null) {
                        Spacer(Modifier.width(SpacerDp))

                        Text(
                            text = sizeText,
                            modifier = Modifier.align(Alignment.CenterVertically),
                            style = ProductTheme.styles.labelTextStyle
                        )
                    }
                    DisclosureInfo(
                        title = helpTitle,
                        text = helpText
                    )
                }
            }
        )
    }
}
