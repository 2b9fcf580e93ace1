/*
 * Builds a vertically scrolling showcase of selection controls made of nineteen button groups
 * stacked in one full-width column: nine single-select groups first, then ten multi-select groups.
 * Each group gets a fixed list of four labels and a ButtonStyle, and the four styles Dropdown,
 * ColorField, ColorText and Default recur across both kinds of group. No state is held at this
 * level.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.layout.VerticalScrollableLayout

internal val KitchenSinkScrollableRow: @Composable (RowScope.() -> Unit) =
  {
    VerticalScrollableLayout(Modifier.fillMaxWidth()) {
      // The Column sits inside the scrollable layout, so when the nineteen groups are taller than
      // the space given, the whole stack scrolls as one.
      Column(Modifier.fillMaxWidth()) {
        SingleSelectButtons(listOf("Apple", "Banana", "Orange", "Avocado"),
                            comboMode = ComboMode.Individual,
                            style = ButtonStyle.Dropdown)
        SingleSelectButtons(listOf("Popular", "Favorite", "Recent", "Trending"),
                            comboMode = ComboMode.Individual,
                            style = ButtonStyle.ColorField)
        // This is one of only two groups that allow manual input, and the only call that also
        // passes manualInputHelp text.
        SingleSelectButtons(listOf("Alpha", "Beta", "Charlie", "Delta"),
                            allowManualInput = true,
                            comboMode = ComboMode.Individual,
                            style = ButtonStyle.ColorText,
                            manualInputHelp = "Please input a literal")
        SingleSelectButtons(listOf("Venus", "Earth", "Mars", "Jupiter"),
                            comboMode = ComboMode.Individual,
                            style = ButtonStyle.Default)
        SingleSelectButtons(listOf("Welcome", "Hello", "Hi", "You"),
                            comboMode = ComboMode.Individual,
                            style = ButtonStyle.ColorField)
        SingleSelectButtons(listOf("Tasty Food", "Delicius Meal", "Bon Appetit", "Abracadabra"),
                            comboMode = ComboMode.Individual,
                            style = ButtonStyle.ColorText)
        SingleSelectButtons(listOf("Pizza", "Calzone", "Pide", "Flammkuchchen"),
                            comboMode = ComboMode.Individual,
                            style = ButtonStyle.Dropdown)
        // The last label is one character longer than the others, so the entries in this group
        // differ in width.
        SingleSelectButtons(listOf("Value 1", "Value 2", "Value 3", "Value 40"),
                            comboMode = ComboMode.Individual,
                            style = ButtonStyle.ColorField)
        // This is the only call that omits comboMode, so it takes whatever default
        // SingleSelectButtons declares; it also enables manual input without any help text.
        SingleSelectButtons(listOf("String 1", "String 2", "String 3", "String 4"),
                            allowManualInput = true,
                            style = ButtonStyle.Default)
        // From here on, every group uses MultiSelectButtons with ComboMode.Individual and repeats
        // the same set of styles used for the single-select groups.
        MultiSelectButtons(listOf("Pencil", "Spoon", "Charger", "dress"),
                           comboMode = ComboMode.Individual,
                           style = ButtonStyle.Dropdown)
        MultiSelectButtons(listOf("Home", "Work", "Cars", "Travel"),
                           comboMode = ComboMode.Individual,
                           style = ButtonStyle.ColorField)
        MultiSelectButtons(listOf("Java", "Kotlin", "Scala", "Python"),
                           comboMode = ComboMode.Individual,
                           style = ButtonStyle.ColorText)
        MultiSelectButtons(listOf("Green", "Red", "Brown", "Beige"),
                           comboMode = ComboMode.Individual,
                           style = ButtonStyle.Default)
        MultiSelectButtons(listOf("Ronaldo", "Zlatan", "Benzema", "Messi"),
                           comboMode = ComboMode.Individual,
                           style = ButtonStyle.ColorField)
        MultiSelectButtons(listOf("Harry", "Ron", "Hermiona", "Malfoy"),
                           comboMode = ComboMode.Individual,
                           style = ButtonStyle.ColorText)
        MultiSelectButtons(listOf("Chair", "Table", "Vase", "Bocal"),
                           comboMode = ComboMode.Individual,
                           style = ButtonStyle.Dropdown)
        MultiSelectButtons(listOf("Fence", "Garden", "Shed", "Mein Garten"),
                           comboMode = ComboMode.Individual,
                           style = ButtonStyle.ColorField)
        MultiSelectButtons(listOf("Family", "Colleagues", "Hero", "Cousins"),
                           comboMode = ComboMode.Individual,
                           style = ButtonStyle.ColorText)
        MultiSelectButtons(listOf("Cuckoo", "Diamond", "Purr", "Fleau"),
                           comboMode = ComboMode.Individual,
                           style = ButtonStyle.Default)
      }
    }
  }
