package ai.grazie.code.indexing.index.indexingClient

/**
 * Every response that isGood does not approve becomes Rejected; there is no third outcome.
 */
internal fun LLMResponse.toFilterResult(): FilterResult = when {
    isGood() -> FilterResult.Accepted
    else -> FilterResult.Rejected
}
