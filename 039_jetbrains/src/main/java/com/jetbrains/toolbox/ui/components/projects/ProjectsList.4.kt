/*
 * Renders one file-system project row in a projects list and its description line. The Project
 * overload gathers hover state, a favorite star and a wrapped location description, then passes
 * them as slots to another Project overload. Hover on the favorite and hide buttons suppresses the
 * deleted-project tooltip. ProjectDescription cross-fades the location text with an opening label
 * and can add an indexing status.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.rhizomedb.entity
import com.jetbrains.toolbox.embark.IndexingProgressEntity
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
internal fun Project(
  model: ProjectListViewModel,
  project: FileSystemProjectViewState,
  opening: Boolean,
  onClick: () -> Unit,
  itemContentPaddings: PaddingValues,
  modifier: Modifier = Modifier,
  showFavoriteButton: Boolean = true,
  titleContent: @Composable (String) -> Unit
) {
  // Wrapped again whenever the project location changes; remember is keyed on it.
  val description by remember(project.location) { mutableStateOf(breakable(project.location)) }
  // This source is handed to the delegated row, so isHovered reflects hovering anywhere on the row
  // and keeps the star visible.
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  // The star gets separate sources for itself and its hide control, so hovering either one can be
  // told apart from hovering the row.
  val favoriteInteractionSource = remember { MutableInteractionSource() }
  val hideInteractionSource = remember { MutableInteractionSource() }
  // The deleted-project tooltip is hidden while the favorite or hide button is hovered
  val showTooltipForDeleted =
    !(favoriteInteractionSource.collectIsHoveredAsState().value || hideInteractionSource.collectIsHoveredAsState().value)
  // The arguments are positional, so they must stay in the order that overload declares. The hide
  // action calls markHidden with true for this project id.
  Project(
    project,
    onClick,
    { model.markHidden(project.projectId, true) },
    itemContentPaddings,
    modifier,
    { titleContent(project.name) },
    { canShowFavoriteOrRemoveProjectMark, favoriteState ->
      if (showFavoriteButton) {
        // The star is visible when the row is hovered or when the delegated row allows it.
        FavoriteStar(
          isFavorite = project.isFavorite,
          onClick = { model.markFavorite(project.projectId, project) },
          canShowFavoriteOrRemoveProjectMark = isHovered || canShowFavoriteOrRemoveProjectMark,
          favoriteState = favoriteState,
          interactionSource = favoriteInteractionSource,
          hideInteractionSource = hideInteractionSource,
        )
      }
    },
    {
      ProjectDescription(project, description, opening)
    },
    showTooltipForDeleted,
    interactionSource,
  )
}

@Composable
fun ProjectDescription(project: ProjectViewState, text: String, opening: Boolean) {
  val i18n = LocalI18n.current
  // The two alphas move in opposite directions on the same tween. While opening, the description
  // fades to 0 and the opening label to 1, and the reverse happens afterwards, so the two texts
  // cross-fade.
  val textAlphaState by animateFloatAsState(
    targetValue = if (opening) {
      .0f
    } else {
      1f
    },
    animationSpec = defaultTween()
  )
  val openingAlphaState by animateFloatAsState(
    targetValue = if (opening) {
      1f
    } else {
      0f
    },
    animationSpec = defaultTween()
  )
  // Only the first launch method is inspected. With an empty list this is null, so the safe-call
  // chain cannot match the error branch.
  val launchMethod = project.launchMethods.firstOrNull()
  // This looks up the indexing entity by project id. A null result means no indexing status is
  // shown.
  val indexingEntity = entity(IndexingProgressEntity.projectIdAttr, project.projectId)
  HorizontalZebra(1.unit) {
    Text(
      text,
      modifier = Modifier
        .semantics {
          accessibilityTestTag = "ProjectsListItemDescription"
        }, style = AppTextStyles.projectDescriptionStyle, color = AppColors.secondaryLabel1.copy(alpha = textAlphaState)
    )
    Text(
      text = i18n.opening(), style = AppTextStyles.statusStyle, color = AppColors.tertiaryLabel1.copy(alpha = openingAlphaState)
    )
    when {
      // A button error takes precedence, so no indexing line appears even while the project is
      // indexing.
      launchMethod?.launchButton?.error is ButtonErrorViewState -> Unit
      // project is being indexed
      indexingEntity != null -> {
        // A null progress is shown as 0.
        val progressText = i18n.indexing(num = indexingEntity.progress?.toInt() ?: 0)
        val hintText = indexingEntity.hintText
        // With a hint of "scanning" the message is the progress text plus ", scanning". A null or
        // empty hint leaves the progress text alone.
        val indexMessage = progressText + if (hintText.isNullOrEmpty()) "" else ", $hintText"
        // Giving the text weight 1 makes it fill the leftover width, which pushes the info icon to
        // the end of the row.
        Text(
          text = indexMessage,
          style = AppTextStyles.statusStyle,
          color = AppColors.tertiaryLabel1,
          modifier = Modifier
            .weight(1F)
            .semantics {
              accessibilityTestTag = "ProjectsListIndexingProjectWithTip"
            },
        )
        Icon(
          drawableResource = Icons.infoSmallIcon,
          contentDescription = null,
          tint = AppColors.tertiaryLabel1,
        )
      }
    }
  }
}
