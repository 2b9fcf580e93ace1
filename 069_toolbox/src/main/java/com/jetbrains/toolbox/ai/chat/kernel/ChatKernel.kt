/*
 * Drives a chat turn against an AI client and runs the function calls the model asks for, writing
 * every outcome into a ChatStorageEntity through kernel transactions. performChatInteraction
 * checks that a chat worker exists, then sendData streams the reply and writes the growing
 * response after each event. performFunctionCall runs calls one after another, and
 * FunctionUpdateCollector turns each call's update stream into applyResponseUpdate writes. For
 * interactive requests the collector calls createAndWaitChatRequest, which posts a request message
 * and suspends in waitForResponse until that message's state leaves Requested. Storage writes made
 * during cancellation run under NonCancellable so they still complete.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.ai.chat.entities.ChatInternalStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.ChatMessage.FunctionInteractiveRequest
import com.jetbrains.toolbox.ai.chat.message.ChatMessage.FunctionResponse
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionUpdateEvent
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestState
import fleet.kernel.change
import fleet.kernel.rete.asQuery
import fleet.kernel.rete.first
import fleet.kernel.rete.mapNotNullMaybe
import fleet.kernel.transactor
import java.util.concurrent.CancellationException
import kotlin.uuid.Uuid
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

object ChatKernel {
    suspend fun performChatInteraction(client: AiClientGateway, session: ChatSessionEntity, storage: ChatStorageEntity) {
        val entity = ChatInternalStateEntity.singleOrNull()
        // If there is no internal state entity, or it has no worker, the message is dropped with
        // an error log and nothing is sent.
        entity?.worker ?: run {
            Logger.error { "Chat worker is not available yet, ignoring message send" }
            return
        }
        // The whole stored message history is sent, not just the newest message.
        sendData(client, storage, session.llm, storage.messages)
    }

    suspend fun performFunctionCall(session: ChatSessionEntity, storage: ChatStorageEntity, functionsToCall: List<ChatMessage.FunctionCall>) {
        coroutineScope {
            // each call has own state
            for (functionToCall in functionsToCall) {
                // Cancellation must be caught before the general Throwable branch: it records a
                // failure state and is rethrown, whereas any other error is logged, stored and
                // swallowed so the loop goes on to the next function.
                try {
                    Logger.debug { "Function call ${functionToCall.functionId} --->" }
                    val callProcess = callFunction(functionToCall)
                    // Collection runs in a child job that is joined at once, so calls are
                    // processed strictly one after another and each call's updates finish before
                    // the next call starts.
                    val updatesJob = launch { callProcess.updates.collect(FunctionUpdateCollector(storage, functionToCall)) }
                    updatesJob.join()
                } catch (cancellation: CancellationException) {
                    Logger.warn { "Cancelling function call" }
                    // NonCancellable lets the transaction run even though this coroutine is
                    // already cancelled; without it the write would itself be cancelled.
                    withContext(NonCancellable) {
                        val cancellationEvent = FunctionResponseEvent.FailureEvent("Function call has been cancelled")
                        transactor().changeAsync {
                            // The first lambda replaces the state of the function's latest
                            // response, and the second builds a new response at the given order
                            // carrying the failure state.
                            storage.updateLastResponseOrCreateNew(this, functionToCall.functionId, updateOldResponse = { lastResponse ->
                                lastResponse.copy(state = cancellationEvent)
                            }, createNewResponse = { order ->
                                FunctionResponse(
                                    order = order,
                                    externalId = functionToCall.externalId,
                                    functionId = functionToCall.functionId,
                                    state = cancellationEvent
                                )
                            })
                        }
                    }
                    throw cancellation
                } catch (error: Throwable) {
                    Logger.warn(error) { "Error while processing function ${functionToCall.functionId}: ${error.message}" }
                    withContext(NonCancellable) {
                        // A null exception message is stored as "Unknown error".
                        val errorMessage = FunctionResponseEvent.FailureEvent(error.message ?: "Unknown error")
                        transactor().changeAsync {
                            storage.updateLastResponseOrCreateNew(this, functionToCall.functionId, updateOldResponse = { lastResponse ->
                                lastResponse.copy(state = errorMessage)
                            }, createNewResponse = { order ->
                                FunctionResponse(
                                    order = order,
                                    externalId = functionToCall.externalId,
                                    functionId = functionToCall.functionId,
                                    state = errorMessage
                                )
                            })
                        }
                    }
                } finally {
                    Logger.debug { "<--- end of function call" }
                    // Runs after success, error and cancellation alike, so after a failure write
                    // this one follows; it flags the latest response isEmpty or adds an
                    // EmptyResponse entry flagged isEmpty.
                    withContext(NonCancellable) {
                        transactor().changeAsync {
                            storage.updateLastResponseOrCreateNew(this, functionToCall.functionId, updateOldResponse = { lastResponse ->
                                lastResponse.copy(isEmpty = true)
                            }, createNewResponse = { order ->
                                FunctionResponse(
                                    order = order,
                                    externalId = functionToCall.externalId,
                                    functionId = functionToCall.functionId,
                                    state = FunctionResponseEvent.EmptyResponse,
                                    isEmpty = true
                                )
                            })
                        }
                    }
                }

            }
        }
    }

    /**
     * FunctionUpdateCollector calls this for each error, text or progress event; in one change it
     * replaces the state of the call's latest response or creates a response carrying the call's
     * externalId and functionId.
     */
    internal suspend fun applyResponseUpdate(storage: ChatStorageEntity, call: ChatMessage.FunctionCall, state: FunctionResponseEvent) {
        change {
            storage.updateLastResponseOrCreateNew(this, call.functionId, updateOldResponse = { lastResponse ->
                lastResponse.copy(state = state)
            }, createNewResponse = { order ->
                FunctionResponse(order = order, externalId = call.externalId, functionId = call.functionId, state = state)
            })
        }
    }


    /**
     * coroutineScope does not return until the launched waiter completes, so this call suspends
     * until the request is resolved or cancelled, and the Job handed back has already finished.
     */
    internal suspend fun createAndWaitChatRequest(storage: ChatStorageEntity, request: LlmFunctionUpdateEvent.InteractiveRequest): Job {
        return coroutineScope {
            // A random id links the chat message to the waiter, which finds the message again by
            // this id in the storage's messages.
            val requestId = Uuid.random().toString()
            change {
                storage.appendRawMessage(this) { order ->
                    FunctionInteractiveRequest(
                        order = order,
                        id = requestId,
                        message = request.request.message,
                        state = request.request.state,
                    )
                }
            }

            launch {
                try {
                    waitForResponse(storage, requestId)
                } catch (cancellation: CancellationException) {
                    // mark the request as cancelled both at the function and in the chat
                    withContext(NonCancellable) {
                        // The function-side request and the chat message are both set to Cancelled
                        // inside the same transaction.
                        transactor().changeAsync {
                            request.request.updateState(this, InteractiveRequestState.Cancelled)
                            storage.updateInteractiveRequest(this, requestId) { chatRequest ->
                                chatRequest.copy(state = InteractiveRequestState.Cancelled)
                            }
                        }
                    }
                    throw cancellation
                }
            }
        }
    }

    internal suspend fun waitForResponse(storage: ChatStorageEntity, requestId: String): InteractiveRequestState {
        val query = storage.asQuery()
        val mapNotNullMaybe = query.mapNotNullMaybe { requestWithId(it.messages, requestId) }
        // requestWithId yields null while no message has this id; the wait ends with the first
        // matching request whose state is anything other than Requested, for example Cancelled.
        val res = mapNotNullMaybe.first { it.state !is InteractiveRequestState.Requested }
        return res.state
    }

    private fun requestWithId(
        messages: List<ChatMessage>,
        requestId: String
    ): ChatMessage.FunctionInteractiveRequest? {
        // With duplicate ids the earliest message in list order wins; no match gives null.
        return messages.filterIsInstance<ChatMessage.FunctionInteractiveRequest>().firstOrNull { it.id == requestId }
    }

    private suspend fun sendData(client: AiClientGateway, storage: ChatStorageEntity, profile: LLMPointer, messages: List<ChatMessage>) {
        var strip = ChatResponseStrip()
        // Only functions whose info marks them enabled are offered to the model.
        val functions = LlmFunctionEntity.all().filter { it.info.enabled }

        Logger.trace { "Sending data to assistant" }
        // onCompletion receives null on a normal end and the exception on failure or cancellation,
        // so finishResponse learns how the stream ended.
        client.chat(profile, messages, functions)
            .onCompletion { cause ->
                change { storage.finishResponse(this, cause) }
            }
            .collect { event ->
                // the strip accumulates the streamed response
                strip = strip.append(event)
                // Each write stores the whole accumulated strip, so after every event storage
                // holds the full response so far rather than a delta.
                change { storage.updateResponse(this, strip) }
            }
    }
}
