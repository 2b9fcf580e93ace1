/*
 * Connects Compose UI to a Rhizome database. A composition local carries the coroutine context,
 * and the helpers read it to run ChangeScope blocks against the database. The callback helpers
 * start each change through changeAsync when called, while DatabaseEffect runs its change inside a
 * LaunchedEffect. A context must be provided higher in the tree before any helper is composed.
 */
package com.jetbrains.toolbox.rhizome.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.change
import fleet.kernel.transactor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * The default factory throws, so reading this without a provider fails at composition.
 */
public val LocalRhizomeContext: ProvidableCompositionLocal<CoroutineContext> = compositionLocalOf {
    error("No Rhizome Context provided")
}

// Returns a remembered callback that applies block asynchronously through the current Rhizome transactor.
@Composable
public fun changeDatabase(block: ChangeScope.() -> Unit): () -> Unit {
    val rhizomeContext = LocalRhizomeContext.current
    // Keying on context and block keeps the callback's identity across recompositions; a fresh
    // block lambda each time yields a fresh callback.
    return remember(rhizomeContext, block) {
        {
            rhizomeContext.transactor.changeAsync {
                block()
            }
        }
    }
}

/**
 * The argument is taken at call time, not when the callback is remembered.
 */
@Composable
public fun <T> changeDatabase(block: ChangeScope.(T) -> Unit): (T) -> Unit {
    val rhizomeContext = LocalRhizomeContext.current
    return remember(rhizomeContext, block) {
        { arg: T ->
            rhizomeContext.transactor.changeAsync {
                block(arg)
            }
        }
    }
}

@Composable
public fun <T1, T2> changeDatabase(block: ChangeScope.(T1, T2) -> Unit): (T1, T2) -> Unit {
    val rhizomeContext = LocalRhizomeContext.current
    return remember(rhizomeContext, block) {
        { arg1: T1, arg2: T2 ->
            rhizomeContext.transactor.changeAsync {
                block(arg1, arg2)
            }
        }
    }
}

// Runs block as a database change within the Rhizome context each time key1 changes.
@Composable
public fun DatabaseEffect(key1: Any?, block: ChangeScope.() -> Unit) {
    val rhizomeContext = LocalRhizomeContext.current
    val launchedEffectBlock: suspend CoroutineScope.() -> Unit = remember(rhizomeContext, block) {
        {
            withContext(rhizomeContext) {
                change {
                    block()
                }
            }
        }
    }

    // Only a change of key1 restarts the effect; a new launchedEffectBlock alone does not.
    LaunchedEffect(
        key1 = key1,
        block = launchedEffectBlock
    )
}
