/*
 * Checks that DescriptionList runs an action's onActionExecute callback only once when the action
 * is clicked twice. The callback counts its runs and then suspends on a deferred, which the test
 * completes only after it has asserted a single run. That keeps the first run in progress when the
 * second click arrives.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.i18n.notr
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred

@OptIn(ExperimentalTestApi::class)
class DescriptionListTest {
  @Test
  fun `a second click while the fix runs does not start it again`() = runComposeUiTest {
    var runs = 0
    val finished = CompletableDeferred<Boolean>()
    val fix = DescriptionTree.Action(notr("Fix it"), object : DescriptionTree.Action.ActionHandler {
      override fun execute() = true
    })
    setContent { DescriptionList(listOf(fix), onActionExecute = { runs++; finished.await() }) }

    // Two clicks handled by the UI thread before the launched fix gets to run.
    val click = onNodeWithText("Fix it").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
    runOnUiThread { click(); click() }
    waitForIdle()

    assertEquals(1, runs)
    // Completing the deferred lets the suspended callback return, so it does not stay waiting once
    // the test ends.
    finished.complete(true)
  }
}
