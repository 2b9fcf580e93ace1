/*
 * Renders a syllabus tree as a collapsible list inside a clipped island. Syllabus walks the
 * top-level items, draws one section per container and separates sections with dividers. Each
 * section keeps its own expanded flag, which is toggled by clicking its header row. Toggling
 * rotates a chevron and reveals the section's numbered children. A child that is itself a
 * container lists its own children as bullets, and nothing below that level is drawn.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.feature.academy.entity.SyllabusItem
import com.jetbrains.toolbox.feature.academy.entity.SyllabusItem.SyllabusItemContainer
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.DefaultIconSize as defaultIconSize
import org.jetbrains.crystal.IslandShape as islandShape
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun Syllabus(
  syllabus: List<SyllabusItem>,
  modifier: Modifier = Modifier,
) {
  Column(
    modifier.clip(islandShape),
  ) {
    syllabus.forEachIndexed { index, syllabusItem ->
      // Only container items are shown at the top level
      if (syllabusItem !is SyllabusItemContainer) return@forEachIndexed
      SyllabusTopLevelItem(
        syllabusItem,
      )

      // A divider is drawn only when another container item follows, so none is left after the
      // last visible section.
      if (syllabus.subList(index + 1, syllabus.size).any { it is SyllabusItemContainer }) {
        // Example: for [container A, leaf B, container C], a divider follows A because C comes
        // later, C gets none, and leaf B never reaches this check.
        Divider(
          color = CrystalPalette.General.secondaryBorder.current,
        )
      }
    }
  }
}

@Composable
private fun SyllabusTopLevelItem(
  syllabusItem: SyllabusItemContainer,
) {
  // Each section starts collapsed, and the flag lives only while this section stays in
  // composition.
  var expanded by remember { mutableStateOf(false) }

  // The chevron points down (0 degrees) when expanded and is turned to -90 degrees when collapsed.
  // The angle animates between the two with fastTween instead of jumping.
  val chevronRotation = animateFloatAsState(if (expanded) 0f else -90f, animationSpec = fastTween())

  Column(Modifier.background(CrystalPalette.General.secondaryBackground.current)) {
    HorizontalZebra(
      .5.unit,
      Modifier
        .fillMaxWidth()
        .clickable(
          interactionSource = null,
          indication = rememberDefaultIndication(0.unit),
          onClick = { expanded = !expanded },
        )
        .padding(horizontal = 1.unit, vertical = 1.25.unit),
      Alignment.CenterVertically,
    ) {
      Icon(
        GenericImageKeys.ChevronDown,
        size = defaultIconSize,
        modifier = Modifier.rotate(chevronRotation.value),
        color = CrystalPalette.General.secondaryIcon.current,
      )
      Text(syllabusItem.name)
    }

    // Visibility follows the expanded flag, expanding vertically on open and shrinking on close.
    FadeInOut(
      expanded,
      enter = fastVerticalExpandTransition,
      exit = fastVerticalShrinkTransition,
    ) {
      VerticalZebra(
        1.5.unit,
        Modifier.padding(3.5.unit, 1.25.unit, 2.unit, 1.5.unit),
      ) {
        // Every child, whether a leaf or a container, gets one numbered entry in list order.
        syllabusItem.children.forEachIndexed { index, syllabusItem ->
          SyllabusSecondLevelItem(index, syllabusItem)
        }
      }
    }
  }
}

@Composable
private fun SyllabusSecondLevelItem(
  index: Int,
  syllabusItem: SyllabusItem,
) {
  // The index is zero-based, so the third child reads "3. " followed by its name.
  Text(
    "${index + 1}. ${syllabusItem.name}",
    color = CrystalPalette.General.secondaryText.current,
  )

  // Only a container's direct children appear, as bulleted names; their own children are not
  // rendered.
  if (syllabusItem is SyllabusItemContainer) {
    VerticalZebra(
      1.unit,
      Modifier.padding(start = 1.5.unit),
    ) {
      syllabusItem.children.forEach { syllabusItem ->
        Text(
          "\u2022  ${syllabusItem.name}",
          color = CrystalPalette.General.secondaryText.current,
        )
      }
    }
  }
}
