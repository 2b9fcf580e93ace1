/*
 * Draws a section header in autocompletion lists. It is an AutocompletionItem whose onClick,
 * onDelete and grouping can only be null, because their setters are private and nothing in the
 * class assigns them. Its own content draws a divider, a description in the secondary text color,
 * or both, inside a vertically padded row. The interface-level content override ignores the
 * selection state and the click callback and calls content() with the divider shown.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.toolbox.ui.GATEWAY_SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.theme.LocalMenuStyle as localMenuStyle
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * A delimiter for the autocompletion views
 *
 * @property text text of the delimiter
 * @property description delimiter description
 * @property onClick is always null
 * @property onDelete is always null
 * @property grouping is always null
 *
 */
data class AutocompletionDelimiter(
    override val text: String,
    val description: String? = null,
) : AutocompletionItem {
    override var onClick: (() -> Unit)? = null
        private set
    override var onDelete: (() -> Unit)? = null
        private set
    override var grouping: AutocompletionDelimiter? = null
        private set

    @Composable
    fun content(displayDivider: Boolean = true) {
        Row(
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = Modifier.padding(
                horizontal = 0.unit, vertical = 0.75.unit
            )
        ) {
            VerticalZebra(1.unit) {
                // The divider is drawn whenever there is no description, even if displayDivider is
                // false, so the delimiter never renders empty. For example, description " " with
                // displayDivider false still gives a divider only.
                if (description.isNullOrBlank() || displayDivider) TabRowDefaults.Divider(
                    modifier = Modifier.padding(localMenuStyle.current.delimiterPaddingValues),
                    color = localMenuStyle.current.delimiterColor.current,
                )

                // The description uses the start inset of AutocompletionItemPaddingValues,
                // resolved for the current layout direction, so the start side flips in
                // right-to-left layouts.
                if (!description.isNullOrBlank()) Text(
                    text = description,
                    color = GATEWAY_SECONDARY_TEXT_COLOR.current,
                    modifier = Modifier.padding(
                        start = AutocompletionItemPaddingValues.calculateStartPadding(
                            LocalLayoutDirection.current
                        )
                    ),
                )
            }
        }
    }

    /**
     * Another composable layout for the delimiter. This one always displays the divider
     */
    @Composable
    override fun content(
        isSelected: Boolean,
        onItemClick: (onClick: (() -> Unit)?) -> Unit,
    ) = content()
}
