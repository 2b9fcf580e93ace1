/*
 * Drives RemoteToolStateManager with proxy-built services whose answers depend only on the name of
 * the method called. A remote tool in the Updating state, carrying a network progress id, must
 * come out as a local Updating state. That state's progress value and step count come from the
 * remote progress service, and cancelling it calls back into that service. Each test builds its
 * own coroutine scope and cancels it at the end, so the manager's collectors do not outlive the
 * test.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.progress.NetworkProgressStateService
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChangeOptionsDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChangeOptionsStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.utils.RemoteDataManager
import com.jetbrains.toolbox.gateway.utils.RemoteDataSnapshot
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class RemoteToolStateManagerTest {
  /**
   * Answers each interface call with `answer(methodName, args)`; a call with no arguments gets an
   * empty array instead of Proxy's null, so handlers may index args freely.
   */
  private inline fun <reified T> fake(crossinline answer: (String, Array<Any?>) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args -> answer(method.name, args ?: emptyArray()) } as T

  @Test
  fun `a remote update shows the remote progress, and cancelling it sends the title in the current language`() = runBlocking {
    // The progress id "p" inside the Updating state is the key the manager must use both to
    // subscribe to and to cancel the remote progress.
    val updating = ToolDescriptionDto(
      ToolId("IDEA-U"), "IntelliJ IDEA", "2025.1", BuildNumber("251.1"), null,
      ToolDescriptionDto.StateDto.Updating(LocalizableStringDto.KeepAsIs("Updating"), true, true, false, null, NetworkProgressId("p")),
      null, null, ChangeOptionsDescriptionDto(null, null, null, ChangeOptionsStatusDto.Ok, false), null, null, null, null,
      false, false, emptyList(), null, null, null, null)
    // Completed by whichever progress-service call is neither getState nor getValue (here the
    // cancel call), capturing its id and title arguments.
    val cancelled = CompletableDeferred<Pair<NetworkProgressId, LocalizableStringDto>>()
    // A value-class parameter (RemoteChannelId) adds a suffix to the JVM method name.
    val tools = fake<ToolManipulationService> { name, _ -> if (name.startsWith("getInstalledTool")) flowOf(updating) else emptyFlow<Nothing>() }
    // Steps are 10 and the value is 0.5, so the assertions below can tell these remote numbers
    // apart from any defaults.
    val progress = fake<NetworkProgressStateService> { name, args ->
      when (name) {
        "getState" -> flowOf(NetworkProgressState(LocalizableStringDto.KeepAsIs("Downloading"), totalSteps = 10))
        "getValue" -> flowOf(0.5f)
        else -> cancelled.complete(args[0] as NetworkProgressId to args[1] as LocalizableStringDto).let { Unit }
      }
    }
    // getModel returns an empty channel map; every other method on this service returns null.
    val counterparts = fake<ToolCounterpartManager> { name, _ -> if (name == "getModel") MutableStateFlow(emptyMap<ChannelId, ChannelState>()) else null }
    // No remote data ids resolve to anything: the snapshot is always empty.
    val data = object : RemoteDataManager {
      override suspend fun getAll(ids: Iterable<DataIdDto>) = RemoteDataSnapshot(emptyMap())
    }
    // tr returns its first argument upper-cased, so an upper-case title later proves the text went
    // through this I18n instance.
    val i18n = fake<I18n> { name, args -> if (name == "tr") (args[0] as String).uppercase() else null }
    val subscriptions = object : AvailableSubscriptionsProvider { override val state = MutableStateFlow(emptyList<Nothing>()) }
    // SupervisorJob keeps one failed child from cancelling the rest; the same scope is passed for
    // both scope parameters.
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    // The I18n is passed inside a state flow, so the manager reads whichever language is current
    // when it needs one.
    val manager = RemoteToolStateManager(tools, progress, data, counterparts, MutableStateFlow(i18n), scope, scope, subscriptions)

    // Skips nulls emitted before the remote tool arrives; the cast throws if the state is anything
    // other than Updating.
    val state = manager.getInstalledTool(ChannelId("c")).first { it != null }!!.state as ToolDescription.State.Updating
    assertEquals(0.5f, state.progressState!!.value.value)
    assertEquals(10, state.progressState!!.state.value.totalSteps)
    // Example: the title "Cancelling" goes through tr, becomes "CANCELLING", and is sent as
    // KeepAsIs together with id "p".
    state.progressState!!.cancel(trl("Cancelling"))
    // The cancel may run on another coroutine, so the wait is bounded at 5000 ms instead of
    // expecting the call to have already happened.
    assertEquals(NetworkProgressId("p") to LocalizableStringDto.KeepAsIs("CANCELLING"), withTimeout(5000) { cancelled.await() })
    // Cancels the manager's collectors, including any still collecting the remote progress flows.
    scope.cancel()
  }

  @Test
  fun `a finished remote progress stops its remote subscriptions`() = runBlocking {
    // Same Updating tool with progress id "p" as in the first test; only the progress service's
    // behaviour differs.
    val updating = ToolDescriptionDto(
      ToolId("IDEA-U"), "IntelliJ IDEA", "2025.1", BuildNumber("251.1"), null,
      ToolDescriptionDto.StateDto.Updating(LocalizableStringDto.KeepAsIs("Updating"), true, true, false, null, NetworkProgressId("p")),
      null, null, ChangeOptionsDescriptionDto(null, null, null, ChangeOptionsStatusDto.Ok, false), null, null, null, null,
      false, false, emptyList(), null, null, null, null)
    // onCompletion also runs when collection is cancelled, so this completes only once the manager
    // stops collecting getState.
    val released = CompletableDeferred<Unit>()
    val tools = fake<ToolManipulationService> { name, _ -> if (name.startsWith("getInstalledTool")) flowOf(updating) else emptyFlow<Nothing>() }
    // The remote flows stay open after the finished state, as a live subscription does.
    val progress = fake<NetworkProgressStateService> { name, _ ->
      when (name) {
        "getState" -> flow { emit(NetworkProgressState(LocalizableStringDto.KeepAsIs("Done"), totalSteps = 1, isFinished = true)); awaitCancellation() }
          .onCompletion { released.complete(Unit) }
        "getValue" -> flow { emit(1f); awaitCancellation() }
        else -> Unit
      }
    }
    val counterparts = fake<ToolCounterpartManager> { name, _ -> if (name == "getModel") MutableStateFlow(emptyMap<ChannelId, ChannelState>()) else null }
    val data = object : RemoteDataManager {
      override suspend fun getAll(ids: Iterable<DataIdDto>) = RemoteDataSnapshot(emptyMap())
    }
    // Every I18n call returns null.
    val i18n = fake<I18n> { _, _ -> null }
    val subscriptions = object : AvailableSubscriptionsProvider { override val state = MutableStateFlow(emptyList<Nothing>()) }
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    val manager = RemoteToolStateManager(tools, progress, data, counterparts, MutableStateFlow(i18n), scope, scope, subscriptions)

    val state = manager.getInstalledTool(ChannelId("c")).first { it != null }!!.state as ToolDescription.State.Updating
    // The finished flag from the remote state reaches the local progress state.
    assertEquals(true, state.progressState!!.state.value.isFinished)
    // Passes only if the manager cancels its remote subscription after seeing isFinished;
    // otherwise the flow stays suspended in awaitCancellation and this times out.
    withTimeout(5000) { released.await() }
    scope.cancel()
  }
}
