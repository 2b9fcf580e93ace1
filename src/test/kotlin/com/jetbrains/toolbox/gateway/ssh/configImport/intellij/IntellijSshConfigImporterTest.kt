/*
 * Checks IntellijSshConfigImporter, which reads SSH configurations from options/sshConfigs.xml
 * under an IDE config directory and keeps them in file order.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class IntellijSshConfigImporterTest {
  @Test
  fun `the IDE's SSH configurations, none without the file`() {
    val configDir = Files.createTempDirectory("ide-config").toOkioPath()
    val importer = IntellijSshConfigImporter(FileSystem.SYSTEM)
    // A directory without the file yields an empty list, not an error.
    assertEquals(emptyList(), importer.import(configDir))

    FileSystem.SYSTEM.createDirectories(configDir / "options")
    FileSystem.SYSTEM.write(configDir / "options" / "sshConfigs.xml") {
      writeUtf8(
        """
        <application>
          <component name="SshConfigs">
            <configs>
              <sshConfig host="dev.example.com" id="1" port="2222" username="me" customName="Dev" />
              <sshConfig host="build.example.com" id="2" username="ci" />
            </configs>
          </component>
        </application>
        """.trimIndent()
      )
    }
    // The second entry shows the defaults: a missing port becomes 22 and a missing customName
    // becomes null. The id attribute is kept as a string.
    assertEquals(
      listOf(
        IntellijImportedConfiguration("1", "Dev", IntellijImportedConfiguration.SshConfig("dev.example.com", 2222, "me")),
        IntellijImportedConfiguration("2", null, IntellijImportedConfiguration.SshConfig("build.example.com", 22, "ci")),
      ),
      importer.import(configDir),
    )
  }
}
