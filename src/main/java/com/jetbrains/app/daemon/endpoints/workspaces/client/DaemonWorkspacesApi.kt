/*
 * Calls the daemon's workspace HTTP endpoints. Each method of DaemonWorkspacesApiImpl runs its
 * request inside handleExceptions and hands the response to throwOnError. Request bodies are
 * written by setJsonBody with the request type's own serializer. Only listWorkspaceRoots has a
 * result: a 404 becomes null, and any other answer is decoded as a list of Root. Instances keep no
 * state beyond the apiHttpClient they are given by DaemonClient.daemonWorkspacesApi.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.client

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.endpoints.runtime.client.handleExceptions
import com.jetbrains.app.daemon.endpoints.runtime.client.jsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.setJsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.throwOnError
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethodUsagesBatchInsertRequest
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Root
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.SetDefaultOpenMethodRequest
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.SetWorkspaceFavoriteRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.builtins.ListSerializer

/**
 * The daemon's workspaces (the projects it knows, across tools and environments): their roots,
 * favorites, default open methods, and the usage of their open methods.
 */
interface DaemonWorkspacesApi {
  suspend fun deleteWorkspace(workspaceId: String)

  suspend fun setWorkspaceFavorite(workspaceId: String, request: SetWorkspaceFavoriteRequest)

  suspend fun setDefaultOpenMethod(workspaceId: String, request: SetDefaultOpenMethodRequest)

  /** The workspace's roots; null when the daemon knows no such workspace. */
  suspend fun listWorkspaceRoots(workspaceId: String): List<Root>?

  suspend fun deleteOpenMethod(openMethodId: String)

  suspend fun batchInsertOpenMethodUsages(request: OpenMethodUsagesBatchInsertRequest)
}

internal class DaemonWorkspacesApiImpl(private val httpClient: HttpClient) : DaemonWorkspacesApi {
  override suspend fun deleteWorkspace(workspaceId: String): Unit = handleExceptions {
    // encodeURLPathPart percent-encodes the id, slashes included (a/b becomes a%2Fb), so the id
    // stays a single path segment; every method here encodes ids the same way.
    throwOnError(httpClient.delete("/workspaces/${workspaceId.encodeURLPathPart()}"))
  }

  override suspend fun setWorkspaceFavorite(workspaceId: String, request: SetWorkspaceFavoriteRequest): Unit = handleExceptions {
    val response = httpClient.put("/workspaces/${workspaceId.encodeURLPathPart()}/favorite") {
      // The explicit serializer fixes the JSON shape to the favorite key declared on
      // SetWorkspaceFavoriteRequest.
      setJsonBody(request, SetWorkspaceFavoriteRequest.serializer())
    }
    throwOnError(response)
  }

  override suspend fun setDefaultOpenMethod(workspaceId: String, request: SetDefaultOpenMethodRequest): Unit = handleExceptions {
    val response = httpClient.put("/workspaces/${workspaceId.encodeURLPathPart()}/default-open-method") {
      setJsonBody(request, SetDefaultOpenMethodRequest.serializer())
    }
    throwOnError(response)
  }

  override suspend fun listWorkspaceRoots(workspaceId: String): List<Root>? = handleExceptions {
    val response = httpClient.get("/workspaces/${workspaceId.encodeURLPathPart()}/roots")
    // This is checked before throwOnError, so a 404 returns null without the response reaching
    // throwOnError; the interface documents null as an unknown workspace.
    if (response.status == HttpStatusCode.NotFound) return@handleExceptions null
    throwOnError(response)
    // The body is read only once throwOnError has returned. Elements go through Root's
    // RootSerializer, so a root whose type is not local decodes as Root.Unknown instead of failing
    // the list.
    response.jsonBody(ListSerializer(Root.serializer()))
  }

  override suspend fun deleteOpenMethod(openMethodId: String): Unit = handleExceptions {
    // Open methods are addressed by their own id under /workspaces/open-methods, with no workspace
    // id in the path.
    throwOnError(httpClient.delete("/workspaces/open-methods/${openMethodId.encodeURLPathPart()}"))
  }

  override suspend fun batchInsertOpenMethodUsages(request: OpenMethodUsagesBatchInsertRequest): Unit = handleExceptions {
    // All usages go in a single POST, whatever the size of the list.
    val response = httpClient.post("/workspaces/open-methods/usages") {
      setJsonBody(request, OpenMethodUsagesBatchInsertRequest.serializer())
    }
    throwOnError(response)
  }
}

/** Each call returns a new client over the daemon client's apiHttpClient. */
fun DaemonClient.daemonWorkspacesApi(): DaemonWorkspacesApi = DaemonWorkspacesApiImpl(apiHttpClient)
