/*
 * Names the backend kinds an EmbeddingModel entry can be served from.
 */
package ai.grazie.code.indexing.provider

enum class EmbeddingModelSource {
    GrazieLlm,
    GrazieHosted,
    Ollama,
    Google,
    Alibaba,
    Mock,
    Local,
    TEI,
    EmbarkLlm,
}
