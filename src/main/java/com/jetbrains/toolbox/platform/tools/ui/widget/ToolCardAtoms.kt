package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.platform.tools.entities.ProgressValue
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Building blocks of the tool cards:
 *
 * - the leading icon with its badge,
 * - the title row ("ToolName by Vendor") and its subtitle / caption text variants,
 * - the trailing status row (status text on the left, optional Cancel link on the right),
 * - the determinate / indeterminate progress bar.
 */

/**
 * Draws the leading [ToolIcon] wrapped in the given [badge].
 */
@Composable
internal fun ToolCardIcon(toolInfo: ToolInfoEntity, badge: Badge, modifier: Modifier = Modifier, iconEnabled: Boolean = true) {
  Box(modifier) {
    WithBadge(badge) {
      ToolIcon(toolInfo.icon, size = ToolCardDefaults.IconSize, enabled = iconEnabled)
    }
  }
}

/** The title line — **Tool Name** *by Vendor*. The vendor segment is optional and rendered in the
 * secondary text color at the subtitle size so the product name remains the dominant element. */
@Composable
internal fun ToolCardTitle(name: String, vendor: String? = null, modifier: Modifier = Modifier) {
  val i18n = LocalI18n.current
  // Only null drops the vendor segment; an empty vendor still renders the translated "by" text.
  val titleText = if (vendor == null) {
    AnnotatedString(name)
  } else {
    buildAnnotatedString {
      append(name)
      append(" ")
      withStyle(
        SpanStyle(
          color = CrystalPalette.General.secondaryText.current,
          fontSize = ToolCardDefaults.Typography.SubtitleSize,
          fontWeight = ToolCardDefaults.Typography.SubtitleWeight
        )
      ) {
        // The vendor is substituted into the translated template, so each locale controls the
        // wording around it.
        append(i18n.tr("by {{vendor}}", "vendor" to vendor))
      }
    }
  }
  // With one line and an end ellipsis, the vendor segment is cut before the product name because
  // it comes last.
  Text(
    text = titleText,
    modifier = modifier,
    fontSize = ToolCardDefaults.Typography.TitleSize,
    fontWeight = ToolCardDefaults.Typography.TitleWeight,
    lineHeight = ToolCardDefaults.Typography.TitleLineHeight,
    overflow = TextOverflow.Ellipsis,
    maxLines = 1,
    style = LocalTextStyle.current.merge(TextStyle(lineHeightStyle = ToolCardDefaults.TextLineHeightStyle)),
  )
}

/** The single-line subtitle/status text. Its color comes from the caller's content color. */
@Composable
internal fun ToolCardSubtitleText(text: String, modifier: Modifier = Modifier) {
  Text(
    text = text,
    modifier = modifier,
    fontSize = ToolCardDefaults.Typography.SubtitleSize,
    fontWeight = ToolCardDefaults.Typography.SubtitleWeight,
    lineHeight = ToolCardDefaults.Typography.SubtitleLineHeight,
    overflow = TextOverflow.Ellipsis,
    maxLines = 1,
    style = LocalTextStyle.current.merge(TextStyle(lineHeightStyle = ToolCardDefaults.TextLineHeightStyle)),
  )
}


/** The single-line caption text. The caller sets the color. */
@Composable
internal fun ToolCardCaptionText(text: String, modifier: Modifier = Modifier) {
  Text(
    text = text,
    modifier = modifier,
    fontSize = ToolCardDefaults.Typography.CaptionSize,
    fontWeight = ToolCardDefaults.Typography.CaptionWeight,
    lineHeight = ToolCardDefaults.Typography.CaptionLineHeight,
    overflow = TextOverflow.Ellipsis,
    maxLines = 1,
    style = LocalTextStyle.current.merge(TextStyle(lineHeightStyle = ToolCardDefaults.TextLineHeightStyle)),
  )
}

/**
 * The trailing status row — the status text in the secondary text color on the left and, when
 * [onCancel] is set, a "Cancel" link on the right.
 *
 * A [cancelTestTag], when set, is applied to the Cancel link so it can be driven from an end-to-end test.
 */
@Composable
internal fun ToolCardStatusRow(
  text: String,
  modifier: Modifier = Modifier,
  onCancel: (() -> Unit)? = null,
  cancelTestTag: String? = null,
) {
  val i18n = LocalI18n.current
  SpacedRow(8.dp, modifier.fillMaxWidth()) {
    WithContentColor(CrystalPalette.General.secondaryText) {
      // Weighted children are measured after the unweighted link, so a long status ellipsizes
      // instead of pushing Cancel out. With fill = false the text takes only its own width when it
      // is short.
      ToolCardSubtitleText(text, Modifier.weight(1f, fill = false))
    }
    // Without onCancel the row holds only the status text.
    onCancel?.let {
      // The test tag is added only when given; otherwise the link gets a plain Modifier.
      val cancelModifier = if (cancelTestTag != null) Modifier.testTag(cancelTestTag) else Modifier
      // The subtitle metrics are merged into LocalTextStyle for the link so it matches the status
      // text beside it.
      CompositionLocalProvider(
        LocalTextStyle provides LocalTextStyle.current.merge(
          TextStyle(
            fontSize = ToolCardDefaults.Typography.SubtitleSize,
            fontWeight = ToolCardDefaults.Typography.SubtitleWeight,
            lineHeight = ToolCardDefaults.Typography.SubtitleLineHeight,
          ),
        ),
      ) {
        Link(text = i18n.tr("Cancel"), modifier = cancelModifier, onClick = it)
      }
    }
  }
}

/**
 * The progress bar. Determinate for a [ProgressValue.Definite] value, indeterminate for
 * [ProgressValue.Indefinite]. The filled portion uses the primary blue accent; the track uses the
 * primary background color.
 */
@Composable
internal fun ToolCardProgressBar(progress: ProgressValue, modifier: Modifier = Modifier) {
  val barModifier = modifier
    .fillMaxWidth()
    .height(ToolCardDefaults.ProgressBarHeight)
    .clip(RoundedCornerShape(ToolCardDefaults.ProgressBarHeight / 2))
  val trackColor = CrystalPalette.General.primaryBackground.current
  val progressColor = CrystalPalette.Blues.primaryAccent.current

  when (progress) {
    is ProgressValue.Definite -> {
      // Animate from the current visual position to each new target value.
      val animatedProgress = remember { Animatable(progress.value) }
      LinearProgressIndicator(
        progress = animatedProgress.value,
        modifier = barModifier,
        color = progressColor,
        backgroundColor = trackColor,
      )
      // Keyed on the target value, so each new value cancels the running animation and restarts it
      // from the current animated position. The bar therefore never jumps when updates arrive
      // faster than one animation lasts.
      LaunchedEffect(progress.value) {
        animatedProgress.animateTo(progress.value, ProgressIndicatorDefaults.ProgressAnimationSpec)
      }
    }
    is ProgressValue.Indefinite -> LinearProgressIndicator(
      modifier = barModifier,
      color = progressColor,
      backgroundColor = trackColor,
    )
  }
}
