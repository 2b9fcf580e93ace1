/*
 * Adds the sizes of regular files met during a file-tree walk into a counter that the caller owns
 * and reads once the walk ends.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

import kotlin.jvm.internal.Ref

class DirectorySizeVisitor internal constructor(internal val totalBytes: Ref.LongRef) : FileVisitor<Path>
{
	override fun postVisitDirectory(dir: Path?, exc: IOException?): FileVisitResult
	{
		return FileVisitResult.CONTINUE
	}

	override fun visitFile(file: Path?, attributes: BasicFileAttributes): FileVisitResult
	{
		// Only files add to the total. Directories add nothing, and failed visits are skipped
		// rather than stopping the walk.
		totalBytes.element += attributes.size()
		return FileVisitResult.CONTINUE
	}

	override fun visitFileFailed(file: Path?, exc: IOException?): FileVisitResult
	{
		return FileVisitResult.CONTINUE
	}

	override fun preVisitDirectory(dir: Path?, attributes: BasicFileAttributes?): FileVisitResult
	{
		return FileVisitResult.CONTINUE
	}
}
