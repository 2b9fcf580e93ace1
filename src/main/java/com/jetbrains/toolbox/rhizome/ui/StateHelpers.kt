package com.jetbrains.toolbox.rhizome.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Q
import fleet.kernel.change
import fleet.kernel.dbSource
import fleet.kernel.transactor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Most functions declared in this file are an alternative to their
 * non-database DML counterparts: [remember] and friends.
 *
 * They keep changes to the DB in sync with the UI. They do this by
 * (re-)capturing as they get re-recomposed.
 */

/**
 * Captures a database value block for later retrieval.
 *
 * This is an alternative to the plain [remember] function.
 */
@Composable
fun <T> captureDatabaseValue(block: () -> T): () -> T {
  val rhizomeContext = LocalRhizomeContext.current
  // The latest DB snapshot is read on every composition, so a newer one re-captures the block.
  val db = rhizomeContext.dbSource.latest
  // A new snapshot or a different block instance rebuilds the reader. Otherwise the same function
  // is returned across recompositions.
  return remember(db, block) {
    {
      // The previous thread-local context is saved so that calling this inside another DB read
      // restores that outer context afterwards.
      val old = DbContext.threadLocal.get()
      // Reads inside the block see the snapshot from the last composition, not whatever is newest
      // when the callback runs.
      DbContext.threadLocal.set(DbContext(db as Q, null))
      try {
        block()
      }
      finally {
        DbContext.threadLocal.set(old)
      }
    }
  }
}

@Composable
fun <T> captureId(block: () -> T): IdProvider<T> {
  val value = captureDatabaseValue(block)
  val captured = remember(value) {
    { value() }
  }
  return CapturedIdProvider(captured)
}

/**
 * Returns the Rhizome [CoroutineContext] from the composition tree.
 *
 * This context is required for performing any DB reads/changes from the UI thread.
 */
val LocalRhizomeContext: ProvidableCompositionLocal<CoroutineContext> = compositionLocalOf {
  // Reading this without a provider above in the tree throws.
  error("No Rhizome Context provided")
}

/**
 * A [remember]-like helper function of sorts, for modifying a
 * RhizomeDB database with UI-provided state.
 *
 * The returned callback, when invoked, will mutate the Rhizome DB
 * with a mutation callback, which takes in a [ChangeScope].
 */
@Composable
fun changeDatabase(block: ChangeScope.() -> Unit): () -> Unit {
  val rhizomeContext = LocalRhizomeContext.current

  return remember(rhizomeContext, block) {
    {
      // The returned callback starts the change and returns without waiting for it to commit.
      rhizomeContext.transactor.changeAsync {
        block()
      }
    }
  }
}

@Composable
fun <T> changeDatabase(block: ChangeScope.(T) -> Unit): (T) -> Unit {
  val rhizomeContext = LocalRhizomeContext.current

  return remember(rhizomeContext, block) {
    { input ->
      rhizomeContext.transactor.changeAsync {
        block(input)
      }
    }
  }
}

@Composable
fun <T1, T2> changeDatabase(block: ChangeScope.(T1, T2) -> Unit): (T1, T2) -> Unit {
  val rhizomeContext = LocalRhizomeContext.current

  return remember(rhizomeContext, block) {
    { input1, input2 ->
      rhizomeContext.transactor.changeAsync {
        block(input1, input2)
      }
    }
  }
}

@Composable
fun <T> changeDatabaseAwait(block: ChangeScope.(T) -> Unit): suspend (T) -> Unit {
  val rhizomeContext = LocalRhizomeContext.current

  // The explicit type argument makes the lambda a suspend function, so it can call await.
  return remember<suspend (T) -> Unit>(rhizomeContext, block) {
    { input ->
      rhizomeContext.transactor.changeAsync {
        block(input)
      }.await()
    }
  }
}

@Composable
fun <T1> DatabaseEffect(key1: T1, block: suspend CoroutineScope.(input: T1) -> Unit) {
  val rhizomeContext = LocalRhizomeContext.current
  // Only the keys restart the effect. A new block or context alone keeps the running coroutine.
  LaunchedEffect(key1) {
    withContext(rhizomeContext) {
      block(key1)
    }
  }
}

@Composable
fun <T1, T2> DatabaseEffect(key1: T1, key2: T2, block: suspend CoroutineScope.(input1: T1, input2: T2) -> Unit) {
  val rhizomeContext = LocalRhizomeContext.current
  LaunchedEffect(key1, key2) {
    withContext(rhizomeContext) {
      block(key1, key2)
    }
  }
}

@Composable
fun <T1, T2, T3> DatabaseEffect(key1: T1, key2: T2, key3: T3, block: suspend CoroutineScope.(input1: T1, input2: T2, input3: T3) -> Unit) {
  val rhizomeContext = LocalRhizomeContext.current
  LaunchedEffect(key1, key2, key3) {
    withContext(rhizomeContext) {
      block(key1, key2, key3)
    }
  }
}

@Composable
fun DatabaseChangeEffect(
  key1: Any?,
  block: ChangeScope.() -> Unit
) {
  val rhizomeContext = LocalRhizomeContext.current
  // Restarts only when key1 changes, and the block captured at that launch is the one used until
  // then.
  LaunchedEffect(key1) {
    // Runs the change in the provided context instead of the composition's own.
    withContext(rhizomeContext) {
      change { block() }
    }
  }
}
