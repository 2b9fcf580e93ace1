// Stand-in for the platform's archive writer (Compressor.Zip): adds files, whole directories and the
// entries of other zips to a new zip file.
package com.intellij.util.io

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.relativeTo

abstract class Compressor : Closeable {

  class Zip private constructor(private val out: ZipOutputStream) : Compressor() {
    constructor(file: Path) : this(ZipOutputStream(Files.newOutputStream(file)))
    constructor(stream: OutputStream) : this(ZipOutputStream(stream))

    private val written = HashSet<String>()

    /** Sets the deflate level, 0 (store) to 9 (smallest). */
    fun withLevel(level: Int): Zip = apply { out.setLevel(level) }

    override fun addFile(entryName: String, file: Path) {
      val name = entryPath(entryName)
      addParents(name)
      out.putNextEntry(ZipEntry(name).apply { time = Files.getLastModifiedTime(file).toMillis() })
      Files.newInputStream(file).use { it.copyTo(out) }
      out.closeEntry()
      written += name
    }

    override fun addDirectory(entryName: String, directory: Path) {
      val prefix = entryPath(entryName)
      addDirectoryEntry(prefix)
      Files.walk(directory).use { paths ->
        paths.filter { it != directory }.sorted().forEach { path ->
          val name = if (prefix.isEmpty()) path.relativeTo(directory).toString() else "$prefix/${path.relativeTo(directory)}"
          if (path.isDirectory()) addDirectoryEntry(name.replace('\\', '/')) else addFile(name, path)
        }
      }
    }

    fun addFile(entryName: String, content: ByteArray) {
      val name = entryPath(entryName)
      addParents(name)
      out.putNextEntry(ZipEntry(name))
      out.write(content)
      out.closeEntry()
      written += name
    }

    /** Copies every entry of the zip [zipFile] into this archive under [prefix]. */
    fun addAllFromZip(zipFile: Path, prefix: String) = Files.newInputStream(zipFile).use { addAllFromZip(it, prefix) }

    /** Copies every entry of the zip read from [stream] into this archive under [prefix]. */
    fun addAllFromZip(stream: InputStream, prefix: String) {
      val base = entryPath(prefix)
      val zip = ZipInputStream(stream)
      while (true) {
        val entry = zip.nextEntry ?: break
        val name = if (base.isEmpty()) entry.name else "$base/${entry.name}"
        if (entry.isDirectory) {
          addDirectoryEntry(name.trimEnd('/'))
          continue
        }
        addParents(name)
        out.putNextEntry(ZipEntry(name).apply { time = entry.time })
        zip.copyTo(out)
        out.closeEntry()
        written += name
      }
    }

    private fun addParents(name: String) {
      val slash = name.lastIndexOf('/')
      if (slash > 0) addDirectoryEntry(name.substring(0, slash))
    }

    private fun addDirectoryEntry(name: String) {
      if (name.isEmpty() || "$name/" in written) return
      addParents(name)
      out.putNextEntry(ZipEntry("$name/"))
      out.closeEntry()
      written += "$name/"
    }

    override fun close() = out.close()
  }

  abstract fun addFile(entryName: String, file: Path)

  abstract fun addDirectory(entryName: String, directory: Path)

  protected fun entryPath(name: String): String = name.replace('\\', '/').trim('/')
}
