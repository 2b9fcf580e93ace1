/*
 * Renders one ChatHistoryEntry per session into the caller's column, marking the session equal to
 * currentSessionId as selected. The selected row gets a rounded highlight background and no click
 * handler. Every other row shows a hand cursor and reports itself through onSelectedChange. Each
 * row gets its own delete callback run through changeDatabase, and onTitleChange is passed through
 * unchanged.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase

import org.jetbrains.crystal.decorations.DefaultIndicationColor
import org.jetbrains.crystal.decorations.DefaultIndicationFactory
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit

internal class ChatHistorySidebarItems(private val items: List<ChatSessionEntity>, private val currentSessionId: ChatSessionEntity?, private val localIndication: DefaultIndicationFactory?, private val onSelectedChange: (session: ChatSessionEntity) -> Unit, private val onTitleChange: (session: ChatSessionEntity, title: String) -> Unit) {
    @Composable
    context(ColumnScope) operator fun invoke() {
        for (item in items) {
            // Matches by equality, so a null currentSessionId leaves every row unselected.
            val selected = item == currentSessionId
            val selectedModifier = if (selected) {
                // Without a local indication, the theme's DefaultIndicationColor and a 1-unit
                // corner radius are used.
                val backgroundColor = localIndication?.backgroundColor ?: DefaultIndicationColor.current
                val cornerRadius = localIndication?.cornerRadius ?: 1.unit
                Modifier.background(backgroundColor, RoundedCornerShape(cornerRadius))
            } else Modifier.cursor(PointerIcon.Hand).clickable(onClick = remember(onSelectedChange, item) {
                {
                    onSelectedChange(item)
                }
            })

            // Padding and the 3-unit minimum height come after the selection modifier, so the
            // highlight covers the padded area. The delete lambda is remembered per item so each
            // row keeps a stable callback.
            ChatHistoryEntry(item, selectedModifier.padding(horizontal = 1.unit, vertical = 0.5.unit).heightIn(min = 3.unit), false, true, changeDatabase(remember<ChangeScope.() -> Unit>(item) {
                {
                    // Runs with ChangeScope as receiver, deleting this row's session entity.
                    delete(item)
                }
            }), onTitleChange)
        }
    }
}
