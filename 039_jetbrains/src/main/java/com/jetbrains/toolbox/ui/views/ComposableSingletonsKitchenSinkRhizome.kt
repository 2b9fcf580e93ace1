package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.rhizome.KitchenSinkTodoEntity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkRhizomeContentEntity

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input

/** Content of the Rhizome kitchen sink page: dialog controls, a todo input row and the todo list. */
internal object `ComposableSingletons$KitchenSinkRhizomeKt` {
    internal val `lambda$860240658`: @Composable ColumnScope.() -> Unit = {
        Row {
            val showInFrontend: () -> Unit = changeDatabase {
                // Creates a new dialog entity pointing at the shared content entity for this page.
                FrontendDialogEntity.new(KitchenSinkRhizomeContentEntity.getOrCreate())
            }
            Button("Show this page in frontend process", onClick = showInFrontend)
            Button("Remove all dialogs", onClick = changeDatabase {
                for (i in FrontendDialogEntity.all()) {
                    delete(i)
                }
            })
        }
        Row {
            // remember keeps the typed text across recompositions; it starts empty.
            var newItemText: TextFieldValue by remember { mutableStateOf(TextFieldValue("")) }
            val addAction = changeDatabase {
                if (newItemText.text.isNotBlank()) KitchenSinkTodoEntity.create(newItemText.text)
                newItemText = TextFieldValue("")
            }
            // Pressing Done on the keyboard runs the same addAction as the Add button.
            Input(
                newItemText,
                Modifier.weight(1f),
                { newItemText = it },
                keyboardActions = KeyboardActions(onDone = { addAction() })
            )
            Button("Add", onClick = addAction)
            Button("Toggle all", onClick = changeDatabase {
                for (i in KitchenSinkTodoEntity.all()) {
                    // Each item is flipped on its own, so a mix of done and open items stays mixed
                    // rather than all becoming one value.
                    i.done = !i.done
                }
            })
        }
        KitchenSinkTodoEntity.all().toList().sortedBy { it.text }.forEach {
            // Sorting uses String natural order, so "Zoo" comes before "apple".
            TodoRow(it)
        }
    }
}
