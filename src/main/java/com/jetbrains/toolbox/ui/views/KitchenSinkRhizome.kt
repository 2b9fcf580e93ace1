package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.rhizome.KitchenSinkTodoEntity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.rhizome.EntityRenderer
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkRhizomeContentEntity
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Input

/** Draws the kitchen sink's rhizome page ([KitchenSinkRhizomeContentEntity]): dialog controls and a todo list kept in the database. */
class KitchenSinkRhizomeRenderer : EntityRenderer {
  @Composable
  override fun render(entity: Entity) {
    Column {
      Row {
        Button(text = "Show this page in frontend process",
            onClick = changeDatabase {
              // Each click creates another dialog entity for this page's content entity.
              FrontendDialogEntity.new(this, KitchenSinkRhizomeContentEntity.getOrCreate())
            })
        Button(text = "Remove all dialogs",
            onClick = changeDatabase { FrontendDialogEntity.all().forEach { delete(it) } })
      }
      Row {
        // The typed text lives in remembered Compose state, not in the database, so it is lost
        // when the page leaves composition.
        var newItemText by remember { mutableStateOf(value = TextFieldValue(text = "")) }
        // Adds a todo for non-blank input, then clears the field
        val addAction = changeDatabase {
          if (newItemText.text.isNotBlank()) {
            KitchenSinkTodoEntity.create(this, newItemText.text)
          }
          // The field is cleared even when the input was blank, so whitespace-only text is
          // dropped.
          newItemText = TextFieldValue(text = "")
        }
        // Pressing Done on the keyboard runs the same addAction as the Add button.
        Input(value = newItemText, modifier = Modifier.weight(weight = 1.0f),
            onValueChange = { newItemText = it },
            keyboardActions = KeyboardActions(onDone = { addAction() }))
        Button(text = "Add", onClick = addAction)
        Button(text = "Toggle all",
            onClick = changeDatabase {
              KitchenSinkTodoEntity.all().forEach { it.setDone(this, !it.done) }
            })
      }
      // Sorting by eid keeps the row order independent of the order all() returns.
      for (todo in KitchenSinkTodoEntity.all().toList()
          .sortedBy { it.eid }) {
        TodoRow(todo = todo)
      }
    }
  }
}

/** One todo: its title beside a check box that marks it done. */
@Composable
private fun TodoRow(todo: KitchenSinkTodoEntity) {
  Checkbox(todo.done, changeDatabase<Boolean> { todo.setDone(this, it) }, label = todo.title)
}
