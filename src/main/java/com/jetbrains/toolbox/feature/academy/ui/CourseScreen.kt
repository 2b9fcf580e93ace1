/*
 * Renders the detail page for one academy course, in two parts: a header with the title, the
 * controls and an optional language icon, and a body of progress, description, syllabus and a
 * footer of links. CourseScreen looks up the enrolled project by the course's external id. Whether
 * that project is missing, in progress or completed decides which progress block, badge, subtitle
 * and header button are shown. In the header, a single course-open state disables the open button
 * and puts a progress badge on the icon while a course is being opened.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.feature.academy.countLessons
import com.jetbrains.toolbox.feature.academy.entity.CourseData
import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.feature.academy.entity.CourseProjectData
import com.jetbrains.toolbox.feature.academy.entity.CourseProjectEntity
import com.jetbrains.toolbox.feature.academy.entity.OpenCourseEntity
import com.jetbrains.toolbox.feature.academy.entity.isCompleted
import com.jetbrains.toolbox.feature.academy.openCourse.CourseOpener
import com.jetbrains.toolbox.feature.academy.project.OpenCourseInToolPresentation
import com.jetbrains.toolbox.feature.academy.ui.components.CourseMenu
import com.jetbrains.toolbox.feature.academy.ui.components.CourseProgress
import com.jetbrains.toolbox.feature.academy.ui.components.EnrollButton
import com.jetbrains.toolbox.feature.academy.ui.components.EnrollButtonOption
import com.jetbrains.toolbox.feature.academy.ui.components.OpenCourseProgress
import com.jetbrains.toolbox.feature.academy.ui.components.Syllabus
import com.jetbrains.toolbox.feature.academy.ui.components.rememberCourseOpenState
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.icons.LanguageIcon
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.spec.PageIconSpec
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec

import java.net.URI
import java.net.URL
import java.net.URLEncoder

import kotlin.text.Charsets

import kotlinx.coroutines.launch

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.DefaultIconSize
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.RichTooltip
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Top-level course page. A null project means the user has not enrolled, so this screen and the
 * header both fall back to the enroll flow in that case.
 */
@Composable
internal fun CourseScreen(
    courseEntity: CourseEntity
) {
    val course = courseEntity.courseData
    // The lookup uses the course's external id, the same id passed to the header, the progress
    // block and the footer links.
    val projectEntity = CourseProjectEntity.courseProject(courseEntity.externalId)
    val projectData = projectEntity?.courseProjectData
    Page {
        ScrollablePage(
            header = {
                CourseHeader(
                    courseEntity = courseEntity,
                    courseProjectData = projectData,
                    externalId = courseEntity.externalId
                )
            },
            fillMaxHeight = true,
        ) {
            // Not enrolled: shows the progress of any open-course attempt for this id instead of
            // task counts.
            if (projectData == null) {
                OpenCourseProgress(
                    courseId = courseEntity.externalId,
                    modifier = Modifier.widthIn(max = CourseSectionContentMaxWidth)
                )
            } else {
                // An enrolled project shows a completion summary once completed, and otherwise
                // solved against total tasks, for example 3 of 10.
                if (projectData.isCompleted) {
                    CompletedCourseInfo(projectData)
                } else {
                    CourseProgress(
                        projectData.tasksSolved,
                        projectData.tasksTotal,
                        0.75.unit,
                        modifier = Modifier.widthIn(max = CourseSectionContentMaxWidth),
                    )
                }
            }
            CourseDescription(course)
            CourseContent(course)
            // Because ScrollablePage is told to fill the height, this weighted spacer takes the
            // leftover space and pins the footer to the bottom of short pages.
            Spacer(Modifier.weight(1F))
            CourseFooter(course, courseEntity.externalId)
        }
    }
}

/**
 * Header wrapper. It measures the available width so the language icon can be dropped on narrow
 * layouts.
 */
@Composable
private fun CourseHeader(
    courseEntity: CourseEntity,
    courseProjectData: CourseProjectData?,
    externalId: String
) {
    val course = courseEntity.courseData
    // The open state is shared by the Open or Resume button, which it disables while opening, and
    // the icon badge, which it switches to Progress.
    val courseOpenState = rememberCourseOpenState()
    BoxWithConstraints {
        val languageIcon = course.programmingLanguageKey
        // The icon appears only when both conditions hold. At 73.5 units or wider with a language
        // key it is shown; narrower, or with no key, the icon slot is null.
        val showLanguageIcon = maxWidth >= MinWidthForLanguageIcon && languageIcon != null
        CourseHeaderLayout(
            title = PageTitleSpec.Custom(
                content = {
                    CourseTitleInfo(
                        courseEntity = courseEntity,
                        courseProjectData = courseProjectData,
                        badge = {
                            CourseBadge(courseProjectData)
                        },
                        button = {
                            if (courseProjectData == null) {
                                EnrollButton(
                                    course = course,
                                    externalId = externalId
                                )
                            } else {
                                val i18n = LocalI18n.current
                                // A completed project is reopened with "Open" and an unfinished
                                // one with "Resume". Both labels come from the translator.
                                val label = if (courseProjectData.isCompleted) {
                                    i18n.tr("Open")
                                } else {
                                    i18n.tr("Resume")
                                }
                                OpenExistingCourseButton(
                                    text = label,
                                    enabled = !courseOpenState.isOpening,
                                    courseProjectData = courseProjectData,
                                    onOpening = remember(courseOpenState, courseProjectData) {
                                        { courseOpenState.openCourse(courseProjectData) }
                                    }
                                )
                            }
                        }
                    )
                },
            ),
            subtitle = if (courseProjectData == null) {
                { CourseAttributes(course) }
            } else {
                // Enrolled courses get no attribute subtitle; the beginner tag and lesson count
                // appear only before enrollment.
                null
            },
            icon = if (showLanguageIcon) {
                PageIconSpec.Custom(
                    content = {
                        WithBadge(
                            content = {
                                LanguageIcon(
                                    languageIcon,
                                    4.unit,
                                    6.unit,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(0.5.unit))
                                        .background(CrystalPalette.General.secondaryBackground.current),
                                )
                            },
                            badge = if (courseOpenState.isOpening) Badge.Progress else Badge.None
                        )
                    }
                )
            } else {
                null
            }
        )
    }
}

/**
 * Lays out the badge and the title in a column that takes all spare width, with the action button
 * and the course menu to its right. The menu is always present; the badge and button only when
 * given.
 */
@Composable
private fun CourseTitleInfo(
    courseEntity: CourseEntity,
    courseProjectData: CourseProjectData?,
    badge: (@Composable () -> Unit)? = null,
    button: (@Composable () -> Unit)? = null
) {
    SpacedRow(1.unit) {
        SpacedColumn(0.75.unit, Modifier.weight(1F)) {
            badge?.invoke()
            CourseTitleLine(courseEntity.courseData.title)
        }

        SpacedRow(
            1.unit,
            verticalAlignment = Alignment.CenterVertically
        ) {
            button?.invoke()
            CourseMenu(
                courseEntity = courseEntity,
                courseProjectData = courseProjectData
            )
        }
    }
}

@Composable
private fun CourseBadge(
    courseProjectData: CourseProjectData?,
) {
    // No project means no badge; the early return leaves the slot empty.
    val projectData = courseProjectData ?: return
    when {
        projectData.isCompleted -> CompletedBadge()
        else -> InProgressBadge()
    }
}

@Composable
private fun CourseTitleLine(courseTitle: String) {
    // Long titles are cut at three lines, and the tooltip carries the full title so nothing is
    // lost.
    TextWithOverflow(
        courseTitle,
        maxLine = 3,
        textStyle = MaterialTheme.typography.h2.copy(fontWeight = FontWeight.SemiBold),
        tooltip = { RichTooltip { Text(courseTitle) } }
    )
}

/**
 * Button displayed next to not enrolled Course
 */
@Composable
private fun EnrollButton(
    course: CourseData,
    externalId: String
) {
    // UI Options
    val getSelectedOption = remember { mutableStateOf(0) }
    // Services
    val courseOpener: CourseOpener = LocalCourseOpener.current
    // The scope lives as long as this composable's place in the tree. Open requests launched from
    // it run in the Rhizome context read on the next line.
    val scope = rememberCoroutineScope()
    val context = LocalRhizomeContext.current

    // Open Course CTA
    val launchMethodRequests: List<OpenCourseInToolPresentation> =
        rememberOpenCourseRequestPresentation(course.launchInfo, externalId)
    // Enrolling is allowed only while no open-course record for this id is in a non-terminal
    // state. One unfinished attempt disables the button; none, or only finished ones, enable it.
    val isEnrollButtonEnabled =
        OpenCourseEntity.getByCourseId(externalId)
            .none { !it.state.isTerminal }
    when {
        // With no launch methods, nothing is drawn in the button slot.
        launchMethodRequests.isEmpty() -> { /* skip */
        }

        launchMethodRequests.size > 1 -> {
            // Each request becomes one menu option whose click launches the enroll-options open
            // path for that request.
            val options: List<EnrollButtonOption> = launchMethodRequests.map { request ->
                EnrollButtonOption(
                    text = request.name,
                    image = request.icon,
                    onClick = remember(scope, context, courseOpener, request) {
                        { scope.launch(context, block = openCourseFromEnrollOptions(courseOpener, request)) }
                    }
                )
            }
            // This resolves to the options overload from the components package, not a recursive
            // call. The chosen index lives in the state remembered above, starting at 0.
            EnrollButton(
                options = options,
                enabled = isEnrollButtonEnabled,
                selectedIndex = getSelectedOption.value,
                onSelectionChange = { getSelectedOption.value = it }
            )
        }

        else -> { // only one launchMethod available, render primary button
            // The earlier branches leave exactly one request here, so single() cannot fail.
            val launchMethodRequest = launchMethodRequests.single()
            Button(
                onClick = remember(scope, context, courseOpener, launchMethodRequest) {
                    { scope.launch(context, block = openCourseFromEnrollButton(courseOpener, launchMethodRequest)) }
                },
                enabled = isEnrollButtonEnabled,
            ) {
                Image(
                    image = launchMethodRequest.icon,
                    modifier = Modifier.size(DefaultIconSize)
                )
                HSpacer(0.75.unit)
                Text(LocalI18n.current.tr("Enroll"))
            }
        }
    }
}

/**
 * Button for an enrolled course. The launch-method icon is shown only when a presentation can be
 * built for the project.
 */
@Composable
private fun OpenExistingCourseButton(
    text: String,
    enabled: Boolean,
    courseProjectData: CourseProjectData,
    onOpening: () -> Unit
) {
    // A null presentation leaves only the text label, with no icon or spacer.
    val launchMethodPresentation = rememberCourseLaunchMethodPresentation(
        courseProjectData = courseProjectData
    )

    Button(
        onClick = onOpening,
        enabled = enabled,
    ) {
        if (launchMethodPresentation != null) {
            Image(
                image = launchMethodPresentation.icon,
                modifier = Modifier.size(DefaultIconSize)
            )
            HSpacer(0.75.unit)
        }
        Text(text)
    }
}

@Composable
private fun CourseAttributes(
    course: CourseData,
) {
    val i18n = LocalI18n.current
    SpacedRow(2.unit) {
        // The beginner tag appears only for beginner-friendly courses; the lesson count is always
        // shown.
        if (course.isBeginnerFriendly) {
            CourseAttribute(
                icon = AcademyImageKeys.Rocket,
                label = i18n.tr("Beginner")
            )
        }
        // The count is derived from the syllabus. It is passed both as the plural selector and as
        // the string that fills the {{count}} placeholder, so a count of 1 uses the "lesson"
        // pattern and 12 reads "12 lessons".
        val lessonCount = countLessons(course.syllabus)
        CourseAttribute(
            icon = GenericImageKeys.Copy,
            label = i18n.trn(
                singular = "{{count}} lesson",
                plural = "{{count}} lessons",
                count = lessonCount,
                "count" to lessonCount.toString()
            )
        )
    }
}

@Composable
private fun CourseAttribute(
    icon: ImageKey,
    label: String,
) {
    SpacedRow(0.5.unit) {
        Icon(key = icon, tint = CrystalPalette.General.secondaryIcon.current)
        Text(
            text = label,
            color = CrystalPalette.General.secondaryText.current,
        )
    }
}

@Composable
private fun CourseDescription(
    course: CourseData
) {
    CourseSection(
        title = LocalI18n.current.tr("About")
    ) { modifier ->
        Text(course.text, modifier = modifier)
    }
}

@Composable
private fun CourseContent(
    courseData: CourseData
) {
    CourseSection(
        title = LocalI18n.current.tr("Content")
    ) { modifier ->
        Syllabus(syllabus = courseData.syllabus, modifier = modifier)
    }
}

/**
 * Shared section frame: a bold title above content. The content receives the width-capping
 * modifier and must apply it itself for the cap to take effect.
 */
@Composable
private fun CourseSection(
    title: String,
    content: @Composable (modifier: Modifier) -> Unit
) {
    SpacedColumn(1.5.unit) {
        Text(
            text = title,
            style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold)
        )
        // Caps every section body at 62.5 units so that text lines stay readable on wide windows.
        content(Modifier.widthIn(max = CourseSectionContentMaxWidth))
    }
}

/**
 * Footer: a divider, then a wrapping row with issue and feedback links on one side and license and
 * webpage links on the other.
 */
@Composable
private fun CourseFooter(
    course: CourseData,
    externalId: String,
) {
    SpacedColumn(2.unit) {
        Divider(color = CrystalPalette.General.secondaryBorder.current)
        FlowRow(
            verticalArrangement = Arrangement.spacedBy(1.unit),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            SpacedRow(CourseFooterHorizontalGap) {
                ReportBugLink(course)
                LeaveFeedbackLink(course, externalId)
            }
            // While both groups fit on one line, this spacer pushes the second group to the far
            // edge and keeps at least a 1.5-unit gap. Once the row wraps, the groups stack with 1
            // unit between lines.
            Spacer(Modifier.weight(1F).widthIn(min = CourseFooterHorizontalGap))
            SpacedRow(CourseFooterHorizontalGap) {
                LicenseLink(course)
                OpenCourseWebpageLink(externalId)
            }
        }
    }
}

@Composable
private fun ReportBugLink(
    course: CourseData
) {
    val i18n = LocalI18n.current
    // Without a report link nothing is drawn.
    if (course.reportLink == null) return
    // The built link takes no image key: its icon stands before it, half a unit apart.
    SpacedRow(0.5.unit) {
    Icon(key = GenericImageKeys.IssueTracker)
    Link(
        text = i18n.tr("Report an issue"),
        url = when {
            // A report link that does not parse as an absolute URL, such as a bare address with no
            // scheme, is turned into a mailto link. A link that parses is used unchanged.
            course.reportLink?.toUrlOrNull() == null -> "mailto:${course.reportLink}"
            else -> course.reportLink
        },
        external = true
    )
    }
}

@Composable
private fun LeaveFeedbackLink(
    course: CourseData,
    externalId: String,
) {
    val i18n = LocalI18n.current
    // Form-encodes the title as UTF-8 so it fits in a query parameter; spaces become plus signs,
    // so "Kotlin Basics" becomes "Kotlin+Basics". The external id is inserted as it is.
    val courseTitle = URLEncoder.encode(course.title, Charsets.UTF_8)
    SpacedRow(0.5.unit) {
    Icon(key = GenericImageKeys.Feedback)
    Link(
        text = i18n.tr("Leave feedback"),
        url = "https://feedback.example/academy/?course_id=$externalId&course_name=$courseTitle",
        external = true
    )
    }
}

@Composable
private fun OpenCourseWebpageLink(
    externalId: String
) {
    val i18n = LocalI18n.current
    // The page address is built from the external id alone, so it does not depend on the course
    // data.
    Link(
        text = i18n.tr("Open course webpage"),
        url = externalId.coursePageUrl(),
        external = true
    )
}

@Composable
private fun LicenseLink(
    course: CourseData
) {
    val i18n = LocalI18n.current
    // Opens the course's license URL as an external link, exactly as given in the course data.
    Link(
        text = i18n.tr("License"),
        url = course.licenseUrl,
        external = true
    )
}

/** The course header: the icon, then the title above the subtitle, as the page kit's header lays them out. */
@Composable
private fun CourseHeaderLayout(
    title: PageTitleSpec.Custom,
    subtitle: (@Composable () -> Unit)?,
    icon: PageIconSpec.Custom?,
) {
    // The row uses the title spec's vertical alignment, so the icon lines up with the title the
    // way the spec asks.
    SpacedRow(1.5.unit, verticalAlignment = title.alignment) {
        icon?.content?.invoke()
        // The weighted column takes all width left after the icon, with 1 unit between the title
        // and the subtitle.
        SpacedColumn(1.unit, Modifier.weight(1f)) {
            title.content()
            subtitle?.invoke()
        }
    }
}

/**
 * Returns null instead of throwing. Malformed syntax, a relative reference with no scheme and an
 * unknown protocol are all caught by runCatching.
 */
private fun String.toUrlOrNull(): URL? = runCatching { URI(this).toURL() }.getOrNull()

/**
 * Header width below which the language icon is omitted.
 */
private val MinWidthForLanguageIcon = 73.5.unit
/**
 * Maximum width of section bodies and of the progress blocks above them.
 */
private val CourseSectionContentMaxWidth = 62.5.unit
/**
 * Gap between links inside a footer group, and the minimum gap between the two groups.
 */
private val CourseFooterHorizontalGap = 1.5.unit
