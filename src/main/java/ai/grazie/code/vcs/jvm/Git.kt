/*
 * Runs git as a child process on the IO dispatcher, collecting stdout and stderr. A non-zero exit
 * becomes an IllegalStateException carrying the command and the trimmed stderr.
 */
package ai.grazie.code.vcs.jvm

import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** Runs the git command line in [repositoryRoot] and returns its output; a non-zero exit throws. */
suspend fun git(vararg args: String, repositoryRoot: Path): String = withContext(Dispatchers.IO) {
    val process = ProcessBuilder("git", *args).directory(repositoryRoot.toFile()).start()
    coroutineScope {
        // Stderr is drained concurrently while stdout is read, so a full stderr pipe cannot stall
        // the process before stdout ends.
        val error = async { process.errorStream.readBytes().decodeToString() }
        val output = process.inputStream.readBytes().decodeToString()
        val exitCode = process.waitFor()
        check(exitCode == 0) { "git ${args.joinToString(" ")} failed with exit code $exitCode: ${error.await().trim()}" }
        output
    }
}
