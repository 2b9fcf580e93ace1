/*
 * Compose helpers for a Gateway provider view. They draw environment hint cards as bordered
 * islands holding a details column and optional project stubs, a rounded low-resource warning
 * badge, project titles, and a link to an environment's projects tab. Hint content passes through
 * three nested functions, and each one receives the scope that its parent layout opens. Project
 * launch results are routed so that only a missing path opens the non-existent project dialog.
 * Translated text comes from an I18n that is passed in or read from LocalI18n.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.ui.components.projects.NonExistentProjectDialogState
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.notifications.DefaultWarningMessageAccent
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

// Border of an environment hint island, for the light and the dark theme.
private val HintItemBorderColor = ThemeColor(CrystalPalette.Grays.Black12, CrystalPalette.Grays.White12)

@Composable
private fun environmentHintItemContent(hint: EnvironmentHintViewState, i18n: I18n) {
    // The border colour is read through current, so it follows the active theme.
    Island(borderColor = HintItemBorderColor.current) {
        // The receiver scope of the Island lambda is passed on as boxScope.
        environmentHintItemIslandContent(hint, i18n, this)
    }
}

// Hint details, followed by its project stubs when there are any.
@Composable
private fun environmentHintItemIslandContent(hint: EnvironmentHintViewState, i18n: I18n, boxScope: BoxScope) {
    Column {
        VerticalZebra(
            0.5.unit,
            Modifier.padding(start = 1.unit, top = 0.5.unit, end = 0.5.unit, bottom = 0.5.unit)
        ) {
            environmentHintItemZebraContent(hint, i18n, this)
        }

        // The separator and the stub list appear only when there is at least one stub. With an
        // empty list, the island shows the hint details alone.
        if (hint.projectStubs.isNotEmpty()) {
            ViewSeparator(PaddingValues(horizontal = 0.unit, vertical = 0.75.unit))
            EnvironmentHintProjectStubs(hint.projectStubs)
        }
    }
}

@Composable
private fun lowResourceStatusContent(modifier: Modifier, backgroundColor: Color) {
    val i18n = LocalI18n.current
    HorizontalZebra(
        3.dp,
        modifier.background(backgroundColor, RoundedCornerShape(11.dp)).padding(horizontal = 0.75.unit).height(18.dp),
        Alignment.CenterVertically
    ) {
        Icon(GenericImageKeys.Warning, size = 1.25.unit, tint = DefaultWarningMessageAccent.current)
        Text(i18n.tr("Resources"))
    }
}

private fun onProjectLaunchResult(
    nonExistentProjectDialogState: MutableState<NonExistentProjectDialogState?>,
    result: SafeProjectLauncher.Result
) {
    // Only PathDoesNotExist has an effect: its project id and path go into the dialog state. Every
    // other result is ignored.
    when (result) {
        is SafeProjectLauncher.Result.PathDoesNotExist -> setNonExistentProjectDialogState(
            nonExistentProjectDialogState,
            NonExistentProjectDialogState(result.projectId, result.path)
        )

        else -> Unit
    }
}

@Composable
private fun projectNameItem(projectViewState: FileSystemProjectViewState) {
    ItemTitle(
        title = projectViewState.name,
        secondaryTextColor = if (projectViewState.deleted) CrystalPalette.General.SecondaryText.current else Color.Unspecified
    )
}

@Composable
private fun moreProjectsLink(i18n: I18n, moreProjectsCount: Int, navigator: Navigator, environment: RemoteEnvironmentViewState) {
    Link(
        i18n.tr("Show {{number}} more on environment page", "number" to moreProjectsCount.toString()),
        onClick = {
            navigator.navigate(
                Screen.GatewayEnvironment(
                    environmentId = environment.id,
                    tab = GatewayEnvironmentTab.Projects
                )
            )
        }
    )
}
