/*
 * Compose helpers for the academy course screens. Two remember functions turn flows from
 * LocalCourseLaunchMethodPresenter into Compose state, and the composables draw a finished
 * course's launch details and completion text, plus gray "In progress" and green "Completed"
 * badges. CompletedCourseInfo stacks the launch line above the completion text and adds the launch
 * line only once the presentation state is non-null.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.feature.academy.entity.CourseProjectData
import com.jetbrains.toolbox.feature.academy.entity.LaunchInfo
import com.jetbrains.toolbox.feature.academy.project.CourseLaunchMethodPresentation
import com.jetbrains.toolbox.feature.academy.project.OpenCourseInToolPresentation
import com.jetbrains.toolbox.ui.components.Badge
import com.jetbrains.toolbox.ui.components.BadgeColors
import com.jetbrains.toolbox.ui.components.BadgeText
import com.jetbrains.toolbox.ui.components.SubtitleScaffold
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.DefaultIconSize as defaultIconSize
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.alignedByBaseline

@Composable
fun rememberCourseLaunchMethodPresentation(courseProjectData: CourseProjectData): CourseLaunchMethodPresentation? {
    val presenter = LocalCourseLaunchMethodPresenter.current
    // Keying on presenter and courseProjectData rebuilds the flow only when either changes, so
    // collection is not restarted on every recomposition. Callers get null until the flow first
    // emits.
    val presentation by remember(presenter, courseProjectData) {
        presenter.presentation(courseProjectData)
    }.collectAsState(null)
    return presentation
}

@Composable
fun rememberOpenCourseRequestPresentation(
    launchInfo: LaunchInfo,
    externalId: String,
): List<OpenCourseInToolPresentation> {
    val presenter = LocalCourseLaunchMethodPresenter.current
    // Same keyed caching as above. The list starts empty, so callers render nothing until the
    // first emission.
    val list by remember(presenter, externalId, launchInfo) {
        presenter.openCourseRequestPresentation(launchInfo, externalId)
    }.collectAsState(emptyList())
    return list
}

@Composable
fun CompletedCourseInfo(courseProjectData: CourseProjectData) {
    SpacedColumn(spacing = .75.unit) {
        // A null presentation, whether not yet emitted or emitted as null, leaves only the
        // completion text.
        rememberCourseLaunchMethodPresentation(courseProjectData)?.let { presentation ->
            CourseLaunchInfo(presentation)
        }
        CompletedCourseText()
    }
}

@Composable
fun CourseLaunchInfo(presentation: CourseLaunchMethodPresentation) {
    // The icon slot is a lambda only when the presentation has an icon. Otherwise null is passed
    // and the scaffold gets no leading content.
    SubtitleScaffold(presentation.icon?.let { icon ->
        {
            alignedByBaseline {
                Image(presentation.icon, modifier = Modifier.size(defaultIconSize))
            }
        }
    }) {
        val i18n = LocalI18n.current
        // The {{productName}} placeholder is filled with presentation.name.
        SecondaryText(i18n.tr("Created in {{productName}}", "productName" to presentation.name))
    }
}

@Composable
fun CompletedCourseText() {
    // The first slot holds the bold "Completed" heading, and the trailing block holds the
    // explanation.
    SubtitleScaffold({
        PartialBoldSecondaryText(LocalI18n.current.tr("Completed"))
    }) {
        SecondaryText(LocalI18n.current.tr("You’ve passed all the tasks in this course."))
    }
}

@Composable
fun InProgressBadge(modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    // Gray colors mark the unfinished state, in contrast to CompletedBadge below.
    Badge(
        contentColor = BadgeColors.Content.gray.current,
        backgroundColor = BadgeColors.Background.gray.current,
        modifier = modifier,
        text = {
            BadgeText(text = i18n.tr("In progress"))
        }
    )
}

@Composable
fun CompletedBadge(modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    Badge(
        contentColor = BadgeColors.Content.green.current,
        backgroundColor = BadgeColors.Background.green.current,
        modifier = modifier,
        text = {
            BadgeText(text = i18n.tr("Completed"))
        }
    )
}
