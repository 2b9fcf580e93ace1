/*
 * Wraps authenticated HTTP calls to a remote dev-environment API and returns each outcome as a
 * Kotlin Result. Each endpoint method builds a relative path and picks a serializer, then calls
 * getRequest, postRequest or deleteRequest. Those delegate to request, which opens a
 * DownloadManager session and puts the account's instance URL in front of the path. It runs the
 * call through withToken and retries once with a refreshed token on a 401. The raw bytes are then
 * parsed by decodeResponse using the shared jsonFormat. withToken and the three verb helpers
 * expect a DownloadSession in the coroutine context, which only request's withSession block
 * supplies, so they must not be called outside it.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.api.core.auth.LoginException
import com.jetbrains.toolbox.api.core.auth.OAuthToken
import com.jetbrains.toolbox.api.core.auth.PluginAuthManager
import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportLoginConfiguration
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.network.withSession
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Holds no per-call state; every method takes the account explicitly, so one instance can serve
 * several accounts.
 */
class SpaceportActions(
  private val authManager: PluginAuthManager<SpaceportAccount, SpaceportLoginConfiguration>,
  private val downloadManager: DownloadManager,
  private val logger: Logger
) {
  /**
   * Shared by encoding of request bodies and decoding of responses. ignoreUnknownKeys lets
   * responses carrying fields absent from the data classes still decode. A polymorphic type
   * handled here carries its type tag under "className" rather than the default "type".
   */
  private val jsonFormat = Json {
    prettyPrint = true
    ignoreUnknownKeys = true
    isLenient = true
    classDiscriminator = "className"
  }
  /**
   * The backslash keeps "$fields" a literal query parameter instead of a Kotlin string template,
   * as in the other URLs below.
   */
  private val warmupsUrl = "/api/http/rd/dev-env/warmups?\$fields=warmup(id),warmupScore"

  internal suspend fun fetchSpaceportDevEnvironments(account: SpaceportAccount): Result<List<DevEnv>> {
    val personalDevEnvUrl =
      "/api/http/rd/dev-env/personal?\$fields=data(id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories),resources(milliCpus,memoryMb,volumeGb),configurationSource(devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)),ideVersionDetails(version,build,quality(name,order)),delayedDeletion,access)"
    // The response object wraps the list; map unwraps it on success and passes a failure through
    // untouched.
    return this.getRequest(account, personalDevEnvUrl, DevEnvs.serializer()).map { it.data }
  }

  internal suspend fun fetchDevEnvConnectionData(
    account: SpaceportAccount,
    workspaceId: String
  ): Result<RdConnectionInfo?> {
    val personalDevEnvUrl = "/api/http/rd/workspaces/gateway-connection?workspace=id:$workspaceId"
    // The nullable serializer lets a JSON null body decode to a null result instead of failing.
    return this.getRequest(account, personalDevEnvUrl, RdConnectionInfo.serializer().nullable)
  }

  internal suspend fun fetchTemplates(account: SpaceportAccount): Result<List<Template>> {
    val url =
      "/api/http/rd/dev-conf/available?\$fields=data(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)"
    // The projection here matches the devConfiguration projection nested inside the dev-env URLs,
    // so templates and dev environments expose the same configuration fields.
    return this.getRequest(account, url, DevConfigurations.serializer()).map { it.data }
  }

  internal suspend fun fetchLastUsedParameters(
    account: SpaceportAccount,
    templateId: String
  ): Result<List<PersonalParameterMapping>> {
    val url = "/api/http/rd/dev-env/last-parameters?devConfId=$templateId"
    // The body is decoded as a top-level JSON array, not a wrapped object.
    return this.getRequest(account, url, ListSerializer(PersonalParameterMapping.serializer()))
  }

  internal suspend fun getSuitableWarmups(account: SpaceportAccount, templateId: String): Result<WarmupResult> {
    // postRequest accepts only a JsonObject, so the request is encoded to a JSON element and
    // narrowed with jsonObject. The second constructor argument is always an empty list here.
    val params =
      jsonFormat.encodeToJsonElement(WarmupsRequest.serializer(), WarmupsRequest(templateId, emptyList())).jsonObject
    return postRequest(account, warmupsUrl, params, WarmupResult.serializer())
  }

  internal suspend fun stopDevEnvironment(account: SpaceportAccount, devEnvId: String): Result<DevEnv> {
    val url =
      "/api/http/rd/dev-env/$devEnvId/hibernate?\$fields=id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories),resources(milliCpus,memoryMb,volumeGb),configurationSource(devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)),ideVersionDetails(version,build,quality(name,order)),delayedDeletion,access"
    // An empty JsonObject serializes to "{}", so the POST still sends a valid JSON body.
    val body = JsonObject(emptyMap())
    return postRequest(account, url, body, DevEnv.serializer())
  }

  internal suspend fun restartDevEnvironment(account: SpaceportAccount, devEnvId: String): Result<DevEnv> {
    val url =
      "/api/http/rd/dev-env/$devEnvId/restart?\$fields=id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories),resources(milliCpus,memoryMb,volumeGb),configurationSource(devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)),ideVersionDetails(version,build,quality(name,order)),delayedDeletion,access"
    val body = JsonObject(emptyMap())
    return postRequest(account, url, body, DevEnv.serializer())
  }

  internal suspend fun activateDevEnvironment(account: SpaceportAccount, devEnvId: String): Result<DevEnv> {
    val url =
      "/api/http/rd/dev-env/$devEnvId/activate?\$fields=id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories),resources(milliCpus,memoryMb,volumeGb),configurationSource(devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)),ideVersionDetails(version,build,quality(name,order)),delayedDeletion,access"
    val body = JsonObject(emptyMap())
    return postRequest(account, url, body, DevEnv.serializer())
  }

  internal suspend fun deleteDevEnvironment(account: SpaceportAccount, devEnvId: String): Result<DevEnv> {
    val url =
      "/api/http/rd/dev-env/$devEnvId?\$fields=id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories),resources(milliCpus,memoryMb,volumeGb),configurationSource(devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)),ideVersionDetails(version,build,quality(name,order)),delayedDeletion,access"
    // An empty query map is passed, so only the path and its $fields projection identify the
    // target.
    return deleteRequest(account, url, mapOf(), DevEnv.serializer())
  }

  internal suspend fun cancelDeletion(account: SpaceportAccount, devEnvId: String): Result<DevEnv> {
    val url =
      "/api/http/rd/dev-env/$devEnvId/cancel-deletion?\$fields=id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories),resources(milliCpus,memoryMb,volumeGb),configurationSource(devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)),ideVersionDetails(version,build,quality(name,order)),delayedDeletion,access"
    val body = JsonObject(emptyMap())
    return postRequest(account, url, body, DevEnv.serializer())
  }

  internal suspend fun generateName(account: SpaceportAccount): Result<String> {
    val generateNameUrl = "/api/http/rd/dev-env/generate-name"
    // String.serializer() expects a JSON string body; an empty body is turned into "" by
    // decodeResponse.
    return getRequest(
      account,
      generateNameUrl,
      String.serializer()
    )
  }

  internal suspend fun createDevEnvironment(
    account: SpaceportAccount,
    devConfigurationId: String,
    warmupSnapshotId: String,
    personalParameters: List<PersonalParameterMapping>?,
    reposWithBranch: List<RepoWithBranch>,
    name: String
  ): Result<DevEnvCreationResult> {
    val url = "/api/http/rd/dev-env"
    // A null personalParameters is sent as an empty list, so the encoded body always contains the
    // field.
    val devCreationDetails =
      RdCreateDevEnv(
        devConfDetails = CreateDevEnv(
          "RdCreateDevEnv.DevConfBased",
          devConfId = devConfigurationId,
          name = name,
          repos = reposWithBranch,
          personalParameters = personalParameters ?: emptyList(),
          warmupSnapshotId = warmupSnapshotId
        )
      )
    // Encoded with jsonFormat, so its classDiscriminator and other settings apply to the outgoing
    // body.
    val jsonObject =
      jsonFormat.encodeToJsonElement(RdCreateDevEnv.serializer(), devCreationDetails).jsonObject
    return this.postRequest(
      account,
      url,
      jsonObject,
      DevEnvCreationResult.serializer()
    )
  }

  internal suspend fun getFeatureFlags(account: SpaceportAccount): Result<List<String>> {
    val url = "/api/http/feature-flags/enabled"
    return this.getRequest(account, url, ListSerializer(String.serializer()))
  }

  internal suspend fun getTroubleshootingEndpoint(
    account: SpaceportAccount,
    devEnvId: String
  ): Result<ReportInit> {
    val url = "/api/http/rd/troubleshooting/init?devEnvId=${devEnvId}"
    return this.getRequest(account, url, ReportInit.serializer())
  }

  internal suspend fun getRepoBranches(account: SpaceportAccount, repositoryId: String, branchQuery: String = ""): Result<List<String>> {
    // With the default empty branchQuery, the URL ends in "branchSubstring=" with no value.
    val url = "/api/http/rd/repo-connections/branches?repositoryId=${repositoryId}&branchSubstring=${branchQuery}"
    return this.getRequest(account, url, RepoBranchesResponse.serializer()).map { it.data }
  }

  internal suspend fun getMyParameters(account: SpaceportAccount): Result<List<UserParameter>> {
    val url = "/api/http/rd/personal-parameters"
    return this.getRequest(account, url, ListSerializer(UserParameter.serializer()))
  }

  internal suspend fun createNewParameter(account: SpaceportAccount, key: String, value: String): Result<String> {
    val url = "/api/http/rd/personal-parameters"
    val newData = NewPersonalParameterData(key = key, value = value)
    val creationData = CreatePersonalParameterRequest(newData)
    val jsonObject =
      jsonFormat.encodeToJsonElement(CreatePersonalParameterRequest.serializer(), creationData).jsonObject
    // The response is decoded as a JSON string, the same way as in generateName.
    return this.postRequest(account, url, jsonObject, String.serializer())
  }


  /**
   * Turns raw response bytes into T and substitutes a placeholder when the body is empty. For
   * example, an empty body with String.serializer() becomes "\"\"" and decodes to "". An empty
   * body with any other serializer becomes "{}", which decodes only if every field of T has a
   * default. It fails for list serializers, since "{}" is not an array.
   */
  private fun <T> decodeResponse(response: ByteArray, serializer: KSerializer<T>): T {
    val jsonListString =
      if (response.isEmpty() && serializer == String.serializer()) {
        // an empty body of a string response decodes as an empty JSON string
        "\"\""
      } else if (response.isEmpty()) {
        "{}"
      } else {
        response.decodeToString()
      }
    return try {
      jsonFormat.decodeFromString(serializer, jsonListString)
    } catch (e: SerializationException) {
      // The whole body text is logged before rethrowing. Callers use Result.map, which rethrows
      // exceptions from its transform, so a decoding error escapes as a thrown exception rather
      // than a failed Result.
      logger.warn("Failed to decode response: $jsonListString")
      throw e
    }
  }

  /**
   * checkNotNull throws IllegalStateException if no DownloadSession is in the context; inside
   * request's withSession block one is present.
   */
  private suspend fun <T> getRequest(
    account: SpaceportAccount,
    url: String,
    serializer: KSerializer<T>
  ): Result<T> {
    return request(account, url) { token, resolvedUrl ->
      checkNotNull(currentCoroutineContext()[DownloadSession]).get(resolvedUrl, token)
    }.map { decodeResponse(it, serializer) }
  }

  private suspend fun <T> postRequest(
    account: SpaceportAccount,
    url: String,
    body: JsonObject,
    serializer: KSerializer<T>
  ): Result<T> {
    // The JsonObject is sent as its JSON text via toString().
    return request(account, url) { token, resolvedUrl ->
      checkNotNull(currentCoroutineContext()[DownloadSession]).post(resolvedUrl, token, body.toString())
    }.map { decodeResponse(it, serializer) }
  }

  private suspend fun <T> deleteRequest(
    account: SpaceportAccount,
    url: String,
    query: Map<String, String>,
    serializer: KSerializer<T>
  ): Result<T> {
    return request(account, url) { token, resolvedUrl ->
      checkNotNull(currentCoroutineContext()[DownloadSession]).delete(resolvedUrl, token, query)
    }.map { decodeResponse(it, serializer) }
  }

  /**
   * Runs one HTTP exchange with token handling and converts outcomes into a Result of the raw body
   * bytes. The block receives the token and the full URL and must return the DownloadResult with
   * the body.
   */
  private suspend fun request(
    account: SpaceportAccount,
    url: String,
    block: suspend (OAuthToken, String) -> Pair<DownloadResult, ByteArray>
  ): Result<ByteArray> {
    return downloadManager.withSession {
      // Plain concatenation, so each relative path starts with "/" and the instance URL is
      // expected without a trailing slash.
      val resolvedUrl = account.instanceUrl + url

      try {
        // The first attempt uses whatever token getToken returns without forcing a refresh.
        val (res, body) = withToken(account) { block(it, resolvedUrl) }
        val (result, data) =
          if (res is DownloadResult.Failed && res.code == 401) {
            logger.info(
              "Failed to fetch data by url: $resolvedUrl, ${res.error}, trying to refresh token and retry"
            )
            withToken(account, true) { block(it, resolvedUrl) }
          } else {
            Pair(res, body)
          }

        if (result is DownloadResult.Failed) {
          errorResult("Failed to fetch data by url: $resolvedUrl, ${result.error}")
        }
        if (result is DownloadResult.NotConnected) {
          errorResult("Could not connect to $resolvedUrl, ${result.error}")
        }
        Result.success(data)
      } catch (e: CancellationException) {
        throw e
      } catch (err: Throwable) {
        Result.failure(err)
      }
    }
  }

  /**
   * Fetches a token for the account, optionally forcing a refresh, and runs block with it. Both
   * token retrieval and block execute on Dispatchers.IO. On an ExecutionException it logs the
   * error, logs the account out for login-type root causes, and rethrows.
   */
  private suspend fun <T> withToken(
    account: SpaceportAccount,
    forceRefresh: Boolean = false,
    block: suspend (OAuthToken) -> T
  ): T {
    // Fails fast with IllegalStateException if called outside a DownloadSession, before any token
    // is requested.
    requireSession()
    try {
      return withContext(Dispatchers.IO) {
        val token = authManager.getToken(account.id, forceRefresh)
        block(token)
      }
    } catch (ex: ExecutionException) {
      logger.warn(ex.cause ?: ex) { "Exception while getting token for ${account.id}" }
      // Looks two levels down. For example, an ExecutionException wrapping some exception that
      // wraps a LoginException triggers logout. A LoginException as the direct cause does not.
      val cause = ex.cause?.cause
      if (cause is LoginRequiredException || cause is LoginException) {
        logger.warn(cause) { "Failed to connect for account ${account.id}" }
        authManager.logout(account.id)
      }
      // The original exception is rethrown even after logout, so request reports the call as a
      // failure.
      throw ex
    }
  }

  /**
   * Guard used by withToken. It checks only that a session is present and does not return it.
   */
  private suspend fun requireSession() {
    check(currentCoroutineContext()[DownloadSession] != null) { "No DownloadSession in context" }
  }

}
