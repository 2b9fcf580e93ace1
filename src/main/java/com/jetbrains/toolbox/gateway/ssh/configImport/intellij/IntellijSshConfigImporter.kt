/*
 * Turns an IDE's sshConfigs.xml into imported configurations. Entries without a host are dropped,
 * and a missing or non-numeric port becomes 22. An empty customName becomes a null alias, while an
 * empty id or username stays empty. Any read or parse error yields an empty list after a warning.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import javax.xml.parsers.DocumentBuilderFactory
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import org.w3c.dom.Element

/**
 * Reads the SSH configurations an IntelliJ-based IDE keeps in `options/sshConfigs.xml` of its configuration
 * directory (`sshConfig` elements: host, port, username, customName). A missing or unreadable file imports nothing.
 */
class IntellijSshConfigImporter(private val fileSystem: FileSystem) {
  fun import(configurationDirectoryPath: Path): List<IntellijImportedConfiguration> {
    val path = configurationDirectoryPath / "options" / "sshConfigs.xml"
    // This check runs before the try, so a missing file returns without logging anything.
    if (!fileSystem.exists(path)) return emptyList()
    return try {
      // The whole file is parsed into a DOM inside okio's read block, which closes the source
      // afterwards.
      val document = fileSystem.read(path) { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream()) }
      // Finds sshConfig elements at any depth. The cast to Element holds because
      // getElementsByTagName returns only elements.
      val elements = document.getElementsByTagName("sshConfig")
      (0 until elements.length).map { elements.item(it) as Element }
        .filter { it.getAttribute("host").isNotEmpty() }
        .map { element ->
          IntellijImportedConfiguration(
            id = element.getAttribute("id"),
            alias = element.getAttribute("customName").ifEmpty { null },
            sshConfig = IntellijImportedConfiguration.SshConfig(
              host = element.getAttribute("host"),
              port = element.getAttribute("port").toIntOrNull() ?: 22,
              username = element.getAttribute("username"),
            ),
          )
        }
    } catch (e: Exception) {
      Logger.warn(e) { "Failed to import the SSH configurations of $path" }
      emptyList()
    }
  }
}
