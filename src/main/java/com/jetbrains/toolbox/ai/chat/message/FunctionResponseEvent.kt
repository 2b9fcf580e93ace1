/*
 * Sealed, serializable set of function-call results, with each variant deriving its responseText
 * in its own way.
 */
package com.jetbrains.toolbox.ai.chat.message

import kotlinx.serialization.Serializable

@Serializable
sealed interface FunctionResponseEvent {

    val responseText: String

    @Serializable
    data class TextResponseEvent(private val text: String) : FunctionResponseEvent {

        override val responseText: String
            get() = text

    }

    @Serializable
    data class FailureEvent(private val error: String) : FunctionResponseEvent {

        /**
         * Wraps the stored error, so "timeout" becomes "Function returned error: timeout".
         */
        override val responseText: String
            get() = "Function returned error: $error"

    }

    @Serializable
    data object EmptyResponse : FunctionResponseEvent {

        /**
         * Always empty text for this variant.
         */
        override val responseText: String
            get() = ""

    }

    @Serializable
    data class ProgressBarEvent(val progress: Float) : FunctionResponseEvent {

        /**
         * Ignores progress: every value, even 0.5, yields the same success message.
         */
        override val responseText: String
            get() = "Function successfully finished"

    }

}
