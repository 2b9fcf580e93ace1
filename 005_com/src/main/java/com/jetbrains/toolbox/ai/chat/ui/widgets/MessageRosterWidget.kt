package com.jetbrains.toolbox.ai.chat.ui.widgets

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent
import org.tinylog.kotlin.Logger

/**
 * Convert entity messages List into widgets list
 */
fun ChatStorageEntity.toRosterWidgets(): List<Pair<MessageRosterWidget, Boolean>> = buildList {
    // Messages are folded in order. Function calls and responses merge into earlier widgets, so
    // there can be fewer widgets than messages. An empty message list gives an empty result.
    messages.forEach { message ->
        when (message) {
            is ChatMessage.User -> add(MessageRosterWidget.UserWidget(message.text))
            is ChatMessage.System -> add(MessageRosterWidget.SystemWidget(message.text))
            is ChatMessage.AssistantInProgress -> add(
                MessageRosterWidget.AssistantInProgressWidget(
                    message.text,
                    message.generationSpeed
                )
            )

            is ChatMessage.AssistantCompleted -> add(
                MessageRosterWidget.AssistantCompletedWidget(
                    message.text
                )
            )

            is ChatMessage.FunctionCall -> {
                // if message is FunctionCall, then we take the last FunctionCallWidget (or start a new one)
                val functionWidget = findLastFunctionWidget()?.also { remove(it) }
                    ?: MessageRosterWidget.FunctionCallWidget(emptyMap())
                // A repeated functionId overwrites its earlier call info, so that call is reset to
                // not completed with an empty response.
                val newCallsInfo =
                    functionWidget.callsInfo + (message.functionId to message.toCallInfo())
                // The widget was removed above, so it is re-added at the end of the list, after
                // any interactive request widgets that had followed it.
                add(functionWidget.copy(callsInfo = newCallsInfo))
            }

            is ChatMessage.FunctionResponse -> {
                // if message is FunctionResponse, then we take the last FunctionCallWidget, who
                // is responsible for the function with functionId.
                val functionWidget = findLastFunctionWidget()
                // Only the last function widget is searched, so a response whose call sits in an
                // earlier widget is not found.
                val callInfo = functionWidget?.let { it.callsInfo[message.functionId] }
                if (functionWidget == null || callInfo == null) {
                    // A response without a matching call is dropped rather than creating a widget
                    // of its own.
                    Logger.error { "Function response cannot be bound to function call. Skipped" }
                    // Skips only this message; later messages are still processed.
                    return@forEach
                }

                // get updated function call info of functions that triggered the usage of response
                val newCallInfo = callInfo.copy(
                    completed = message.completed,
                    lastResponse = message.lastResponse
                )

                // replace it in the map
                val newCallsInfo =
                    (functionWidget.callsInfo - message.functionId) + (message.functionId to newCallInfo)

                // apply changes to data class by calling copy and replacing in current list
                val index = this@buildList.indexOf(functionWidget)
                // Removing and then inserting at the same index keeps the widget in place, unlike
                // a new call, which moves it to the end.
                this@buildList.remove(functionWidget)
                this@buildList.add(index, functionWidget.copy(callsInfo = newCallsInfo))
            }

            is ChatMessage.FunctionInteractiveRequest -> add(
                MessageRosterWidget.InteractiveRequestWidget(
                    renderToCompose(
                        message,
                        this@toRosterWidgets
                    )
                )
            )
        }
    }
}.let { widgetsList -> widgetsList.mapIndexed { index, item -> Pair(item, index == widgetsList.lastIndex) } }

/**
 * Finds the last FunctionCallWidget, skipping trailing interactive request widgets.
 */
private fun List<MessageRosterWidget>.findLastFunctionWidget(): MessageRosterWidget.FunctionCallWidget? =
    dropLastWhile { it is MessageRosterWidget.InteractiveRequestWidget }
        .lastOrNull() as? MessageRosterWidget.FunctionCallWidget

/**
 * Convert FunctionCall entity to its call info.
 */
private fun ChatMessage.FunctionCall.toCallInfo(): FunctionCallInfo = FunctionCallInfo(
    functionName = info.name,
    functionGroup = info.group,
    completed = false,
    lastResponse = FunctionResponseEvent.EmptyResponse
)
