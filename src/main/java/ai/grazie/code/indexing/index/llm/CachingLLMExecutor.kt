/*
 * Supplies a helper mapping any prompt to a fixed 64-character hex digest.
 */
package ai.grazie.code.indexing.index.llm

import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import java.security.MessageDigest
import kotlin.text.Charsets

/**
 * Executes prompts against an LLM, with caching.
 */
public interface CachingLLMExecutor {

    /** Hex-encoded SHA-256 digest of the prompt. */
    public fun CachingLLMExecutor.promptHash(prompt: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // UTF-8 fixes the bytes, so equal prompts hash alike everywhere.
        val bytes = prompt.toByteArray(Charsets.UTF_8)
        val hashBytes = digest.digest(bytes)

        // Two lowercase hex digits per byte; %02x keeps leading zeros, e.g. 0x0a gives 0a.
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    public companion object {
        private val logger: MPPLogger = LoggerFactory.create(this::class)
    }
}
