/*
 * Defines an asynchronous answering contract: implementers answer a raw string under a name, while
 * default methods build that string from a Prompt, post-process replies, absorb
 * unprocessable-content rejections and time calls.
 */
package ai.grazie.code.indexing.provider

import ai.grazie.model.cloud.exceptions.HTTPStatusException

interface LLMExecutor {
    suspend fun answer(input: String, name: String, overrideModelId: String? = null, length: Long? = null): String

    suspend fun <T : Any> answer(prompt: Prompt<T>, context: T, overrideModelId: String? = null, length: Long? = null): String = prompt.run {
        // Resolves the template against context, sends it under the prompt class's simple name,
        // then applies processAnswer to the raw reply.
        processAnswer(resolve(context).let { answer(it, prompt::class.simpleName!!, overrideModelId, length) })
    }

    // Returns null when the service rejects the prompt as unprocessable content.
    suspend fun <T : Any> tryAnswer(prompt: Prompt<T>, context: T, overrideModelId: String? = null): String? = try {
        answer(prompt, context, overrideModelId)
    } catch (e: HTTPStatusException.UnprocessableContent) {
        GrazieLLMExecutor.logger.warning(e) { prompt.resolve(context) }
        null
    }

    suspend fun <T : Any> tryAnswerWithPrompt(prompt: Prompt<T>, context: T, overrideModelId: String? = null): AnswerWithPrompt? {
        val ts = System.currentTimeMillis()
        val response = tryAnswer(prompt, context, overrideModelId) ?: return null
        // Elapsed time covers the whole tryAnswer call; the prompt is resolved again for the
        // record.
        return AnswerWithPrompt(response, prompt.resolve(context), prompt::class.simpleName!!, System.currentTimeMillis() - ts)
    }
}
