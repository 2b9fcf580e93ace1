/*
 * Connects Compose UI code to a Rhizome database by reading a CoroutineContext from a composition
 * local and running database work inside it. The changeDatabase overloads return callbacks that
 * hold that context and later hand their block to changeAsync on its transactor. The effect
 * functions start a LaunchedEffect keyed on their arguments, switch to the context and run a
 * change block or any suspend block. A key change cancels the running block and starts it again.
 * Every function needs LocalRhizomeContext provided above it.
 */
package com.jetbrains.toolbox.rhizome.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.change
import fleet.kernel.transactor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * There is no usable default: reading this without a provider throws at composition.
 */
val LocalRhizomeContext: ProvidableCompositionLocal<CoroutineContext> = compositionLocalOf {
    error("No Rhizome Context provided")
}

@Composable
fun changeDatabase(
    block: ChangeScope.() -> Unit
): () -> Unit {
    val context = LocalRhizomeContext.current
    // The context is read during composition because the returned plain lambda cannot read a
    // composition local when it is called.
    return { context.transactor.changeAsync { block() } }
}

@Composable
fun <T> changeDatabase(block: ChangeScope.(T) -> Unit): (T) -> Unit {
    val context = LocalRhizomeContext.current
    return { context.transactor.changeAsync { block(it) } }
}

@Composable
fun <T1, T2> changeDatabase(block: ChangeScope.(T1, T2) -> Unit): (T1, T2) -> Unit {
    val context = LocalRhizomeContext.current
    return { p1, p2 -> context.transactor.changeAsync { block(p1, p2) } }
}

@Composable
fun DatabaseChangeEffect(
    key1: Any?,
    block: ChangeScope.() -> Unit
) {
    val context = LocalRhizomeContext.current
    LaunchedEffect(key1) {
        // Runs change under the Rhizome context instead of the effect's own coroutine context.
        withContext(context) {
            change { block() }
        }
    }
}

@Composable
fun <T1> DatabaseEffect(
    key1: T1,
    block: suspend CoroutineScope.(T1) -> Unit
) {
    val context = LocalRhizomeContext.current
    LaunchedEffect(key1) {
        withContext(context) {
            block(key1)
        }
    }
}

@Composable
fun <T1, T2> DatabaseEffect(
    key1: T1,
    key2: T2,
    block: suspend CoroutineScope.(T1, T2) -> Unit
) {
    val context = LocalRhizomeContext.current
    LaunchedEffect(key1, key2) {
        withContext(context) {
            block(key1, key2)
        }
    }
}

@Composable
fun <T1, T2, T3> DatabaseEffect(
    key1: T1,
    key2: T2,
    key3: T3,
    block: suspend CoroutineScope.(T1, T2, T3) -> Unit
) {
    val context = LocalRhizomeContext.current
    LaunchedEffect(key1, key2, key3) {
        withContext(context) {
            block(key1, key2, key3)
        }
    }
}
