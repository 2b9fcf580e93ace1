/*
 * Shows a course catalog that can be narrowed to one subject or language tag. The screen object
 * supplies the navigation id and title. courseCatalogScreen reads the tag from the filter entity,
 * sorts and filters every course, and lays the result out in a grid under a header of tag chips.
 * Clicking a chip stores that tag through changeDatabase, and the empty-state button resets the
 * filter the same way.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.feature.academy.ui.components.CourseCard
import com.jetbrains.toolbox.feature.academy.ui.components.TagsFlowRow
import com.jetbrains.toolbox.feature.academy.ui.data.CatalogFilterEntity
import com.jetbrains.toolbox.feature.academy.ui.data.LanguageTag
import com.jetbrains.toolbox.feature.academy.ui.data.SubjectTag
import com.jetbrains.toolbox.feature.academy.ui.data.Tag
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.PageGrid
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * A data object has a single instance, and its equals and toString come from its name.
 */
data object CourseCatalogScreen : Screen() {

  override val id: String = "CourseCatalogScreen"

  override val title: ViewTitle = ViewTitle(
    title = notr("Courses")
  )
}

/** The catalog: every course narrowed to the filter's tag, heaviest first; the tags above change the filter. */
@Composable
internal fun courseCatalogScreen() {
  val i18n = LocalI18n.current
  // singleOrNull gives null when no filter entity exists or when there is more than one, and a
  // null tag turns filtering off.
  val tag = CatalogFilterEntity.singleOrNull()?.tag
  // Sorting happens before filtering, and the sort is stable, so courses with equal weight keep
  // their order from all(); weights 3, 5, 1 come out as 5, 3, 1.
  val courses = CourseEntity.all().sortedByDescending { it.courseData.weight }.filter { tag == null || it.hasTag(tag) }
  Page {
    ScrollablePage(header = {
      SpacedColumn(spacing = 1.5.unit) {
        Text(i18n.tr("Courses"), style = MaterialTheme.typography.h2)
        // The chips list every subject tag first, then every language tag, and the chip matching
        // the current tag is drawn in primary text colour.
        TagsFlowRow(
          tags = SubjectTag.entries + LanguageTag.entries,
          horizontalGap = 0.75.unit,
          verticalGap = 1.unit,
          maxLines = 2,
          modifier = Modifier.fillMaxWidth(),
          onChipClick = changeDatabase<Tag> { CatalogFilterEntity.setTag(this, it) },
        ) { chipTag ->
          Text(text = chipTag.value, color = if (chipTag == tag) CrystalPalette.General.primaryText.current else CrystalPalette.General.secondaryText.current)
        }
      }
    }) {
      // The list is empty either when there are no courses at all or when none carries the chosen
      // tag.
      if (courses.isEmpty()) {
        NoCoursesPanel()
      } else {
        PageGrid {
          courses.forEach { CourseCard(course = it, modifier = Modifier.gridItem()) }
        }
      }
    }
  }
}

/**
 * The when has no else branch, so each Tag subtype must be handled here: language tags match on
 * the course's language key, and subject tags match on membership in the course's tag list.
 */
private fun CourseEntity.hasTag(tag: Tag): Boolean = when (tag) {
  is LanguageTag -> courseData.programmingLanguageKey == tag.key
  is SubjectTag -> tag.value in courseData.tags
}

@Composable
private fun NoCoursesPanel() {
  val i18n = LocalI18n.current
  Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(1.5.unit), horizontalAlignment = Alignment.CenterHorizontally) {
    Icon(key = AcademyImageKeys.Filter, size = 8.unit)
    Text(
      text = i18n.tr("We don't have any courses that match these filters"),
      modifier = Modifier.width(30.unit),
      color = CrystalPalette.General.secondaryText.current,
      textAlign = TextAlign.Center,
    )
    // Reset runs inside changeDatabase, just as the chip clicks do.
    Button(text = i18n.tr("Reset filters"), onClick = changeDatabase { CatalogFilterEntity.reset(this) })
  }
}
