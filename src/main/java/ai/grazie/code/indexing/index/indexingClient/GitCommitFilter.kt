/*
 * Decides whether a commit message is informative enough to keep, first through regex rules and a
 * score, then through one LLM classification for survivors. The pre-filter normalizes the subject
 * and applies hard and conventional-commit rejects, which a whitelist hit can override. Subjects
 * that survive are scored, and only a score of 3 or more reaches the model. The model's streamed
 * JSON is decoded into an LLMResponse and mapped to a FilterResult. Errors in either stage fail
 * open, and per-instance atomic counters record each outcome for stats().
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatSystemMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.GoogleProfileIDs
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.mpp.LoggerFactory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * isGood true gives Accepted; anything else gives Rejected.
 */
internal fun LLMResponse.toFilterResult(): FilterResult = when {
    isGood -> FilterResult.Accepted
    else -> FilterResult.Rejected
}

/**
 * Filters git commits using a layered approach to reduce LLM API calls.
 * Accepts high-quality commit messages, rejects bad ones.
 *
 * This class is stateless except for statistics tracking - all decisions are made
 * based on the commit message content alone.
 */
class GitCommitFilter(private val gatewayClient: SuspendableAPIGatewayClient) {

    private companion object Patterns {
        private val log = LoggerFactory.create("GitCommitFilter")
        // ---- Regex helpers (compiled once) ----
        private val WHITESPACE_REGEX = Regex("\\s+")
        /**
         * Strips a leading run of Unicode symbol characters (categories So and Sk), the listed
         * characters and whitespace, so decorations never count toward length or tokens.
         */
        private val LEADING_EMOJI_REGEX = Regex("^[\\p{So}\\p{Sk}\ud83d\udd25\u2705\ud83d\ude80\u2728\ud83c\udf1f\ud83d\udd27\ud83d\udd28\ud83c\udf89\ud83d\udce6\ud83d\udc1b\n\t\r\\s]+")
        private val EMPTY_OR_WS_REGEX = Regex("^\\s*$")
        /**
         * Java's \p{Punct} is the ASCII punctuation set, so this matches only subjects made of
         * ASCII punctuation and whitespace.
         */
        private val PUNCT_ONLY_REGEX = Regex("^[\\p{Punct}\\s]+$")
        private val BOILERPLATE_WORDS = listOf(
            "update", "fix", "changes", "minor", "tweak", "tweaks", "wip", "temp", "test",
            "tests", "work", "stuff", "cleanup", "refactor", "improvement", "improvements",
            "adjust", "adjustment", "adjustments", "misc", "bugfix", "n/a"
        )
        /**
         * Matches a whole subject that is an optional prefix, one boilerplate word and trailing
         * punctuation. For example, 'minor tweaks.' matches, but 'fix stuff' does not, because
         * 'stuff' is outside the trailing character class.
         */
        private val BOILERPLATE_REGEX: Regex = Regex(
            """^\s*(?:quick|small|minor\s+)?(?:""" + BOILERPLATE_WORDS.joinToString("|") + """)\s*[\s\.\!\-:_]*$""",
            RegexOption.IGNORE_CASE
        )
        /**
         * Same Regex instance as BOILERPLATE_REGEX, reused for the score penalty.
         */
        private val BOILERPLATE_ONLY_REGEX = BOILERPLATE_REGEX
        /**
         * Runs on original-case text: two or more uppercase letters, a hyphen and digits, or '#'
         * and digits, followed only by separators, as in 'ABC-123:' or '#42'. The soft alias below
         * is the same instance.
         */
        private val TICKET_ONLY_REGEX = Regex("^([A-Z]{2,}-\\d+|#\\d+)(?::|\\s|-|)*$")
        private val TICKET_ONLY_SOFT_REGEX = TICKET_ONLY_REGEX
        /**
         * The ^ anchors mean containsMatchIn only fires when the subject starts with the word
         * merge, as in 'merge branch main'.
         */
        private val MERGE_REGEX = Regex("^merge(\\s|$)|^merge .* into .*$", RegexOption.IGNORE_CASE)
        private val MERGE_OR_RELEASE_SOFT_REGEX = Regex("(^merge(\\s|$))|(^release)|(^chore: release)", RegexOption.IGNORE_CASE)
        private val REVERT_BARE_REGEX = Regex("^revert$", RegexOption.IGNORE_CASE)
        /**
         * Whole-subject bumps such as 'bump version to 1.2.3' or 'release v2.0', plus any subject
         * starting with 'chore: release'.
         */
        private val VERSION_BUMP_REGEX = Regex(
            "^(bump( version)?( to)?|release( v)?)\\s*[vV]?\\d[\\w\\.\\-]*$|^chore: release.*$",
            RegexOption.IGNORE_CASE
        )
        private val DEPENDABOT_REGEX = Regex("^(bump|update) \\S+ from \\S+ to \\S+$", RegexOption.IGNORE_CASE)
        private val CONVENTIONAL_BARE_REGEX = Regex(
            "^(chore|fix|feat|docs|style|refactor|test|perf)(!?)\\s*$",
            RegexOption.IGNORE_CASE
        )
        private val CONVENTIONAL_EMPTY_DESC_REGEX = Regex(
            "^(chore|fix|feat|docs|style|refactor|test|perf)(\\([\\w\\-\\./]+\\))?:\\s*$",
            RegexOption.IGNORE_CASE
        )
        /**
         * A type and optional scope followed by one generic word, as in 'chore(build): cleanup'.
         */
        private val CONVENTIONAL_GENERIC_DESC_REGEX = Regex(
            "^(chore|fix|feat|docs|style|refactor|test|perf)(\\([\\w\\-\\./]+\\))?:\\s*(update|fix|changes|cleanup|misc|minor|tweak|wip)[\\.\\!]*$",
            RegexOption.IGNORE_CASE
        )
        /**
         * A type and optional scope followed by a single word of one to six word characters, as in
         * 'feat: login'.
         */
        private val CONVENTIONAL_SINGLE_SHORT_REGEX = Regex(
            "^(chore|fix|feat|docs|style|refactor|test|perf)(\\([\\w\\-\\./]+\\))?:\\s+\\w{1,6}$",
            RegexOption.IGNORE_CASE
        )
        // Whitelist/quality signals
        private val MEANINGFUL_VERB_REGEX = Regex(
            "\\b(add|adds|added|implement|implements|implemented|remove|removes|removed|fix|fixes|fixed|handle|handles|handled|prevent|prevents|prevented|support|supports|supported|expose|exposes|exposed|deprecate|deprecates|deprecated|enforce|enforces|enforced|validate|validates|validated|document|documents|documented|optimize|optimizes|optimized|refactor|refactors|refactored|improve|improves|improved)\\b"
        )
        /**
         * Code-like tokens: an identifier with exactly two capitalized humps such as
         * 'UserService', a slash path such as 'src/main', a file name with a listed extension such
         * as 'Foo.kt', or a snake_case name with at least three characters on each side of an
         * underscore.
         */
        private val CODE_TOKEN_REGEX = Regex("(\\b[\\p{Lu}][\\p{Ll}0-9]+[A-Z][\\p{Ll}0-9]+\\b|[A-Za-z0-9_]+/[A-Za-z0-9_./-]+|\\b[A-Za-z0-9_]+\\.(kt|java|md|ts|tsx|js|jsx|py|rb|go|sql|yml|yaml|json|xml)\\b|\\b[a-z0-9_]{3,}_[a-z0-9_]{3,}\\b)")
        private val API_KEYWORD_REGEX = Regex("\\b(endpoint|schema|migration|serializer|pagination|caching|indexing|retry|timeout|i18n|oauth|grpc|rest|websocket|saga|transactional|query|ddl|dml)\\b")
        private val WHY_HOW_REGEX = Regex("\\b(because|to|so that|to avoid|for|via|ensure|prevent|handle)\\b")
        private val BODY_BULLETS_REGEX = Regex("(^|\n)[\\s]*([*\\-\u2022]\\s+).+")
        private val BODY_SENTENCE_REGEX = Regex("[A-Za-z][^.!?]*[.!?]")
        private val BODY_MIGRATION_REGEX = Regex("\\b(migration|migrate|breaking change|deprecate|deprecation)\\b")
    }

    // Internal enums/types
    private data class PreResult(val decision: PreDecision, val score: Int, val reason: String)
    /**
     * RejectByRegex covers both hard and conventional-commit rejects; RejectByScore means no rule
     * rejected the subject but its score stayed below 3.
     */
    private enum class PreDecision { Pass, RejectByRegex, RejectByScore }

    /**
     * Snapshot returned by stats(). Its fields are private, so they show only through
     * serialization, equals and toString.
     */
    @Serializable
    data class FilterStats(
        private val totalProcessed: Int,
        private val accepted: Int,
        private val rejectedByPreFilterRegex: Int,
        private val rejectedByPreFilterScore: Int,
        private val rejectedByLLM: Int,
        private val passedToLLM: Int,
        private val failOpenAccepted: Int
    )

    // Statistics tracking
    private val totalProcessed = AtomicInteger(0)
    /**
     * accepted includes fail-open acceptances, which failOpenAccepted counts again. passedToLlm
     * also counts pre-filter errors that went straight to the model.
     */
    private val accepted = AtomicInteger(0)
    private val rejectedByRegex = AtomicInteger(0)
    private val rejectedByScore = AtomicInteger(0)
    private val rejectedByLlm = AtomicInteger(0)
    private val passedToLlm = AtomicInteger(0)
    private val failOpenAccepted = AtomicInteger(0)

    /**
     * Each counter is read separately, so during concurrent filterCommit calls the values in one
     * snapshot need not add up.
     */
    fun stats(): FilterStats {
        return FilterStats(
            totalProcessed = totalProcessed.get(),
            accepted = accepted.get(),
            rejectedByPreFilterRegex = rejectedByRegex.get(),
            rejectedByPreFilterScore = rejectedByScore.get(),
            rejectedByLLM = rejectedByLlm.get(),
            passedToLLM = passedToLlm.get(),
            failOpenAccepted = failOpenAccepted.get()
        )
    }

    fun resetStats() {
        totalProcessed.set(0)
        accepted.set(0)
        rejectedByRegex.set(0)
        rejectedByScore.set(0)
        rejectedByLlm.set(0)
        passedToLlm.set(0)
        failOpenAccepted.set(0)
    }

    // ---- Public API ----
    suspend fun filterCommit(commit: EmbGitCommit): FilterResult {
        // Counted first, so once calls finish, totalProcessed equals accepted plus the three
        // rejected counters, except for calls cut short by cancellation.
        totalProcessed.incrementAndGet()
        val subjectOriginal = commit.meta.subject
        val bodyOriginal = commit.meta.body

        // Fast pre-filtering
        try {
            // Both reject decisions return at once, so no model call is made for them; Pass falls
            // through to the LLM stage.
            val pre = prefilter(subjectOriginal, bodyOriginal)
            when (pre.decision) {
                PreDecision.RejectByRegex -> {
                    rejectedByRegex.incrementAndGet()
                    log.info { "[Pre-filter] REJECTED by regex: '$subjectOriginal' (reason=${pre.reason})" }
                    return FilterResult.Rejected
                }
                PreDecision.RejectByScore -> {
                    rejectedByScore.incrementAndGet()
                    log.info { "[Pre-filter] REJECTED by score ${pre.score}: '$subjectOriginal' (reason=${pre.reason})" }
                    return FilterResult.Rejected
                }
                PreDecision.Pass -> {
                    passedToLlm.incrementAndGet()
                    log.info { "[Pre-filter] PASSED to LLM with score ${pre.score}: '$subjectOriginal'" }
                }
            }
        } catch (t: Throwable) {
            // Fail open: pass the commit on to the LLM
            log.info { "[Pre-filter] ERROR (${t.message}). Failing open: will pass to LLM for '$subjectOriginal'" }
            passedToLlm.incrementAndGet()
        }

        // LLM filtering
        try {
            log.info { "[LLM filtering] Processing commit $subjectOriginal" }
            val flow: Flow<LLMStreamData> = callLlm(commit)
            // The stream is collected in full and only text chunks are joined, so JSON split
            // across chunks is rebuilt before decoding.
            val jsonString = flow.toList()
                .filterIsInstance<LLMStreamText>()
                .joinToString("") { it.content }
            // Any decoding failure, such as text around the JSON, goes to the generic catch and
            // accepts the commit.
            val result = Json.decodeFromString<LLMResponse>(jsonString)
            val filterResult = result.toFilterResult()
            when (filterResult) {
                is FilterResult.Accepted -> accepted.incrementAndGet()
                is FilterResult.Rejected -> rejectedByLlm.incrementAndGet()
            }
            log.info { "[LLM filtering] Finished processing commit $subjectOriginal - ${filterResult.javaClass.simpleName}" }
            return filterResult
        } catch (e: CancellationException) {
            // Rethrown so the calling coroutine still stops; on the JVM the coroutine cancellation
            // exception is this same class.
            throw e
        } catch (e: Exception) {
            log.error { "[LLM filtering] Failed to process commit $subjectOriginal - ${e.message}" }
            // Fail open: accept the commit
            accepted.incrementAndGet()
            failOpenAccepted.incrementAndGet()
            return FilterResult.Accepted
        }
    }

    // ---- LLM call ----
    private suspend fun callLlm(commit: EmbGitCommit): Flow<LLMStreamData> {
        // Only the subject is sent, so the body affects the pre-filter score but never reaches the
        // model. The request sets temperature 0 and asks for a JSON response format.
        return gatewayClient.llm().v8().chat(
            LLMPromptID("EmbArk Commit Filter Prompt"),
            model = GoogleProfileIDs.Chat.geminiFlashLite2_5,
            chat = LLMChat(
                LLMChatSystemMessage(
                    """
                            You are a commit message reviewer. 
                            Decide if the commit message is a good one (clear, specific, describes what the commit does) 
                            or a bad one (vague, uninformative, like "update" or "fix stuff").
                            
                            Respond with a valid JSON:
                            ```json
                            {
                              "isGood": true | false
                            }
                            ```
                            *Do not add explanations.*
                            
                            Examples:  
                            "Fix bug in login flow by updating authentication check" → good  
                            "misc fixes" → bad  
                            "Add retry logic for failed API requests" → good  
                            "changes" → bad       
                            
                            Now classify this commit message: 
                        """.trimIndent()
                ),
                LLMChatUserMessage(commit.meta.subject)
            ),
            attributes = Attributes()
                .put(LLMParameters.temperature, Attributes.Value.Double(0.0))
                .put(LLMParameters.responseFormat, Attributes.Value.Json("""{"type":"json"}"""))
        )
    }

    // ---- Pre-filter logic ----
    private fun prefilter(subject: String, body: String?): PreResult {
        // All rules see the normalized subject: lower feeds the lowercase patterns, while s keeps
        // its case for the punctuation, ticket and code-token checks.
        val s = normalizeSubject(subject)
        val lower = s.lowercase()
        val tokenCount = s.split(WHITESPACE_REGEX).filter { it.isNotBlank() }.size
        // A hard or conventional reject is overridden only when the whitelist fires and the
        // subject has at least 12 characters. For example, 'fix: fix' contains a verb but has only
        // 8 characters, so its generic-description reject stands.
        val length = s.length

        // Whitelist helpers
        val whitelist = whitelistTriggers(s)

        // Hard rejects
        hardRejectReason(lower, s, tokenCount, length)?.let { reason ->
            // Allow high-signal exceptions over raw regex
            if (!whitelist || length < 12) return PreResult(PreDecision.RejectByRegex, 0, reason)
        }

        // Conventional Commit specific checks
        conditionalRejectReason(lower)?.let { reason ->
            if (!whitelist || length < 12) return PreResult(PreDecision.RejectByRegex, 0, reason)
        }

        // Score
        val score = computeScore(s, lower, tokenCount, length, body)
        // 'Add retry logic for failed API requests' scores 2 for the verb, 1 for length 39 with 7
        // tokens and 1 for 'for', a total of 4, so it passes. 'fix stuff' earns only the verb's 2,
        // so it is rejected.
        return if (score >= 3) PreResult(PreDecision.Pass, score, "score>=3")
        else PreResult(PreDecision.RejectByScore, score, "score<3")
    }

    /**
     * '  Fix login!!' becomes 'Fix login': leading decorations and whitespace go first, then
     * trailing '.', '!', ':', ';', '-' and '_'.
     */
    private fun normalizeSubject(input: String): String {
        val s = input.replace(LEADING_EMOJI_REGEX, "").trim()
        return s.trimEnd('.', '!', ':', ';', '-', '_')
    }

    /**
     * Checks run in order and the first hit names the reason. 'Fix typo' (8 characters, 2 tokens)
     * just clears too_short.
     */
    private fun hardRejectReason(lower: String, original: String, tokenCount: Int, length: Int): String? {
        // Empty / whitespace-only
        if (EMPTY_OR_WS_REGEX.matches(lower)) return "empty"
        // Too short / too few tokens
        if (length < 8 || tokenCount < 2) return "too_short"
        // Punctuation-only
        if (PUNCT_ONLY_REGEX.matches(original)) return "punctuation_only"
        // Boilerplate only
        if (BOILERPLATE_REGEX.matches(lower)) return "boilerplate"
        // Ticket-only
        if (TICKET_ONLY_REGEX.matches(original)) return "ticket_only"
        // Merge
        if (MERGE_REGEX.containsMatchIn(lower)) return "merge"
        // Revert bare
        if (REVERT_BARE_REGEX.matches(lower)) return "revert_bare"
        // Version bump / release
        if (VERSION_BUMP_REGEX.matches(lower)) return "version_bump"
        // Dependabot style
        if (DEPENDABOT_REGEX.matches(lower)) return "bot_bump"
        // Conventional bare
        if (CONVENTIONAL_BARE_REGEX.matches(lower)) return "conventional_bare"
        return null
    }

    private fun conditionalRejectReason(lower: String): String? {
        if (CONVENTIONAL_EMPTY_DESC_REGEX.matches(lower)) return "conventional_empty_desc"
        if (CONVENTIONAL_GENERIC_DESC_REGEX.matches(lower)) return "conventional_generic_desc"
        if (CONVENTIONAL_SINGLE_SHORT_REGEX.matches(lower)) return "conventional_single_short"
        return null
    }

    /**
     * Verb and keyword patterns see lowercase text; code tokens see the original text, because the
     * two-hump form needs capitals.
     */
    private fun whitelistTriggers(original: String): Boolean {
        val lower = original.lowercase()
        if (MEANINGFUL_VERB_REGEX.containsMatchIn(lower)) return true
        if (CODE_TOKEN_REGEX.containsMatchIn(original)) return true
        if (API_KEYWORD_REGEX.containsMatchIn(lower)) return true
        return false
    }

    /**
     * Scoring adds 2 for a verb, 1 for a code token, 1 for at least 15 characters and 3 tokens,
     * and 1 for a why/how word. It subtracts 2 for boilerplate, 1 for a ticket-only or
     * merge/release start, and 1 for shouting without code. A body adds up to 3 and subtracts at
     * most 1.
     */
    private fun computeScore(original: String, lower: String, tokenCount: Int, length: Int, body: String?): Int {
        var score = 0
        if (MEANINGFUL_VERB_REGEX.containsMatchIn(lower)) score += 2
        if (CODE_TOKEN_REGEX.containsMatchIn(original)) score += 1
        if (length >= 15 && tokenCount >= 3) score += 1
        if (WHY_HOW_REGEX.containsMatchIn(lower)) score += 1

        if (BOILERPLATE_ONLY_REGEX.matches(lower)) score -= 2
        if (TICKET_ONLY_SOFT_REGEX.matches(original) || MERGE_OR_RELEASE_SOFT_REGEX.containsMatchIn(lower)) score -= 1
        if (isExcessiveUppercase(original) && !CODE_TOKEN_REGEX.containsMatchIn(original)) score -= 1

        if (!body.isNullOrBlank()) {
            val b = body.trim()
            val lowerBody = b.lowercase()
            // A body counts as structured if it has a bullet line or at least two sentence-like
            // runs; take(2) stops searching after the second.
            val hasBulletsOrMulti = BODY_BULLETS_REGEX.containsMatchIn(b) || BODY_SENTENCE_REGEX.findAll(b).take(2).count() >= 2
            if (hasBulletsOrMulti) score += 1
            if (lowerBody.contains("breaking change") || BODY_MIGRATION_REGEX.containsMatchIn(lowerBody)) score += 2
            // Penalties: body repeats subject or just a ticket id
            val subjectNorm = normalizeSubject(original).trim()
            // A body that equals the normalized subject, ignoring case, or holds only a ticket id
            // loses one point.
            if (b.equals(subjectNorm, ignoreCase = true) || TICKET_ONLY_REGEX.matches(b)) score -= 1
        }
        return score
    }

    /**
     * Compares uppercase characters with letters. 'FIX LOGIN BUG' gives 11/11 = 1.0 and is
     * flagged, while 'Fix Login Bug' gives 3/11 ≈ 0.27 and is not.
     */
    private fun isExcessiveUppercase(s: String): Boolean {
        val letters = s.count { it.isLetter() }
        // A subject without letters is never flagged, which also avoids division by zero.
        if (letters == 0) return false
        val upper = s.count { it.isUpperCase() }
        return upper.toDouble() / letters > 0.7
    }
}
