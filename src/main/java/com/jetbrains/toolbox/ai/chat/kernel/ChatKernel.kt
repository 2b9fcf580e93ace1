/*
 * Runs one chat turn against a language model and executes the functions the model requests,
 * recording every step in a ChatStorageEntity through kernel transactions. performChatInteraction
 * checks that a worker exists, then sendData streams response chunks into the in-progress
 * assistant message. performFunctionCall runs the requested functions one after another and turns
 * each update event into a function response message keyed by function id. Interactive requests
 * become chat messages whose answer is awaited through a reactive query. Each function response is
 * marked completed at the end, and a cancelled or failed call records a failure event first.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.ai.chat.entities.ChatInternalStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import com.jetbrains.toolbox.ai.chat.model.LlmResponse
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionResultContent
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionCallProcess
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionUpdateEvent
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestState
import fleet.kernel.change
import fleet.kernel.rete.asQuery
import fleet.kernel.rete.first
import fleet.kernel.rete.mapNotNullMaybe
import fleet.kernel.transactor
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.onCompletion
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

object ChatKernel {

  suspend fun performChatInteraction(
    client: AiClientGateway,
    session: ChatSessionEntity,
    storage: ChatStorageEntity
  ) {
    // Only the worker's presence is checked here; the worker itself is never passed on.
    val worker = ChatInternalStateEntity.singleOrNull()?.worker
    if (worker == null) {
      Logger.error { "Chat worker is not available yet, ignoring message send" }
      return
    }
    // The full stored history is sent, not just the newest message.
    sendData(client, storage, session.llm, storage.messages)
  }

  suspend fun performFunctionCall(session: ChatSessionEntity, storage: ChatStorageEntity, functionsToCall: List<ChatMessage.FunctionCall>) {
    coroutineScope {
      functionsToCall.forEach { fn ->
        try {
          val callProcess = callFunction(fn)
          // The inner coroutineScope returns only after collection ends, so each function's
          // updates are fully applied before the next function in the list starts.
          val updatesJob = coroutineScope { launch {
            callProcess.updates.collect { update ->
              when (update) {
                is LlmFunctionUpdateEvent.Error -> {
                  applyResponseUpdate(storage, fn, FunctionResponseEvent.FailureEvent(update.reason))
                }
                is LlmFunctionUpdateEvent.Response -> {
                  // Only text parts are kept, joined by newlines: parts "a" and "b" become "a\nb",
                  // and any other content kind is dropped.
                  val text = update.result.filterIsInstance<FunctionResultContent.Text>().joinToString("\n") { it.text }
                  applyResponseUpdate(storage, fn, FunctionResponseEvent.TextResponseEvent(text))
                }
                is LlmFunctionUpdateEvent.Progress -> {
                  applyResponseUpdate(storage, fn, FunctionResponseEvent.ProgressBarEvent(update.progress))
                }
                is LlmFunctionUpdateEvent.InteractiveRequest -> {
                  // This suspends the collector until the request leaves the Requested state,
                  // because the called method's scope waits for its launched job.
                  createAndWaitChatRequest(storage, update)
                }
              }
            }
          } }
          updatesJob.join()
        }
        catch (e: CancellationException) {
          Logger.warn { "Cancelling function call" }
          // NonCancellable lets the failure write run inside an already cancelled coroutine; the
          // rethrow afterwards keeps the cancellation propagating.
          withContext(NonCancellable) {
            transactor().changeAsync {
              val error = FunctionResponseEvent.FailureEvent("Function call has been cancelled")
              storage.updateLastResponseOrCreateNew(fn.functionId, { it.copy(lastResponse = error) }, { ChatMessage.FunctionResponse(it, fn.functionId, error, externalId = fn.externalId) })
            }
          }
          throw e
        }
        catch (t: Throwable) {
          // Other errors are recorded but not rethrown, so the remaining functions still run.
          Logger.warn(t) { "Error while processing function ${fn.functionId}: ${t.message}" }
          withContext(NonCancellable) {
            transactor().changeAsync {
              val error = FunctionResponseEvent.FailureEvent(t.message ?: "Unknown error")
              storage.updateLastResponseOrCreateNew(fn.functionId, { it.copy(lastResponse = error) }, { ChatMessage.FunctionResponse(it, fn.functionId, error, externalId = fn.externalId) })
            }
          }
        } finally {
          // Always mark the response as completed, even when the call was cancelled
          withContext(NonCancellable) {
            transactor().changeAsync {
              // If no update ever arrived for this function, this creates a completed response
              // carrying EmptyResponse; otherwise it only sets completed on the existing one.
              storage.updateLastResponseOrCreateNew(fn.functionId, { it.copy(completed = true) }, { ChatMessage.FunctionResponse(it, fn.functionId, FunctionResponseEvent.EmptyResponse, true, fn.externalId) })
            }
          }
        }
      }
    }
  }

  private suspend fun applyResponseUpdate(storage: ChatStorageEntity, call: ChatMessage.FunctionCall, state: FunctionResponseEvent) {
    change {
      storage.updateLastResponseOrCreateNew(call.functionId, { it.copy(lastResponse = state) }, { ChatMessage.FunctionResponse(it, call.functionId, state, externalId = call.externalId) })
    }
  }

  /**
   * A fresh UUID ties the appended message to the state awaited below; the enclosing scope waits
   * for the launched job before returning it.
   */
  private suspend fun createAndWaitChatRequest(storage: ChatStorageEntity, request: LlmFunctionUpdateEvent.InteractiveRequest): Job = coroutineScope {
    val id = UUID.randomUUID().toString()
    change {
      storage.appendRawMessage { order -> ChatMessage.FunctionInteractiveRequest(order, id, request.request.message, request.request.state) }
    }
    launch {
      try {
        val state = waitForResponse(storage, id)
        // The answer is passed back to the request so the running function process can see it.
        change { request.request.updateState(state) }
      }
      catch (e: CancellationException) {
        withContext(NonCancellable) {
          transactor().changeAsync {
            request.request.updateState(InteractiveRequestState.Cancelled)
            // Both the request object and the stored chat message are set to Cancelled, so the UI
            // does not keep showing the request as pending.
            storage.updateInteractiveRequest(id) { it.copy(state = InteractiveRequestState.Cancelled) }
          }
        }
        throw e
      }
    }
  }

  private suspend fun waitForResponse(storage: ChatStorageEntity, id: String): InteractiveRequestState {
    // The query is re-evaluated as storage changes, and first suspends until a message with this
    // id exists and its state is no longer Requested.
    val response = storage.asQuery().mapNotNullMaybe { it.messages.requestWithId(id) }.first { it.state !is InteractiveRequestState.Requested }
    return response.state
  }

  private fun List<ChatMessage>.requestWithId(id: String): ChatMessage.FunctionInteractiveRequest? {
    return filterIsInstance<ChatMessage.FunctionInteractiveRequest>().firstOrNull { it.id == id }
  }

  private suspend fun sendData(client: AiClientGateway, storage: ChatStorageEntity, profile: LLMPointer, messages: List<ChatMessage>) {
    // Each text chunk is appended to cur, and the whole accumulated content is written each time,
    // not only the new piece.
    var cur = ChatResponseStrip()
    // Only enabled functions are offered to the model.
    val functions = LlmFunctionEntity.all().filter { it.info.enabled }
    // onCompletion runs on normal end, error and cancellation alike; NonCancellable makes sure the
    // done flag is still written after a cancel.
    client.chat(profile, messages, functions).onCompletion {
        withContext(NonCancellable) {
          change { storage.assistantProgressDone() }
        }
      }.collect { chunk ->
        change {
          when (chunk) {
            is LlmResponse.Message -> {
              cur = cur.append(chunk.text)
              storage.updateAssistantInProgressResponse(cur.content, cur.speed)
            }
            is LlmResponse.FunctionCall -> {
              storage.updateAssistantInProgressFunctionCall(chunk.text, chunk.name, chunk.id)
            }
          }
        }
      }
  }

}

/**
 * Blank arguments are parsed as "{}". Text that is not a JSON object throws, which
 * performFunctionCall records as a failure. An unknown id yields a failed process instead of an
 * exception.
 */
private suspend fun callFunction(functionCall: ChatMessage.FunctionCall): LlmFunctionCallProcess {
    return LlmFunctionEntity.findForId(functionCall.functionId)?.let { functionEntity ->
        functionEntity.call(Json.parseToJsonElement(functionCall.text.ifBlank { "{}" }).jsonObject)
    } ?: LlmFunctionCallProcess.failed("Function not found")
}
