/*
 * Turns an action's progress into a hover tooltip that shows bytes downloaded, speed and time
 * left. rememberProgressDetails builds a State<ProgressDetails> from two writers that share one
 * TransferRate: the sampled fraction flow, and, outside tests, a loop that records byte counts
 * once a second. progressDetails derives the byte fields from the view state, and
 * progressDetailsText formats them. ProgressDetailsTooltip shows the text in a RichTooltip whose
 * width only grows.
 */
package com.jetbrains.toolbox.ui.components

import kotlin.time.Duration
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.unit.Constraints
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewState
import com.jetbrains.toolbox.viewmodel.progress.TransferRate
import kotlin.math.ceil
import kotlin.math.roundToLong
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.crystal.theme.LocalTooltipStyle
import org.jetbrains.crystal.RichTooltip
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.testing.LocalTestingEnvironment

/**
 * Every field except fraction stays null when the view state does not count bytes; see
 * progressDetails.
 */
data class ProgressDetails(
    val fraction: Float,
    val downloadedBytes: Long? = null,
    val totalBytes: Long? = null,
    val bytesPerSecond: Long? = null,
    val remaining: Duration? = null,
)

/**
 * Wraps [content] in a tooltip that shows detailed progress information when hovered.
 */
@Composable
fun ProgressDetailsTooltipArea(
  progress: ActionProgressViewModel?,
  modifier: Modifier = Modifier,
  tooltipPlacement: TooltipPlacement = LocalTooltipStyle.current.placement,
  content: @Composable () -> Unit,
) {
  val detailsState = progress?.let { rememberProgressDetails(it) }
  TooltipArea(
    tooltip = detailsState?.let { state -> { ProgressDetailsTooltip(state.value) } },
    modifier = modifier,
    tooltipPlacement = tooltipPlacement,
    anchor = content,
  )
}

@Composable
fun ProgressDetailsTooltip(details: ProgressDetails) {
  // The "tnum" font feature selects fixed-width digits, so numbers that change every second do not
  // make the text jitter.
  RichTooltip(
    textStyle = MaterialTheme.typography.body1.copy(
      fontFeatureSettings = "tnum",
    ),
  ) {
    Text(
      progressDetailsText(details),
      // Grow the width when appropriate to avoid wrapping unnecessarily
      modifier = Modifier.widthOnlyGrows(),
    )
  }
}

/** Lets the width grow but never shrink. */
private fun Modifier.widthOnlyGrows(): Modifier = then(WidthOnlyGrowsElement)

/** Measures with at least the widest width measured so far, within the constraints. */
private object WidthOnlyGrowsElement : ModifierNodeElement<WidthOnlyGrowsNode>() {
  override fun create() = WidthOnlyGrowsNode()
  // The element has no parameters, so there is nothing to copy into an existing node, and the node
  // keeps its widest value.
  override fun update(node: WidthOnlyGrowsNode) {}
  // Identity equality makes every use of this object compare equal, so Compose reuses the existing
  // node instead of creating a new one, which would reset widest.
  override fun equals(other: Any?) = other === this
  override fun hashCode() = System.identityHashCode(this)
}

private class WidthOnlyGrowsNode : Modifier.Node(), LayoutModifierNode {
  /**
   * Largest width measured by this node so far, starting at zero.
   */
  private var widest = 0

  override fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult {
    // Example: with widest 120 and a max width of 200, the min width becomes 120; if the max width
    // drops to 100, coerceIn gives 100, so the constraints stay valid.
    val placeable = measurable.measure(constraints.copy(minWidth = widest.coerceIn(constraints.minWidth, constraints.maxWidth)))
    widest = maxOf(widest, placeable.width)
    return layout(placeable.width, placeable.height) { placeable.place(0, 0) }
  }
}

@Composable
fun rememberProgressDetails(
  progress: ActionProgressViewModel,
  timeSource: TimeSource = TimeSource.Monotonic,
): State<ProgressDetails> {
  val progressValue = progress.value
  val fraction = progressValue.rememberSampled()
  // Lets the long-running loop read the latest progress object without restarting the producer.
  val updatedProgress by rememberUpdatedState(progress)
  val isTesting = LocalTestingEnvironment.current
  // The producer restarts when the flow, time source or testing flag changes, and each restart
  // creates a fresh TransferRate. The initial value carries only the current fraction.
  return produceState(ProgressDetails(progressValue.value), fraction, timeSource, isTesting) {
    val rate = TransferRate(timeSource)
    // In tests no ticking loop runs, so nothing is recorded into the rate and updates come only
    // from fraction changes.
    if (!isTesting) {
      launch {
        while (true) {
          val state = updatedProgress.state.value
          downloadedBytes(state, progressValue.value)?.let { downloadedBytes ->
            rate.record(downloadedBytes)
          }
          // Reads the unsampled StateFlow value, so each tick uses the newest fraction.
          value = progressDetails(state, progressValue.value, rate)
          delay(1.seconds)
        }
      }
    }
    // collect suspends for the producer's whole lifetime, which keeps the launched loop alive
    // alongside it.
    fraction.collect { value = progressDetails(updatedProgress.state.value, it, rate) }
  }
}

@Composable
fun progressDetailsText(details: ProgressDetails): String {
  val i18n = LocalI18n.current

  val downloadedBytes = details.downloadedBytes
  val totalBytes = details.totalBytes
  if (downloadedBytes != null && totalBytes != null) {
    // With byte counts known, zero bytes downloaded still counts as not started.
    if (downloadedBytes == 0L) return i18n.tr("Calculating…")

    return buildList {
      add(i18n.tr(
        "Downloaded {{downloaded}} of {{total}} ({{percent}}%)",
        "downloaded" to readableSize(downloadedBytes),
        "total" to readableSize(totalBytes),
        "percent" to percent(details.fraction).toString(),
      ))
      details.bytesPerSecond?.toLong()?.let { speed ->
        add(i18n.tr("Speed: {{speed}}/s", "speed" to readableSize(speed)))
      }
      details.remaining?.let { remaining ->
        add(remainingText(i18n, remaining))
      }
    }.joinToString("\n")
  }

  // Without byte counts, anything under 1% shows "Calculating…"; for example, 0.009 gives 0.
  return if (percent(details.fraction) == 0) {
    i18n.tr("Calculating…")
  } else {
    progressCompleteText(details.fraction)
  }
}

/**
 * Truncates rather than rounds: 0.999 gives 99, so a value of 100 appears only at a fraction of
 * 1.0.
 */
private fun percent(fraction: Float): Int = (fraction * 100).toInt()

internal fun downloadedBytes(
  state: ActionProgressViewState,
  fraction: Float,
): Long? = if (!state.countsBytes) {
  null
} else {
  (fraction.toDouble() * state.totalSteps).roundToLong()
}

internal fun progressDetails(
  state: ActionProgressViewState,
  fraction: Float,
  rate: TransferRate,
): ProgressDetails {
  val downloadedBytes = downloadedBytes(state, fraction)
  return if (downloadedBytes != null) {
    ProgressDetails(
      fraction = fraction,
      downloadedBytes = downloadedBytes,
      totalBytes = state.totalSteps,
      bytesPerSecond = rate.bytesPerSecond,
      remaining = rate.remaining(state.totalSteps - downloadedBytes),
    )
  } else {
    ProgressDetails(fraction = fraction)
  }
}

private fun readableSize(bytes: Long): String {
  // No decimals under 1 MiB, one decimal under 1 GiB, two above. Example: 1,572,864 bytes is at
  // least 1 MiB but under 1 GiB, so precision is 1.
  val precision = when {
    bytes < 1024L * 1024L -> 0
    bytes < 1024L * 1024L * 1024L -> 1
    else -> 2
  }
  return bytes.humanFileSize(precision)
}

/**
 * Builds an "About X left" label from [remaining], rounded up to whole seconds, minutes or hours.
 */
private fun remainingText(i18n: I18n, remaining: Duration): String {
  // Rounds up with a floor of 1, so 0.2 s shows 1 second. 59.1 s rounds up to 60 and falls through
  // to minutes, where ceil(59.1/60) gives 1 minute; 59.5 minutes likewise becomes 1 hour.
  val seconds = ceil(remaining / 1.seconds).toLong().coerceAtLeast(1L)
  if (seconds < 60L) {
    return i18n.trn(
      "About {{count}} second left",
      "About {{count}} seconds left",
      seconds,
      "count" to seconds.toString(),
    )
  }

  val minutes = ceil(remaining / 1.minutes).toLong()
  if (minutes < 60L) {
    return i18n.trn(
      "About {{count}} minute left",
      "About {{count}} minutes left",
      minutes,
      "count" to minutes.toString(),
    )
  }

  val hours = ceil(remaining / 1.hours).toLong()
  return i18n.trn(
    "About {{count}} hour left",
    "About {{count}} hours left",
    hours,
    "count" to hours.toString(),
  )
}
