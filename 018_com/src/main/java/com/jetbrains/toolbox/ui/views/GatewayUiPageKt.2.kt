@file:JvmName("GatewayUiPageKt")

package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.components.SectionField
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumn

// Draws a collapsible section: its title, its expandable content fields and the
// toggle that expands or collapses them.
@Composable
private fun Section(field: SectionField)
{


    // Each flow is collected as Compose state, so the section redraws when the field's expanded
    // flag, content list or title changes.
    val expanded by field.expandedState.collectAsState()
    val contentList by field.contentState.collectAsState()
    val title by field.titleState.collectAsState()
    // Read in this composable's scope and passed to CollapsibleColumn as contentAlignmentBias.
    val contentColor = LocalContentColor.current

    // Reads the current expanded state when invoked, so the toggle always flips the latest value.
    val onExpandedChange = remember(field) {
        { ->
            field.expandedState.value = !expanded
        }
    }

    // The title serves both as the header text and as the column name.
    CollapsibleColumn(
        header = {
            Text(title)
        },
        columnName = title,
        modifier = Modifier
            .offset(x = (-1).unit),
        hasActions = false,
        expanded = expanded,
        onExpand = onExpandedChange,
        headerPadding = PaddingValues(1.unit, 1.unit),
        iconModifier = Modifier
            .offset(x = 1.unit),
        contentAlignmentBias = contentColor,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(1.unit),
            modifier = Modifier
                .padding(vertical = 0.5.unit),
        ) {

            // Fields are drawn in list order. An empty list leaves an expanded section holding
            // only its vertical padding.
            contentList.forEach { currentField ->
                GatewayUiFormFieldBody(field = currentField)
            }
        }
    }

}
