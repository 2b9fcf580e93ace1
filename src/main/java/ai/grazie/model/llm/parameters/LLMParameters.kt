package ai.grazie.model.llm.parameters

import ai.grazie.utils.attributes.Attributes

/** The model parameters a chat request may set. */
object LLMParameters {
    val temperature: Attributes.Key = Attributes.Key("temperature")
    val responseFormat: Attributes.Key = Attributes.Key("response_format")
}
