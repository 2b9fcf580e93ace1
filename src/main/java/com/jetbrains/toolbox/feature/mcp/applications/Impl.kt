/*
 * Reads, merges and writes JSON MCP client config files through okio. readExistingConfig parses
 * leniently, allowing comments and trailing commas, and returns null when the file is absent.
 * buildUpdatedConfig keeps every existing key and server while adding or replacing the
 * "jetbrains-app" server under the given key. writeConfig creates missing parent directories and
 * writes pretty-printed output. stdioServerEntry builds that server entry, which launches this
 * application's executable with --mcp and passes the token in the environment.
 */
package com.jetbrains.toolbox.feature.mcp.applications

import com.jetbrains.toolbox.integration.OSIntegrationManager
import java.io.FileNotFoundException
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.ClassDiscriminatorMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

private val mcpJson = Json {
  allowComments = true
  allowTrailingComma = true
  prettyPrint = true
  prettyPrintIndent = "  "
  classDiscriminatorMode = ClassDiscriminatorMode.NONE
  isLenient = true
}

@OptIn(ExperimentalSerializationApi::class)
internal fun FileSystem.readExistingConfig(configPath: Path): JsonObject? {
  return try {
    source(configPath).buffer().use { source ->
      mcpJson.decodeFromBufferedSource<JsonObject>(source)
    }
  } catch (e: FileNotFoundException) {
    Logger.debug(e)
    null
  }
}

@OptIn(ExperimentalSerializationApi::class)
internal fun FileSystem.writeConfig(configPath: Path, config: JsonObject) {
  configPath.parent?.let { createDirectories(it) }

  // With mustCreate = false an existing file is truncated and overwritten instead of causing a
  // failure.
  sink(configPath, mustCreate = false).buffer().use { sink ->
    mcpJson.encodeToBufferedSink(config, sink)
  }
}

internal fun buildUpdatedConfig(
  existingConfig: JsonObject?,
  mcpServersKey: String,
  jbServerObject: JsonElement,
): JsonObject {
  // A missing config or servers key yields an empty servers object; a servers value that is not an
  // object makes jsonObject throw.
  val existingServers = existingConfig?.get(mcpServersKey)?.jsonObject
  val updatedServers = existingServers.updateJsonObject {
    put("jetbrains-app", jbServerObject)
  }

  // Example: {"mcpServers":{"a":{}},"x":1} with key "mcpServers" becomes
  // {"mcpServers":{"a":{},"jetbrains-app":{...}},"x":1}.
  return existingConfig.updateJsonObject {
    put(mcpServersKey, updatedServers)
  }
}

// Copies all existing entries (if any) into a new object, then applies the update on top.
private fun JsonObject?.updateJsonObject(update: JsonObjectBuilder.() -> Unit) = buildJsonObject {
  this@updateJsonObject?.also { obj -> obj.forEach { put(it.key, it.value) } }
  update()
}

internal fun OSIntegrationManager.stdioServerEntry(accessToken: String) = buildJsonObject {
  put("command", applicationExecutable.normalized().toString())
  putJsonArray("args") { add("--mcp") }
  putJsonObject("env") { put("TB_MCP_AUTH_TOKEN", accessToken) }
}
