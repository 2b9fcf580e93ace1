/*
 * Renders one clickable catalog card for a course. The public composable sets up hover tracking,
 * the filled background indication, the size and the click that navigates to the course's entity
 * screen. It then passes the course and the hover flag to a private composable that lays out the
 * title row, the description and an optional beginner label. One interaction source feeds both the
 * background indication and the arrow tint, so they change together on hover.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.feature.academy.ui.LearnPalette
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen

import org.jetbrains.crystal.DefaultIconContainerSize
import org.jetbrains.crystal.DefaultIconSize
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IslandCornerRadius
import org.jetbrains.crystal.RichTooltip
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.decorations.clickable
import org.jetbrains.crystal.decorations.rememberFilledIndication
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun CatalogCourseCard(course: CourseEntity, minCardSize: Dp) {
    val navigator = LocalNavigator.current
    val entityScreen = Screen.EntityScreen.create(course)

    // remember keeps this source across recompositions. Passing the same instance to clickable and
    // to the hover collector keeps the indication and isHovered in step.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()

    val indication = rememberFilledIndication(
        IslandCornerRadius,
        LearnPalette.card,
        LearnPalette.cardHover,
    )
    // remember returns the earlier lambda while both keys equal their previous values, and builds
    // a new one when either changes.
    val onClick = remember(navigator, entityScreen) { { navigator.navigate(entityScreen) } }

    // Padding comes after height and widthIn, so it is taken out of the fixed 20-unit height and
    // the minimum width. Its sides are start 2, top 1.5, end 1.25 and bottom 2 units.
    Box(
        modifier = Modifier
            .clickable(
                enabled = true,
                indication = indication,
                interactionSource = interactionSource,
                onClick = onClick,
            )
            .height(20.unit)
            .widthIn(min = minCardSize)
            .padding(PaddingValues(2.unit, 1.5.unit, 1.25f.unit, 2.unit)),
        contentAlignment = Alignment.TopStart
    ) {
        CourseCardCommonContent(course, isHovered)
    }
}

@Composable
private fun CourseCardCommonContent(
    course: CourseEntity,
    isHovered: Boolean,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalZebra(1.unit) {
            val courseTitle = course.courseData.title
            // weight(1f) gives the title all the row width the arrow icon does not use, which
            // keeps the icon at the row's end. Titles longer than two lines are cut, and the
            // tooltip shows the full text.
            TextWithOverflow(
                text = courseTitle,
                modifier = Modifier.padding(vertical = 0.5.unit).weight(1f),
                maxLines = 2,
                style = MaterialTheme.typography.h3,
                tooltip = {
                    RichTooltip {
                        Text(courseTitle)
                    }
                }
            )

            Icon(
                GenericImageKeys.arrowRight,
                size = DefaultIconSize,
                tint = when {
                    // The arrow uses the primary icon color while the card is hovered and the
                    // tertiary color otherwise.
                    isHovered -> CrystalPalette.General.primaryIcon.current
                    else -> CrystalPalette.General.tertiaryIcon.current
                },
                containerSize = DefaultIconContainerSize,
            )
        }

        Spacer(Modifier.height(0.5.unit))

        SecondaryText(
            text = course.courseData.text,
            modifier = Modifier.padding(end = 1.unit),
            style = MaterialTheme.typography.body2,
            overflow = TextOverflow.Ellipsis,
            maxLines = 4
        )

        // This weighted spacer takes whatever height is left in the fixed-height card. That pushes
        // the beginner label to the bottom, or leaves empty space when there is no label.
        Spacer(Modifier.weight(1f))

        if (course.courseData.isBeginnerFriendly) {
            // The fixed gap keeps at least 2 units above the label even when the weighted spacer
            // shrinks to zero.
            Spacer(Modifier.height(2.unit))

            HorizontalZebra(0.75.unit) {
                Text("Beginner friendly")
            }
        }
    }
}
