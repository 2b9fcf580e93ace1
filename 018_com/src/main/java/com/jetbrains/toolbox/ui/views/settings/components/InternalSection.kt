/*
 * Holds ready-made composable content blocks for an internal settings section: sample buttons,
 * text, switchers, radio buttons and separators, plus two diagnostic links. Each block is built
 * once with composableLambdaInstance and kept in a field, so callers reuse the same lambda
 * instance instead of allocating a new one on every recomposition. One link makes a later
 * recomposition throw. The other closes the current window and then forces a full garbage
 * collection.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.JBR
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.time.Duration.Companion.seconds
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.SecondaryText

/**
 * Each field is a composable lambda whose extra Composer and Int parameters are supplied by the
 * Compose runtime. The receiver or argument type shows where the block fits: RowScope and
 * ColumnScope for row and column slots, Modifier for content that gets its modifier from the
 * caller, and AnimatedVisibilityScope for animated content.
 */
object `ComposableSingletons$InternalSectionKt` {

    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(210568009, false) @Composable { it: RowScope -> Button("button") {} } as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2009272151, false) @Composable { it: RowScope -> Button("button") {} } as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(474256817, false) @Composable { it: RowScope -> Button("button") {} } as Function3<RowScope, Composer, Int, Unit>

    /**
     * These no-argument blocks suit plain content slots. They show placeholder text, buttons, an
     * unchecked switcher and separators, all with empty click handlers.
     */
    internal val lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1101699722, false) @Composable { SecondaryText("some text") } as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2030859817, false) @Composable { SettingsItemButton("Ok", "some description", onClick = {}) } as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-158455323, false) @Composable { SettingsItemSwitcher("Switcher", "subtitle", checked = false, onChange = {}) } as Function2<Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1202014916, false) @Composable { SettingsItemSeparator() } as Function2<Composer, Int, Unit>

    internal val lambda_8: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1891887995, false) @Composable { SettingsItemSeparator() } as Function2<Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1434242162, false) @Composable { SettingsItemButton("Ok", "some description", onClick = {}) } as Function2<Composer, Int, Unit>

    /**
     * This block applies the modifier it receives to a disabled, unchecked switcher. The block at
     * 58 is the same but checked, so both states can be shown.
     */
    internal val lambda_10: Function3<Modifier, Composer, Int, Unit> =
        composableLambdaInstance(451663226, false) @Composable { it: Modifier -> SettingsItemSwitcher("Switcher", "subtitle", checked = false, modifier = it, enabled = false, onChange = {}) } as Function3<Modifier, Composer, Int, Unit>

    /**
     * The radio buttons here and at 61 differ only in label and selection, with one unselected and
     * one selected.
     */
    internal val lambda_11: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-607896430, false) @Composable { it: ColumnScope -> SettingsItemRadioButton("Item 1", false, onClick = {}) } as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_12: Function3<Modifier, Composer, Int, Unit> =
        composableLambdaInstance(-1478838600, false) @Composable { it: Modifier -> SettingsItemSwitcher("Switcher", "subtitle", checked = true, modifier = it, enabled = false, onChange = {}) } as Function3<Modifier, Composer, Int, Unit>

    internal val lambda_13: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(1756569040, false) @Composable { it: ColumnScope -> SettingsItemRadioButton("Selected item", true, onClick = {}) } as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_14: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-727678830, false) @Composable { it: ColumnScope -> SettingsItemButton("Ok", "some description", onClick = {}) } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * The flag is kept with remember, so it survives recomposition and is set only by the link
     * below.
     */
    internal val lambda_15: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1026885202, false) @Composable { it: RowScope ->
            val throwFromCompose = remember { mutableStateOf(false) }
            // Clicking does not throw at once. The click sets the flag, the state change schedules
            // a recomposition, and the throw happens during that pass.
            if (throwFromCompose.value) {
                throw Exception("Hello! I'm from @Composable.")
            }
            Link("Throw Exception inside Compose") {
                throwFromCompose.value = true
            }
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * The window descriptor is read from the composition local, so the action applies to the
     * window hosting this content.
     */
    internal val lambda_16: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2085849359, false) @Composable { it: RowScope ->
            val window = LocalWindowDescriptor.current
            // Keying remember on the window keeps the same click handler until the hosting window
            // changes.
            Link("Close window and run GC", onClick = remember(window) {
                {
                    // The window is closed first. The calling thread then stays blocked in
                    // runBlocking for at least the one-second delay plus the time the collection
                    // takes.
                    window.close()
                    // waits for the launched GC job to finish
                    runBlocking {
                        // The job runs on the IO dispatcher, so the delay and the collection
                        // happen off the calling thread.
                        launch(Dispatchers.IO) {
                            delay(1.seconds)
                            // A full collection is requested through the JetBrains Runtime system
                            // utilities.
                            JBR.getSystemUtils().fullGC()
                        }
                    }
                }
            })
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * This block is content for an animated visibility container and shows a fixed notice that
     * sending statistics is disabled.
     */
    internal val lambda_17: Function3<AnimatedVisibilityScope, Composer, Int, Unit> =
        composableLambdaInstance(2036030245, false) @Composable { it: AnimatedVisibilityScope -> SecondaryText("Sending of statistics is disabled") } as Function3<AnimatedVisibilityScope, Composer, Int, Unit>
}
