package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.FusEnums

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.CollapsibleColumnScope

private val DefaultCollapsibleSectionPaddings = PaddingValues(
    top = 1.unit,
    bottom = 2.unit
)

/**
 * An accordion-like collapsible section.
 * This version is _uncontrolled_: the expanded state is stored internally using rememberSaveable,
 * starting from [expanded].
 * The [onExpand] callback is invoked with the FUS UI generator type whenever the section gets expanded.
 */
@Composable
fun CollapsibleSection(
    title: String,
    expanded: Boolean = false,
    contentPadding: PaddingValues = DefaultCollapsibleSectionPaddings,
    accordionSwitchModifier: Modifier = Modifier,
    onExpand: (FusEnums.UIGenerator) -> Unit = {},
    content: @Composable (CollapsibleColumnScope.() -> Unit)
) {
    // The initial value is read only on first composition; later changes to the expanded argument
    // are ignored, and the toggled state survives recomposition and saved-state restore.
    var expandedState by rememberSaveable { mutableStateOf(expanded) }
    // Positional arguments follow the controlled overload's parameter order; reordering its
    // parameters would silently mismatch them.
    CollapsibleSection(title, expandedState, contentPadding, {
        expandedState = !expandedState
        // Checked after the toggle, so onExpand fires only on a collapsed-to-expanded change,
        // never on collapse, and always reports MOUSE.
        if (expandedState) {
            onExpand(FusEnums.UIGenerator.MOUSE)
        }
    }, accordionSwitchModifier, content)
}

/**
 * The controlled version of [CollapsibleSection] using [onHeaderClick] as a "switch" event handler.
 */
@Composable
fun CollapsibleSection(
    title: String,
    expanded: Boolean = false,
    contentPadding: PaddingValues = DefaultCollapsibleSectionPaddings,
    onHeaderClick: () -> Unit,
    accordionSwitchModifier: Modifier = Modifier,
    content: @Composable (CollapsibleColumnScope.() -> Unit)
) {
    // The 2.25-unit top padding sits outside the header, while contentPadding applies only to the
    // body.
    CollapsibleColumn(
        title = title,
        onHeaderClick = onHeaderClick,
        expanded = expanded,
        modifier = Modifier.padding(top = 2.25.unit),
        titleContentColor = LocalContentColor.current,
        accordionSwitchModifier = accordionSwitchModifier,
    ) {
        Column(
            modifier = Modifier.padding(contentPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    }
}

/**
 * The controlled version with a composable [title]; [accessibleContent] names the header for
 * accessibility, since the title content has no text of its own to name it.
 */
@Composable
fun CollapsibleSection(
    title: @Composable () -> Unit,
    accessibleContent: String,
    expanded: Boolean = false,
    onHeaderClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultCollapsibleSectionPaddings,
    content: @Composable (CollapsibleColumnScope.() -> Unit)
) {
    CollapsibleColumn(
        titleContent = title,
        accessibleContent = accessibleContent,
        onHeaderClick = onHeaderClick,
        expanded = expanded,
        modifier = modifier.padding(top = 2.25.unit),
        titleContentColor = LocalContentColor.current,
    ) {
        Column(
            modifier = Modifier.padding(contentPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    }
}

/**
 * The uncontrolled version with a composable [title]: the expanded state is kept here, starting
 * from [expanded].
 */
@Composable
fun CollapsibleSection(
    title: @Composable () -> Unit,
    accessibleContent: String,
    expanded: Boolean = false,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultCollapsibleSectionPaddings,
    onExpand: (FusEnums.UIGenerator) -> Unit = {},
    content: @Composable (CollapsibleColumnScope.() -> Unit)
) {
    var expandedState by rememberSaveable { mutableStateOf(expanded) }
    CollapsibleSection(title, accessibleContent, expandedState, {
        expandedState = !expandedState
        if (expandedState) {
            onExpand(FusEnums.UIGenerator.MOUSE)
        }
    }, modifier, contentPadding, content)
}
