/*
 * Tracks where each rendered widget section sits inside a vertically scrolling list, so the list
 * can scroll to a section and report which one is active. renderSection wraps each section in a
 * Box whose global position is converted to viewport and content offsets and stored in a snapshot
 * map keyed by section id; disposing the section removes its entry. The viewport top and height
 * start at zero and must be supplied through the update methods before these offsets are
 * meaningful. The scroll methods read the map to compute a top-aligned target and drive the shared
 * ScrollState.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.registry.WidgetSectionEntity
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlin.math.roundToInt

class WidgetSectionsListState internal constructor(
    private val scrollState: ScrollState,
) {
    private var viewportTopInRootPx by mutableIntStateOf(0)

    private var viewportHeightPx by mutableIntStateOf(0)

    /**
     * An entry exists only while its section is laid out; as snapshot state, reads inside
     * composition or snapshotFlow observe its changes.
     */
    internal val sectionBoundsBySectionId = mutableStateMapOf<SectionId, SectionBoundsPx>()

    internal fun updateViewportTopInRootPx(value: Float) {
        viewportTopInRootPx = value.roundToInt()
    }

    internal fun updateViewportHeightPx(value: Int) {
        viewportHeightPx = value
    }

    val viewportHeight: Dp
        @Composable get() = with(LocalDensity.current) { viewportHeightPx.toDp() }

    @Composable
    fun renderSection(sectionId: SectionId, modifier: Modifier = Modifier) {
        // Keyed on this state and the section id, so the controller is rebuilt only when either
        // changes; section content reaches it through LocalSectionScrollController.
        val sectionScrollController = remember(this, sectionId) {
            object : WidgetSectionScrollController {
                override suspend fun scrollIntoView(
                    animationSpec: AnimationSpec<Float>,
                    awaitLayoutChange: Boolean,
                ) {
                    // Wait for the next bounds update of this section before scrolling
                    if (awaitLayoutChange) {
                        // snapshotFlow emits the current value at once, so drop(1) makes first()
                        // suspend until this section's bounds actually change, and the scroll then
                        // uses the new layout.
                        snapshotFlow { sectionBoundsBySectionId[sectionId] }
                            .drop(1)
                            .first()
                    }
                    animateScrollToSection(sectionId = sectionId, animationSpec = animationSpec)
                }
            }
        }
        val renderScope = remember(sectionId) { SectionRendererScope(sectionId) }
        CompositionLocalProvider(LocalSectionScrollController provides sectionScrollController) {
            Box(modifier = modifier.sectionBoundsTracker(sectionId)) {
                val section = WidgetSectionEntity.forId(sectionId)
                val renderer = section?.renderer

                // An id with no registered entity or renderer shows placeholder text instead of
                // failing.
                if (renderer == null) {
                    Text(text = "Unknown section: ${sectionId.id}")
                } else {
                    with(renderer) { renderScope.render() }
                }
            }
        }

        DisposableEffect(sectionId) {
            onDispose {
                sectionBoundsBySectionId.remove(sectionId)
            }
        }
    }

    private fun Modifier.sectionBoundsTracker(sectionId: SectionId): Modifier {
        return this.onGloballyPositioned { coordinates ->
            val topInRootPx = coordinates.positionInRoot().y.roundToInt()
            // Example: viewport top at 100 in root and section top at 40 gives -60, i.e. 60 px
            // above the viewport; with scroll at 500 the content top is 440, independent of the
            // current scroll.
            val topInViewportPx = topInRootPx - viewportTopInRootPx
            val topInContentPx = scrollState.value + topInViewportPx
            val heightPx = coordinates.size.height
            sectionBoundsBySectionId[sectionId] = SectionBoundsPx(
                topInViewportPx = topInViewportPx,
                topInContentPx = topInContentPx,
                bottomInContentPx = topInContentPx + heightPx,
            )
        }
    }

    internal fun removeSectionBounds(sectionId: SectionId) {
        sectionBoundsBySectionId.remove(sectionId)
    }

    // The active section is the lowest one whose top has reached the top of the viewport
    fun getActiveSectionId(): SectionId? {
        // Example: tops at -300, -20 and 150 leave -300 and -20 after filtering, and the section
        // at -20 wins; returns null when no section has reached the top yet.
        return sectionBoundsBySectionId
            .filterValues { sectionBounds -> sectionBounds.topInViewportPx <= 0 }
            .maxByOrNull { (_, sectionBounds) -> sectionBounds.topInViewportPx }
            ?.key
    }

    // Extra space needed so that the last section can still be scrolled to the top of the viewport
    internal val trailingSpacerHeightPx: Int get() {
        if (sectionBoundsBySectionId.isEmpty()) return 0

        // The section with the greatest bottom edge is treated as the last one.
        val lastSectionBounds = sectionBoundsBySectionId.values.maxByOrNull { bounds -> bounds.bottomInContentPx } ?:
        return 0

        val lastSectionHeightPx = lastSectionBounds.bottomInContentPx - lastSectionBounds.topInContentPx
        // Example: an 800 px viewport and a 300 px last section need a 500 px spacer; a section
        // taller than the viewport needs none.
        return (viewportHeightPx - lastSectionHeightPx).coerceAtLeast(0)
    }

    fun topAlignScrollPx(sectionId: SectionId, offsetPx: Int = 0): Int? {
        val sectionBounds = sectionBoundsBySectionId[sectionId] ?: return null
        // Clamped so a section near the start never yields a negative scroll target.
        return (sectionBounds.topInContentPx - offsetPx).coerceAtLeast(0)
    }

    suspend fun animateScrollToSection(
        sectionId: SectionId,
        offsetPx: Int = 0,
        animationSpec: AnimationSpec<Float> = ScrollAnimation,
    ) {
        // Does nothing when the section has no recorded bounds, e.g. before its first layout.
        val targetPx = topAlignScrollPx(sectionId = sectionId, offsetPx = offsetPx) ?: return
        scrollState.animateScrollTo(value = targetPx, animationSpec = animationSpec)
    }

    suspend fun animateScrollByPx(deltaPx: Int) {
        // Relative to the current scroll value; a positive delta scrolls further down the content.
        scrollState.animateScrollTo(value = scrollState.value + deltaPx, animationSpec = ScrollAnimation)
    }
}
