/*
 * Renders a page-header block: a title row with optional trailing content, and a full-width
 * progress indicator beneath it. The ActionProgress overload observes the action's state,
 * localizes its title and forwards the value flow only for normal progress, then hands layout to
 * the String overload. That overload passes either a StateFlow of the fraction or null to
 * RenderProgressFromFlow.
 */
package com.jetbrains.toolbox.ui.views.wide.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.RenderProgressFromFlow

import kotlinx.coroutines.flow.StateFlow

/**
 * Built once at file level and shared by every header; the clip corner radius is half the default
 * indicator stroke width.
 */
private val IndicatorModifier = Modifier
  .padding(top = 0.5.unit, bottom = 0.25.unit)
  .fillMaxWidth()
  .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))

@Composable
fun PageHeaderActionProgress(
  actionProgress: ActionProgress,
  modifier: Modifier = Modifier,
) {
  val i18n = LocalI18n.current
  // Collecting as state recomposes this function on each emission, so the title and progress type
  // stay current.
  val state by actionProgress.state.collectAsState()
  PageHeaderActionProgress(
    title = state.title.localize(i18n),
    // Only a normal progress shows a value; other types render without one
    progress = if (state.type == Progress.ProgressType.NORMAL) actionProgress.value else null,
    modifier = modifier,
  )
}

@Composable
fun PageHeaderActionProgress(
  title: String,
  progress: StateFlow<Float>?,
  modifier: Modifier = Modifier,
  trailing: @Composable (() -> Unit)? = null,
) {
  Column(modifier) {
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top,
    ) {
      // Weight 1 gives the title all the width the trailing content leaves, which keeps the
      // trailing content at the row's end.
      Text(title, Modifier.weight(1f), style = MaterialTheme.typography.body2)
      trailing?.invoke()
    }

    // The progress flow may be null here and is passed through unchanged.
    RenderProgressFromFlow(progress, IndicatorModifier)
  }
}
