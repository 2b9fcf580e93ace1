/*
 * Fetches JCP feature flags for an account in a fixed chain: resolve the JCP base URL, get an
 * org-service token, GET an org users info JWT with it, then get a jcp-user-management token and
 * POST that JWT to the feature-flags endpoint. Failures come back as a JcpFlagsResult.Failure with
 * a reason instead of escaping. The private JcpFlagsFetchFailure carries that reason from helper
 * methods up to fetchFlags. Before any generic catch handles an exception, coroutine activity is
 * checked, so cancellation still propagates.
 */
package com.jetbrains.toolbox.jcp.impl

import com.jetbrains.app.daemon.endpoints.jcp.client.daemonJcpApi
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.jcp.JcpFeatureFlagsClient
import com.jetbrains.toolbox.jcp.model.JcpFlagsResult
import com.jetbrains.toolbox.jcp.model.OrgFlags
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

class JcpFeatureFlagsClientImpl(
  private val httpClient: HttpClient,
  private val accountManager: AccountManager,
  private val settingsManager: SettingsManager,
) : JcpFeatureFlagsClient {

  /**
   * ignoreUnknownKeys lets the response decode even when the server sends fields that
   * FeatureFlagsResponseBody does not declare.
   */
  private val featureFlagsJson = Json {
    ignoreUnknownKeys = true
  }

  /**
   * accountId appears only in log messages; tokens come from accountManager.jba. The steps must
   * run in this order because the JWT from the second request is the body of the last one.
   */
  override suspend fun fetchFlags(accountId: String, flags: List<String>): JcpFlagsResult {
    return try {
      val jcpBaseUrl = getJcpBaseUrl()
        ?: throw JcpFlagsFetchFailure(JcpFlagsResult.Failure.Reason.BASE_URL_FETCH_FAILED)

      val orgServiceAccessToken = getToken(audience = "org-service")
      val orgsUserInfoJwt = getOrgUsersInfoJwt(jcpBaseUrl, orgServiceAccessToken)

      val jcpUserManagementAccessToken = getToken(audience = "jcp-user-management")
      fetchFeatureFlags(jcpBaseUrl, jcpUserManagementAccessToken, orgsUserInfoJwt, flags)
    } catch (e: JcpFlagsFetchFailure) {
      Logger.warn(e, "Failed to fetch JCP feature flags for account $accountId")
      JcpFlagsResult.Failure(e.reason)
    } catch (e: Exception) {
      // ensureActive throws if the coroutine was cancelled, so cancellation is not turned into a
      // Failure. Any other unexpected exception maps to ORGS_USER_INFO_FETCH_FAILED, whichever
      // step threw it.
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Failed to fetch JCP feature flags for account $accountId")
      JcpFlagsResult.Failure(JcpFlagsResult.Failure.Reason.ORGS_USER_INFO_FETCH_FAILED)
    }
  }

  /**
   * An internal settings override takes priority. Otherwise this waits up to DAEMON_WAIT_TIMEOUT
   * for a daemon client and asks it for the URL. Null means no override, plus either no daemon in
   * time or no URL from it.
   */
  private suspend fun getJcpBaseUrl(): String? {
    (settingsManager.settings.value as SelfSettings).internal.jcpBaseUrl?.let { return it }

    val daemonClient = waitForNotNullWithTimeoutOrNull(DAEMON_WAIT_TIMEOUT) {
      DaemonClientHolder.singleOrNull()
    }?.daemonClient ?: return null
    return daemonJcpApi(daemonClient)?.getJcpUrl()?.url
  }

  private suspend fun getToken(audience: String): String {
    return accountManager.jba.getAudienceToken(audience)
      ?: throw JcpFlagsFetchFailure(JcpFlagsResult.Failure.Reason.TOKEN_EXCHANGE_FAILED)
  }

  private suspend fun getOrgUsersInfoJwt(jcpBaseUrl: String, accessToken: String): String {
    // "org" and "orgsuserinfo" are appended after any path the base URL already has.
    val endpoint = URLBuilder(jcpBaseUrl)
      .appendPathSegments("org", "orgsuserinfo")
      .build()

    return try {
      val response = httpClient.get {
        url.takeFrom(endpoint)
        bearerAuth(accessToken)
      }

      // A non-200 status fails this check. The catch below wraps that failure, so the raw body
      // becomes the JWT only on a 200.
      check(response.status == HttpStatusCode.OK) {
        "Org Users Info request GET $endpoint failed with ${response.status}"
      }

      response.bodyAsText()
    } catch (e: Exception) {
      currentCoroutineContext().ensureActive()
      throw JcpFlagsFetchFailure(
        JcpFlagsResult.Failure.Reason.ORGS_USER_INFO_FETCH_FAILED,
        cause = e,
      )
    }
  }

  /**
   * Unlike the helpers above, this reports every outcome as a returned result and never throws
   * JcpFlagsFetchFailure.
   */
  internal suspend fun fetchFeatureFlags(
    jcpBaseUrl: String,
    accessToken: String,
    orgsUserInfoJwt: String,
    flags: List<String>,
  ): JcpFlagsResult {
    val requestUrl = URLBuilder(jcpBaseUrl)
      .apply {
        appendPathSegments("user-management", "api", "feature-flags")
        // Each flag becomes its own repeated query parameter, e.g. ["a", "b"] gives
        // flags=a&flags=b. An empty list adds none.
        flags.forEach { featureFlag -> parameters.append(name = "flags", value = featureFlag) }
      }.build()

    return try {
      val response = httpClient.post {
        url.takeFrom(requestUrl)
        bearerAuth(accessToken)
        contentType(ContentType.Application.Json)
        setBody(FeatureFlagsRequestBody(orgsUserInfoJwt))
      }

      val bodyText = response.bodyAsText()

      // The order of checks matters. 401 or 403 is checked first, then any status of 500 or above,
      // then any other non-200 such as 404. Only a 200 body is decoded.
      when {
        response.status == HttpStatusCode.Unauthorized ||
          response.status == HttpStatusCode.Forbidden -> JcpFlagsResult.Failure(JcpFlagsResult.Failure.Reason.UNAUTHORIZED)
        response.status.value >= 500 -> JcpFlagsResult.Failure(JcpFlagsResult.Failure.Reason.SERVER_ERROR)
        response.status != HttpStatusCode.OK -> JcpFlagsResult.Failure(JcpFlagsResult.Failure.Reason.INVALID_RESPONSE)
        else -> JcpFlagsResult.Success(
          featureFlagsJson.decodeFromString<FeatureFlagsResponseBody>(bodyText).organizations
        )
      }
    } catch (e: SerializationException) {
      // Only a decode failure on a 200 body reaches here. This catch must stay before the generic
      // Exception catch, which would otherwise take it.
      Logger.error(e, "Failed to parse JCP feature flags response from $requestUrl")
      JcpFlagsResult.Failure(JcpFlagsResult.Failure.Reason.INVALID_RESPONSE)
    } catch (e: Exception) {
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Failed to fetch JCP feature flags from $requestUrl")
      JcpFlagsResult.Failure(JcpFlagsResult.Failure.Reason.NETWORK)
    }
  }

  /**
   * Overriding cause keeps the original exception in the warning that fetchFlags logs.
   */
  private class JcpFlagsFetchFailure(
    val reason: JcpFlagsResult.Failure.Reason,
    override val cause: Exception? = null,
  ) : Exception()

  @Serializable
  private data class FeatureFlagsRequestBody(
    private val orgsUserInfoJwt: String,
  )

  /**
   * A body without an organizations key decodes to an empty list.
   */
  @Serializable
  private data class FeatureFlagsResponseBody(
    val organizations: List<OrgFlags> = emptyList(),
  )

  companion object {
    private val DAEMON_WAIT_TIMEOUT = 15.seconds
  }
}
