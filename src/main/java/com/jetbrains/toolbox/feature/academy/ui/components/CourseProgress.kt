/*
 * Renders learning progress for an academy course in two forms: task-completion progress and the
 * progress of opening a course. CourseProgress turns solved and total task counts into a 0–100
 * percentage, then shows either a "Not started" line or a rounded "N% completed" line above a
 * green bar. OpenCourseProgress finds the course's non-terminal open-course entity and shows a
 * state label, a Cancel link and a blue bar. The bar is determinate only while a tool is
 * installing with known progress.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.feature.academy.entity.OpenCourseEntity
import com.jetbrains.toolbox.feature.academy.entity.OpenCourseState
import com.jetbrains.toolbox.feature.academy.entity.toolProgress
import com.jetbrains.toolbox.feature.academy.ui.LocalCourseOpener
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.tools.entities.ProgressValue
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.ui.LocalI18n

import kotlin.math.ceil
import kotlin.math.roundToInt

import kotlinx.coroutines.launch

import org.jetbrains.crystal.DefaultIconSize
import org.jetbrains.crystal.Icon as CrystalIcon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

@Composable
fun CourseProgress(
    done: Int?,
    total: Int?,
    circleProgressDiameter: Dp = 1.unit,
    modifier: Modifier = Modifier
) {
    // The percentage is a float on a 0–100 scale; for example, 3 done of 7 gives about 42.86.
    val percentage = calculatePercentage(done, total)
    SpacedColumn(.75.unit, modifier) {
        // A zero percentage also covers null counts and a zero total, so all of them read "Not
        // started". Otherwise ceil rounds up, so 42.86 is shown as 43%.
        if (percentage == 0f) EmptyCourseProgressText() else CourseProgressText(ceil(percentage).roundToInt())
        // circleProgressDiameter sets only the bar's height; the bar always fills the width.
        ProgressBar(percentage, modifier = Modifier.fillMaxWidth().height(circleProgressDiameter))
    }
}

@Composable
private fun EmptyCourseProgressText() {
    // The secondary colour is provided here so that the Text inherits it and the LocalContentColor
    // read inside the block passes the same colour as the icon tint.
    CompositionLocalProvider(LocalContentColor provides CrystalPalette.General.secondaryText.current) {
        ProgressText(AcademyImageKeys.Learn, LocalI18n.current.tr("Not started"), LocalContentColor.current)
    }
}

@Composable
private fun CourseProgressText(percentage: Int) {
    val i18n = LocalI18n.current
    // The percentage is substituted into the translated template through the named placeholder.
    ProgressText(AcademyImageKeys.Learn, i18n.tr("{{percentage}}% completed", "percentage" to percentage.toString()))
}

@Composable
internal fun ProgressText(imageKey: ImageKey, text: String, iconTint: Color = CrystalPalette.General.primaryIcon.current) {
    SpacedRow(.75.unit, verticalAlignment = Alignment.CenterVertically) {
        CrystalIcon(imageKey, tint = iconTint, size = DefaultIconSize)
        Text(text)
    }
}

/**
 * A null count, or a total of zero or less, yields 0f instead of dividing by zero; 5 of 20 gives
 * 25f.
 */
private fun calculatePercentage(tasksSolved: Int?, tasksTotal: Int?): Float {
    return if (tasksSolved != null && tasksTotal != null && tasksTotal > 0) tasksSolved.times(100f) / tasksTotal else 0f
}

@Composable
private fun ProgressBar(
    percentage: Float,
    color: ThemeColor = CrystalPalette.Statuses.green,
    modifier: Modifier = Modifier,
) {
    // The percentage is divided by 100 to give the 0–1 fraction the indicator draws, so 25f fills
    // a quarter of the bar.
    LinearProgressIndicator(
        progress = percentage / 100,
        modifier = modifier,
        color = color.current,
        backgroundColor = CrystalPalette.General.primaryBackground.current,
        strokeCap = StrokeCap.Round
    )
}

/**
 * This overload is driven by a ProgressValue. A Definite value is passed to the indicator
 * unchanged, while Indefinite omits progress so the indicator animates indeterminately.
 */
@Composable
private fun ProgressBar(
    value: ProgressValue,
    color: ThemeColor,
    modifier: Modifier = Modifier,
) {
    when (value) {
        is ProgressValue.Definite -> LinearProgressIndicator(
            progress = value.value,
            modifier = modifier,
            color = color.current,
            backgroundColor = CrystalPalette.General.primaryBackground.current,
            strokeCap = StrokeCap.Round
        )

        ProgressValue.Indefinite -> LinearProgressIndicator(
            modifier = modifier,
            color = color.current,
            backgroundColor = CrystalPalette.General.primaryBackground.current,
            strokeCap = StrokeCap.Round
        )
    }
}

@Composable
fun OpenCourseProgress(
    courseId: String,
    modifier: Modifier = Modifier,
) {
    val opener = LocalCourseOpener.current
    val scope = rememberCoroutineScope()
    val rhizomeContext = LocalRhizomeContext.current
    // Only the first entity whose state is not terminal is shown. If there is none, the composable
    // returns early and renders nothing.
    val entity = OpenCourseEntity.getByCourseId(courseId)
        .firstOrNull { !it.state.isTerminal }
        ?: return
    val i18n = LocalI18n.current
    val state = entity.state
    // Only the ToolInstallation state carries tool progress. In every other state the label comes
    // from progressLabel and the bar is indefinite.
    val toolProgress = (state as? OpenCourseState.ToolInstallation)?.toolProgress()
    // A localized title from tool progress takes precedence over the generic label for the state.
    val label = toolProgress?.title?.localize(i18n) ?: progressLabel(state, i18n)
    val progressValue = toolProgress?.value ?: ProgressValue.Indefinite

    SpacedColumn(.5.unit, modifier) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            SecondaryText(label, style = MaterialTheme.typography.body2)
            Spacer(Modifier.weight(1f))
            Link(
                text = i18n.tr("Cancel"),
                onClick = { scope.launch(rhizomeContext) { opener.cancel(entity.id) } },
            )
        }
        ProgressBar(
            value = progressValue,
            color = CrystalPalette.Blues.primaryAccent,
            modifier = Modifier.fillMaxWidth().height(.5.unit),
        )
    }
}

/**
 * Maps each open-course state to a phase label. Installation states read "Installing IDE…",
 * configuration states read "Configuring…" and Configured reads "Starting IDE…".
 */
private fun progressLabel(state: OpenCourseState, i18n: I18n): String = when (state) {
    OpenCourseState.Started,
    OpenCourseState.ToolInstallationStarted,
    is OpenCourseState.ToolInstallation -> i18n.tr("Installing IDE…")

    is OpenCourseState.ToolInstalledOrFound,
    OpenCourseState.Configuring -> i18n.tr("Configuring…")

    OpenCourseState.Configured -> i18n.tr("Starting IDE…")

    // Finished, Error and Cancelled produce an empty label.
    OpenCourseState.Finished,
    is OpenCourseState.Error,
    OpenCourseState.Cancelled -> ""
}
