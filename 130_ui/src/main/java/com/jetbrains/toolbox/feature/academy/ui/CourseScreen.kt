/*
 * Lays out a scrollable course detail view from a CourseEntity, stacking a header, an About text,
 * the syllabus and a footer of links in that order. Only the course data flows into the first
 * three sections, while the footer also receives externalId, which it uses to build the feedback
 * and course webpage URLs. Private extension helpers at the end turn raw course fields into a link
 * target and an icon key. Every visible label goes through LocalI18n translation.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.feature.academy.countLessons
import com.jetbrains.toolbox.feature.academy.entity.CourseData
import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.feature.academy.ui.components.Syllabus
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.icons.LanguageIcon
import java.net.URI
import java.net.URLEncoder
import kotlin.text.Charsets
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.SplitButton
import org.jetbrains.crystal.IslandShape as islandShape
import org.jetbrains.crystal.layout.H
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Compared against the header's measured maxWidth; below it, the language icon and its spacer are
 * left out.
 */
private val MIN_WIDTH_FOR_LANGUAGE_ICON = 73.5.unit

@Composable
internal fun CourseScreen(courseEntity: CourseEntity) {
    Island(padding = PaddingValues()) {
        ScrollableColumn(padding = PaddingValues(3.unit)) {
            VerticalZebra(3.unit) {
                CourseHeader(courseEntity.courseData)
                CourseDescription(courseEntity.courseData)
                CourseContent(courseEntity.courseData)
                CourseFooter(courseEntity.courseData, courseEntity.externalId)
            }
        }
    }
}

@Composable
private fun CourseHeader(course: CourseData) {
    BoxWithConstraints {
        // maxWidth comes from BoxWithConstraints, so the decision follows the space actually
        // offered. For example, 70 units is below 73.5 and hides the icon, while 80 shows it.
        val showIcon = maxWidth >= MIN_WIDTH_FOR_LANGUAGE_ICON
        Row {
            // The chain yields null when the course has no language or the width is too small, so
            // the icon and its spacer are skipped together and never leave a stray gap.
            course.programmingLanguageKey()?.takeIf { showIcon }?.let { key ->
                LanguageIcon(
                    key, 4.unit, Color.Unspecified, 6.unit, Modifier,
                    Modifier.clip(islandShape).background(CrystalPalette.General.secondaryBackground.current)
                )
                H.Spacer(1.5.unit)
            }
            VerticalZebra(1.unit) {
                CourseTitle(course)
                CourseAttributes(course)
            }
        }
    }
}

@Composable
private fun CourseTitle(course: CourseData) {
    Row {
        // weight(1f) gives the title all leftover width, keeping the button and menu pinned at the
        // right end of the row.
        Text(course.title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.h2)
        H.Spacer(3.unit)
        EnrollButton()
        H.Spacer(0.75.unit)
        CourseMenu()
    }
}

@Composable
private fun CourseMenu() {
    val i18n = LocalI18n.current
    // The menu has three entries split by separators, and only the removal entry is flagged
    // destructive.
    Menu(
        listOf(
            MenuItem(i18n.tr("Copy Course Link")) {},
            MenuSeparator(),
            MenuItem(i18n.tr("Show in Finder")) {},
            MenuSeparator(),
            MenuItem(i18n.tr("Remove from My Academy"), isDestructive = true) {}
        )
    ) {}
}

@Composable
private fun EnrollButton() {
    SplitButton(onClick = {  }) {
        Text(LocalI18n.current.tr("Enroll"))
    }
}

@Composable
private fun CourseAttributes(course: CourseData) {
    val i18n = LocalI18n.current
    HorizontalZebra(2.unit) {
        // The Beginner badge appears only for beginner-friendly courses, while the lesson count
        // below is always shown.
        if (course.isBeginnerFriendly) {
            HorizontalZebra(0.5.unit) {
                Icon(AcademyImageKeys.Stats)
                Text(i18n.tr("Beginner"))
            }
        }
        HorizontalZebra(0.5.unit) {
            Icon(GenericImageKeys.Copy)
            // The counted value is both the quantity passed to trn and, via toString, the text for
            // the {{count}} placeholder. With 1 it fills the singular pattern as "1 lesson", and
            // with 5 it fills the plural pattern as "5 lessons".
            with(countLessons(course.syllabus)) {
                Text(i18n.trn("{{count}} lesson", "{{count}} lessons", this, "count" to toString()))
            }
        }
    }
}

@Composable
private fun CourseDescription(course: CourseData) {
    VerticalZebra(1.5.unit) {
        Text(LocalI18n.current.tr("About"), style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold))
        // The same 62.5-unit cap is applied to the syllabus below, so both sections wrap at one
        // width.
        Text(course.text, modifier = Modifier.widthIn(max = 62.5.unit))
    }
}

@Composable
private fun CourseContent(courseData: CourseData) {
    VerticalZebra(1.5.unit) {
        Text(LocalI18n.current.tr("Content"), style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold))
        Syllabus(courseData.syllabus, modifier = Modifier.widthIn(max = 62.5.unit))
    }
}

/**
 * Shared by the gaps inside each link group and by the minimum width of the spacer between the
 * groups.
 */
private val CourseFooterHorizontalGap = 1.5.unit

@Composable
private fun CourseFooter(course: CourseData, externalId: String) {
    VerticalZebra(2.unit) {
        Divider(color = CrystalPalette.General.secondaryBorder.current)

        FlowRow(verticalArrangement = Arrangement.spacedBy(1.unit), itemVerticalAlignment = Alignment.CenterVertically) {
            HorizontalZebra(CourseFooterHorizontalGap)  {
                ReportBugLink(course)
                LeaveFeedbackLink(course, externalId)
            }

            // Takes the row's leftover width so the license and webpage links sit at the far end,
            // and its minimum width keeps at least one gap between the two groups.
            Spacer(Modifier.weight(1f).widthIn(CourseFooterHorizontalGap))

            HorizontalZebra(CourseFooterHorizontalGap)  {
                LicenseLink(course)
                OpenCourseWebpageLink(externalId)
            }
        }
    }
}

@Composable
private fun ReportBugLink(course: CourseData) {
    val i18n = LocalI18n.current
    // A course without a report link renders nothing here.
    val reportLink = course.reportLink ?: return
    // A value with no scheme may parse as a relative URI, but toURL rejects it, so it gets the
    // mailto: prefix. An absolute https value passes through unchanged.
    Link(
        text = i18n.tr("Report an issue"),
        // A report link that is not a valid URL is treated as an e-mail address
        url = reportLink.takeIf { it.toUrlOrNull() != null } ?: "mailto:$reportLink",
        icon = GenericImageKeys.IssueTracker,
        iconSpacing = 0.5.unit,
        isExternal = true,
    )
}

@Composable
private fun LeaveFeedbackLink(course: CourseData, externalId: String) {
    val i18n = LocalI18n.current
    // The title is placed in a query parameter, so UTF-8 form encoding is applied. A space becomes
    // + and & becomes %26, so the title cannot split the query.
    val encodedTitle = URLEncoder.encode(course.title, Charsets.UTF_8)
    Link(
        text = i18n.tr("Leave feedback"),
        url = "https://www.vendor.example/feedback/academy/?course_id=$externalId&course_name=$encodedTitle",
        icon = GenericImageKeys.Feedback,
        iconSpacing = 0.5.unit,
        isExternal = true,
    )
}

@Composable
private fun OpenCourseWebpageLink(externalId: String) {
    val i18n = LocalI18n.current
    Link(
        text = i18n.tr("Open course webpage"),
        url = "https://academy.vendor.example/course/$externalId",
        isExternal = true,
    )
}

@Composable
private fun LicenseLink(course: CourseData) {
    val i18n = LocalI18n.current
    // licenseUrl is handed to the link as stored, without the URL check used for report links.
    Link(text = i18n.tr("License"), url = course.licenseUrl, isExternal = true)
}

/**
 * Any Throwable yields null, which covers malformed syntax, URIs with no scheme and protocols that
 * URL cannot handle.
 */
private fun String.toUrlOrNull() = try { URI(this).toURL() } catch (e: Throwable) { null }

/**
 * Lowercases first, so "C++" and "ObjectiveC" both map to "cpp". Other names pass through
 * lowercased, and a missing language stays null, which hides the header icon.
 */
private fun CourseData.programmingLanguageKey() =
    when (val language = programmingLanguage?.lowercase()) {
        "objectivec", "c++" -> "cpp"
        else -> language
    }
