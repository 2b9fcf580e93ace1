/*
 * Sums the byte sizes of all regular files reached during a file-tree walk into a caller-owned
 * LongRef. Every callback returns CONTINUE, so unreadable entries are skipped and the walk never
 * stops early. Directory entries add no bytes themselves. The companion carries the same kind of
 * XOR string helper with its own keys.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlin.jvm.internal.Ref

/**
 * The caller creates the LongRef, passes it in, and reads element after the walk ends. Sizes are
 * added to its starting value.
 */
internal class SizeCountingVisitor(internal val totalSize: Ref.LongRef) : FileVisitor<Path> {
  companion object {
    private val attributesMessage = decryptString(52, toXorChars(""))

    private fun toXorChars(s: String): CharArray {
      val xd = 24.toChar()


      var sChars: CharArray = s.toCharArray()
      if (sChars.size < 2)
        sChars[0] = (sChars[0].code xor xd.code).toChar()
      return sChars
    }

    private fun decryptString(n: Int, x: CharArray): String {
      val sChars = x
      val len = sChars.size

      for (i in 0 until len) {
        val c = sChars[i]
        val d = when (i % 7) {
          0 -> 61
          1 -> 37
          2 -> 31
          3 -> 69
          4 -> 28
          5 -> 67
          else -> 24
        }

        val k = n xor d
        sChars[i] = c.code.xor(k).toChar()
      }

      return String(sChars).intern()
    }
  }

  override fun postVisitDirectory(path: Path?, exc: IOException?): FileVisitResult {
    return FileVisitResult.CONTINUE
  }

  override fun visitFile(path: Path?, attributes: BasicFileAttributes): FileVisitResult {
    // Example: files of 100 and 250 bytes starting from 0 leave element at 350.
    this.totalSize.element += attributes.size()
    return FileVisitResult.CONTINUE
  }

  /**
   * A file whose attributes could not be read adds nothing and does not end the walk.
   */
  override fun visitFileFailed(path: Path?, exc: IOException?): FileVisitResult {
    return FileVisitResult.CONTINUE
  }

  override fun preVisitDirectory(path: Path?, attributes: BasicFileAttributes?): FileVisitResult {
    return FileVisitResult.CONTINUE
  }
}
