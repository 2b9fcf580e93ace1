package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DelegatableNode
import com.jetbrains.toolbox.ui.widget.model.SectionId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import org.jetbrains.crystal.decorations.AbstractIndicationFactory
import org.jetbrains.crystal.decorations.AbstractIndicationNode
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/** Corner radius of a section: the header's 0.75-unit radius plus the section's 0.75-unit inset. */
internal val widgetSectionCornerRadius = 1.5.unit

internal val widgetSectionShape = RoundedCornerShape(widgetSectionCornerRadius)

/** The padding of a section that needs no collapsing (the collapsed and expanded paddings differ only at the bottom). */
internal val widgetSectionPadding = PaddingValues(0.75.unit)

/** One section of the widget: [header] above [body] on the section's island background. */
@Composable
internal fun WidgetSection(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = widgetSectionPadding,
    header: @Composable () -> Unit,
    body: @Composable () -> Unit,
) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(widgetSectionShape)
            .background(CrystalPalette.General.islandBackground.current)
            .padding(contentPadding),
    ) {
        header()
        body()
    }
}

/** Navigation key of a section's expand/collapse panel, derived from the section's header key. */
internal data class TogglePanelKey(val headerKey: Any)

/** Scrolls one section of the sections list into view. */
interface WidgetSectionScrollController {
    suspend fun scrollIntoView(animationSpec: AnimationSpec<Float>, awaitLayoutChange: Boolean)
}

/** After a section collapses, waits for its new layout and scrolls its top back into view. */
internal suspend fun scrollSectionUp(controller: WidgetSectionScrollController) {
    controller.scrollIntoView(CollapseScrollAnimation, awaitLayoutChange = true)
}

/** A section's bounds in pixels: its top relative to the viewport, and its top and bottom in the scrolled content. */
internal data class SectionBoundsPx(val topInViewportPx: Int, val topInContentPx: Int, val bottomInContentPx: Int)

/** Reports each new active section of [state] to [onActiveSectionChanged]. */
internal fun widgetSectionsListEffect(
    state: WidgetSectionsListState,
    onActiveSectionChanged: (SectionId) -> Unit,
): suspend CoroutineScope.() -> Unit = {
    snapshotFlow { state.getActiveSectionId() }
        .filterNotNull()
        .distinctUntilChanged()
        .collect { onActiveSectionChanged(it) }
}

/**
 * Fills the toggle panel's [shape] with [defaultGradient]; while the panel is hovered, pressed or
 * focused, with [activeFillGradient] under [activeOverlayGradient].
 */
internal class ToggleSectionPanelIndicationFactory(
    private val shape: Shape,
    private val defaultGradient: Brush,
    private val activeFillGradient: Brush,
    private val activeOverlayGradient: Brush,
    private val focused: State<Boolean>?,
) : AbstractIndicationFactory(), IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode = Node(interactionSource)

    private inner class Node(interactionSource: InteractionSource) : AbstractIndicationNode(interactionSource) {
        override fun ContentDrawScope.draw() {
            val outline = shape.createOutline(size, layoutDirection, this)
            if (isHovered || isPressed || isFocused || focused?.value == true) {
                drawOutline(outline, activeFillGradient)
                drawOutline(outline, activeOverlayGradient)
            } else {
                drawOutline(outline, defaultGradient)
            }
            drawContent()
        }
    }
}
