package ai.grazie.api.gateway.client

import ai.grazie.utils.attributes.Attributes
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.llm.chat.tool.LLMTool
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.dto.v8.LLMProfileDTO
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.json.JSON
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject

/**
 * The client of the AI service's gateway at [serverUrl]: the language models (chat, profiles) and
 * the authorization (tokens).
 */
class SuspendableAPIGatewayClient(
  serverUrl: String,
  client: SuspendableHTTPClient,
  authType: AuthType = AuthType.User,
  json: JSON = JSON.Default,
) : SuspendableCloudClient(serverUrl, authType, client, json) {
  /** The language models. */
  val llm: LLM = LLM()

  fun llm(): LLM = llm

  fun auth(): Auth = Auth()

  inner class LLM {
    val v8: V8 = V8()

    fun v8(): V8 = v8

    /** The current version of the model endpoints. */
    inner class V8 {
      /**
       * Streams the model's answer to the chat that [block] describes: text pieces and tool calls,
       * in order.
       */
      suspend fun chat(block: ChatRequestBuilder.() -> Unit): Flow<LLMStreamData> {
        val request = ChatRequestBuilder().apply(block).build()
        val body = json.string(ChatRequest.serializer(), request).toByteArray()
        return httpClient.stream(url("llm/v8/chat/stream"), body, options()).map { event ->
          json.parse(LLMStreamData.serializer(), event)
        }
      }

      /** Streams the answer of the [model] to the [chat] under the [prompt] id, with the model parameters the [attributes] give. */
      suspend fun chat(prompt: LLMPromptID, model: LLMProfileID, chat: LLMChat, attributes: Attributes): Flow<LLMStreamData> = chat {
        setPrompt(prompt)
        setProfile(model)
        setMessages(chat)
        setParameters(attributes.toJson())
      }

      /** The model profiles the user may use. */
      suspend fun profilesV8(): List<LLMProfileDTO> {
        val response = httpClient.get(url("llm/v8/profiles"), options())
        return json.parse(ListSerializer(LLMProfileDTO.serializer()), response.content ?: "[]")
      }
    }
  }

  /** The request of a chat: what the builder sets. */
  class ChatRequestBuilder {
    private var prompt: LLMPromptID? = null
    private var profile: LLMProfileID? = null
    private var chat: LLMChat = LLMChat(emptyList())
    private var tools: List<LLMTool>? = null
    private var functions: List<LLMTool>? = null
    private var parameters: JsonObject? = null

    fun setPrompt(prompt: LLMPromptID) {
      this.prompt = prompt
    }

    fun setProfile(profile: LLMProfileID) {
      this.profile = profile
    }

    fun setMessages(chat: LLMChat) {
      this.chat = chat
    }

    fun setTools(tools: List<LLMTool>?) {
      this.tools = tools
    }

    /** The legacy functions; null for none. */
    fun setFunctions(functions: List<LLMTool>?) {
      this.functions = functions
    }

    /** Model parameters (temperature and the like) by name. */
    fun setParameters(parameters: JsonObject?) {
      this.parameters = parameters
    }

    internal fun build(): ChatRequest = ChatRequest(
      prompt = checkNotNull(prompt) { "The chat request has no prompt id" }.id,
      profile = checkNotNull(profile) { "The chat request has no profile" }.id,
      chat = chat,
      tools = tools,
      functions = functions,
      parameters = parameters,
    )
  }

  @Serializable
  internal class ChatRequest(
    val prompt: String,
    val profile: String,
    val chat: LLMChat,
    val tools: List<LLMTool>? = null,
    val functions: List<LLMTool>? = null,
    val parameters: JsonObject? = null,
  )

  /** The tokens of the AI service. */
  inner class Auth {
    /**
     * A fresh token in place of the one this client is authorized with; null when the service no
     * longer accepts it.
     */
    suspend fun refresh(): String? = try {
      val response = httpClient.send(url("auth/v5/refresh"), ByteArray(0), options())
      response.content?.let { json.parse(TokenResponse.serializer(), it).token }
    }
    catch (e: ai.grazie.model.cloud.exceptions.HTTPStatusException.Unauthorized) {
      null
    }

    /** A token for the user of the JetBrains Account [idToken], under the licence [licenseId]. */
    suspend fun getAccess(idToken: String, licenseId: String?): TokenResponse {
      val body = json.string(AccessRequest.serializer(), AccessRequest(idToken, licenseId)).toByteArray()
      val response = httpClient.send(url("auth/v5/access"), body, options())
      return json.parse(TokenResponse.serializer(), checkNotNull(response.content) { "No token in the answer" })
    }
  }

  @Serializable
  internal class AccessRequest(val idToken: String, val licenseId: String?)

  @Serializable
  class TokenResponse(val token: String)
}
