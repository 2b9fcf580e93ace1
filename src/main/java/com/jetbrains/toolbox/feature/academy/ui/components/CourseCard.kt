/*
 * Renders one course as a fixed-height card whose layout depends on whether a local project exists
 * for the course's external id. Without a project, a plain Card shows the title, a description
 * clipped to four lines and an optional beginner label, and a click opens the course's entity
 * screen. With a project, a SplitCard adds a run action that opens the project through the shared
 * open state, and the body shows launch info followed by an "Opening…" label, completion text or
 * task progress. One open state drives both the icon's progress badge and that loading label.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.feature.academy.entity.CourseData
import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.feature.academy.entity.CourseProjectData
import com.jetbrains.toolbox.feature.academy.entity.CourseProjectEntity
import com.jetbrains.toolbox.feature.academy.entity.isCompleted
import com.jetbrains.toolbox.feature.academy.ui.CompletedCourseText
import com.jetbrains.toolbox.feature.academy.ui.CourseLaunchInfo
import com.jetbrains.toolbox.feature.academy.ui.rememberCourseLaunchMethodPresentation
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Card
import com.jetbrains.toolbox.ui.components.CardContentLayout
import com.jetbrains.toolbox.ui.components.LocalCardState
import com.jetbrains.toolbox.ui.components.SplitCard
import com.jetbrains.toolbox.ui.components.SubtitleScaffold
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.components.TitleScaffold
import com.jetbrains.toolbox.ui.icons.LanguageIcon
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen

import org.jetbrains.crystal.RichTooltip
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalTooltipStyle

@Composable
fun CourseCard(
  course: CourseEntity,
  modifier: Modifier = Modifier,
  withIcon: Boolean = false,
) {
  // Height is fixed by the style, so the content below relies on weighted spacers to push footer
  // rows to the bottom of the card.
  val cardStyle = LocalCourseCardStyle.current
  val navigator = LocalNavigator.current
  val entityScreen = Screen.EntityScreen.create(course)
  val cardModifier = modifier
    .height(cardStyle.height)
    .widthIn(min = cardStyle.minWidth)
  // A single open state is created here so that the icon badge and the content's loading panel
  // read the same isOpening flag and switch together.
  val courseOpenState = rememberCourseOpenState()
  // The icon lambda ignores the Dp it is given; a null icon leaves CardContentLayout without an
  // icon slot.
  val icon = if (withIcon) {
    @Composable { _: Dp ->
      WithBadge(badge = if (courseOpenState.isOpening) Badge.Progress else Badge.None) {
        CourseLanguageIcon(course.courseData)
      }
    }
  } else {
    null
  }
  // A null lookup result or a null courseProjectData both select the plain card branch below.
  val courseProjectData = CourseProjectEntity.courseProject(course.externalId)?.courseProjectData
  // Every tooltip inside the card, such as the title tooltip, waits 800 ms before appearing, while
  // other tooltip style values are kept.
  CompositionLocalProvider(LocalTooltipStyle provides LocalTooltipStyle.current.copy(delayMillis = 800)) {
    if (courseProjectData == null) {
      Card(
        cardModifier,
        onClickActionText = trl("Show details"),
        onClick = remember(navigator, entityScreen) { { navigator.navigate(entityScreen) } }
      ) {
        CardContentLayout(icon = icon, modifier = Modifier.fillMaxSize()) {
          CourseCardOpenContent(course.courseData)
        }
      }
    } else {
      // Rebuilt only when the open state or the project data changes, so a different project is
      // never opened through a stale lambda.
      val onOpenClick = remember(courseOpenState, courseProjectData) {
        { courseOpenState.openCourse(courseProjectData) }
      }
      SplitCard(
        cardModifier,
        onRunClick = onOpenClick,
        onClick = remember(navigator, entityScreen) { { navigator.navigate(entityScreen) } },
        runActionText = if (courseProjectData.isCompleted) trl("Open course") else trl("Resume course"),
        button1ActionText = trl("Show details")
      ) {
        CardContentLayout(icon = icon, modifier = Modifier.fillMaxSize()) {
          CourseCardExistingCourseContent(
            course,
            courseProjectData,
            courseOpenState.isOpening,
            withIcon
          )
        }
      }
    }
  }
}

@Composable
private fun CourseCardOpenContent(course: CourseData) {
  TitleScaffold(
    title = {
      CourseTitle(course.title)
    },
    titleSuffix = { _, _, _ -> }
  ) {
    SubtitleScaffold(
      subtitle = {
        SecondaryText(
          course.text,
          maxLines = 4,
          overflow = TextOverflow.Ellipsis,
          modifier = Modifier
            .padding(end = 1.unit),
        )
      },
    )
    // always occupy extra space
    Spacer(Modifier.weight(1f))
    // The weighted spacer above pushes this row to the card's bottom edge; when the flag is false,
    // the space stays empty.
    if (course.isBeginnerFriendly) {
      SubtitleScaffold(
        icon = { BeginnerFriendlyIcon() },
        subtitle = { SecondaryText(LocalI18n.current.tr("Beginner friendly")) },
      )
    }
  }
}

@Composable
private fun CourseCardExistingCourseContent(
  courseEntity: CourseEntity,
  courseProjectData: CourseProjectData,
  isOpening: Boolean,
  hasMenu: Boolean = false,
) {
  // Kept outside the active check so the menu stays composed while expanded even after the card
  // stops being active.
  val menuExpandedState = remember { mutableStateOf(false) }
  val isActive = LocalCardState.current.active
  TitleScaffold(
    title = {
      CourseTitle(courseEntity.courseData.title)
    },
    titleSuffix = { size, containerSize, tint ->
      if (hasMenu) {
        // The menu appears while the card is active or its menu is open; otherwise the title
        // suffix stays empty.
        if (isActive || menuExpandedState.value) {
          CourseMenu(
            courseEntity,
            courseProjectData,
            menuExpandedState,
            size,
            containerSize,
            tint,
          )
        }
      }
    },
  ) {
    // Launch info is shown only when a presentation can be built for this project.
    rememberCourseLaunchMethodPresentation(courseProjectData)?.let { launchMethodPresentation ->
      CourseLaunchInfo(launchMethodPresentation)
    }
    Spacer(Modifier.weight(1f))
    // Opening takes precedence: while it is in progress, neither the completion text nor the
    // progress is shown.
    if (isOpening) {
      LoadingPanel()
    } else {
      if (courseProjectData.isCompleted) {
        CompletedCourseText()
      } else {
        CompositionLocalProvider(
          LocalTextStyle provides MaterialTheme.typography.body2,
        ) {
          // For example, 3 of 10 tasks solved is passed as done = 3 and total = 10, drawn in body2
          // text with a width of at most 62.5 units.
          CourseProgress(
            done = courseProjectData.tasksSolved,
            total = courseProjectData.tasksTotal,
            circleProgressDiameter = 0.5.unit,
            modifier = Modifier.widthIn(max = 62.5.unit)
          )
        }
      }
    }
  }
}

@Composable
private fun LoadingPanel() {
  SecondaryText(
    text = LocalI18n.current.tr("Opening…"),
    textStyle = MaterialTheme.typography.body2,
  )
}

@Composable
private fun CourseTitle(title: String, modifier: Modifier = Modifier) {
  // The title is cut to two lines, and the tooltip carries the full text for titles that overflow.
  TextWithOverflow(
    title,
    modifier = modifier,
    maxLine = 2,
    textStyle = MaterialTheme.typography.h3,
    tooltip = {
      RichTooltip {
        Text(title)
      }
    }
  )
}

@Composable
private fun CourseLanguageIcon(course: CourseData) {
  // Without a language key nothing is drawn, so a card with withIcon still gets the badge wrapper
  // but no visible icon.
  val programmingLanguage = course.programmingLanguageKey ?: return
  Box(
    modifier = Modifier.size(5.unit),
    contentAlignment = Alignment.Center
  ) {
    // A 3 by 4 unit icon sits centred in a 5 unit square, on a rounded secondary background.
    LanguageIcon(
      languageKey = programmingLanguage,
      width = 3.unit,
      height = 4.unit,
      modifier = Modifier.background(
        CrystalPalette.General.secondaryBackground.current,
        RoundedCornerShape(0.5.unit)
      )
    )
  }
}
