/*
 * Writes a course storage XML with four courses and checks that CourseStorageConfigParser returns
 * records for only the first two, and null for a missing file. The expected records show the
 * parsing rules. $USER_HOME$ in a location becomes the parser's home, no courseMode means STUDENT,
 * and "Course Creator" means EDUCATOR. A non-numeric tasksTotal does not drop a course, while
 * courseMode "Other" or id "x" does.
 */
package com.jetbrains.toolbox.feature.academy.impl.project

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

class CourseStorageConfigParserTest {

  @Test
  fun `reads the usable courses of an IDE's course storage and skips the others`() {
    // Okio paths are used because the parser takes an Okio FileSystem.
    val dir = Files.createTempDirectory("course-storage").toOkioPath()
    // Never created on disk; only the base that $USER_HOME$ is replaced with.
    val home = dir / "home"
    val file = dir / "coursesStorage.xml"
    FileSystem.SYSTEM.write(file) {
      // ${'$'} puts a literal dollar sign into the Kotlin string, so the file contains $USER_HOME$
      // as the storage file would.
      writeUtf8(
        """
        <application><component name="CoursesStorage"><courses><list>
          <course>
            <option name="id" value="16628"/><option name="name" value="Koans"/><option name="type" value="Marketplace"/>
            <option name="location" value="${'$'}USER_HOME${'$'}/IdeaProjects/Koans"/>
            <option name="tasksSolved" value="3"/><option name="tasksTotal" value="many"/>
          </course>
          <course>
            <option name="id" value="21"/><option name="name" value="Own"/><option name="type" value="Marketplace"/>
            <option name="location" value="/work/own"/><option name="courseMode" value="Course Creator"/>
          </course>
          <course>
            <option name="id" value="22"/><option name="name" value="Odd"/><option name="type" value="Marketplace"/>
            <option name="location" value="/work/odd"/><option name="courseMode" value="Other"/>
          </course>
          <course>
            <option name="id" value="x"/><option name="name" value="NoId"/><option name="type" value="Marketplace"/>
            <option name="location" value="/work/noid"/>
          </course>
        </list></courses></component></application>
        """.trimIndent()
      )
    }
    // The parser is built with the real file system and the fake home.
    val parser = CourseStorageConfigParser(FileSystem.SYSTEM, home)

    // !! fails the test if the existing file parses to null.
    val records = parser.parse(file)!!

    // One list equality checks both which courses are kept and their order: the Koans location
    // resolves to home/IdeaProjects/Koans and it keeps 3 solved tasks, while Own has an absolute
    // path and no task counts.
    assertEquals(
      listOf(
        CourseStorageRecord(16628, "Koans", "Marketplace", home / "IdeaProjects" / "Koans", CourseMode.STUDENT, 3, null),
        CourseStorageRecord(21, "Own", "Marketplace", "/work/own".toPath(), CourseMode.EDUCATOR, null, null),
      ),
      records,
    )
    // A file that does not exist gives null rather than an empty list or an exception.
    assertNull(parser.parse(dir / "missing.xml"))
  }
}
