/*
 * Registers a fixed set of language names with LanguageManager as a side effect of this object's
 * property initializers, and exposes some of the resulting ids as public constants. Because
 * registration runs only when the object is first initialized, LanguageManager.getLanguageId may
 * return null for these names until some code touches Languages. Each entry forwards to
 * registerLanguage, which hands back the already interned id if the name was registered before in
 * any casing.
 */
package com.jetbrains.toolbox.common.code

@Suppress("DuplicatedCode", "unused")
public object Languages {
  // Private entries are never read; declaring them registers the language with LanguageManager.

  private val Asm: LanguageId = register("asm")
  /**
   * Public and private entries initialize together in declaration order, so reading any one public
   * constant registers every name in the object.
   */
  public val Batch: LanguageId = register("batch")
  public val C: LanguageId = register("c")
  public val CSharp: LanguageId = register("csharp")
  private val Clojure: LanguageId = register("clojure")
  private val Cmake: LanguageId = register("cmake")
  public val CoffeeScript: LanguageId = register("coffeescript")
  public val Cpp: LanguageId = register("cpp")
  private val Css: LanguageId = register("css")
  private val Dart: LanguageId = register("dart")
  private val Diff: LanguageId = register("diff")
  public val Dockerfile: LanguageId = register("dockerfile")
  private val Elixir: LanguageId = register("elixir")
  private val Erlang: LanguageId = register("erlang")
  public val FSharp: LanguageId = register("fsharp")
  public val Go: LanguageId = register("go")
  private val Gradle: LanguageId = register("gradle")
  private val Groovy: LanguageId = register("groovy")
  private val Handlebars: LanguageId = register("handlebars")
  private val Haskell: LanguageId = register("haskell")
  private val Hcl: LanguageId = register("hcl")
  private val Hlsl: LanguageId = register("hlsl")
  private val Html: LanguageId = register("html")
  private val Java: LanguageId = register("java")
  public val JavaScript: LanguageId = register("javascript")
  private val Json: LanguageId = register("json")
  private val Jsp: LanguageId = register("jsp")
  public val Kotlin: LanguageId = register("kotlin")
  /**
   * Latex and Tex are separate keys; LanguageManager does no aliasing, so getLanguageId("latex")
   * and getLanguageId("tex") return different ids.
   */
  private val Latex: LanguageId = register("latex")
  private val Less: LanguageId = register("less")
  private val Log: LanguageId = register("log")
  private val Lua: LanguageId = register("lua")
  private val Make: LanguageId = register("make")
  public val Markdown: LanguageId = register("markdown")
  private val Mdx: LanguageId = register("mdx")
  public val ObjectiveC: LanguageId = register("objectivec")
  private val Ocaml: LanguageId = register("ocaml")
  private val Perl: LanguageId = register("perl")
  private val Php: LanguageId = register("php")
  public val Powershell: LanguageId = register("powershell")
  private val Pug: LanguageId = register("pug")
  public val Python: LanguageId = register("python")
  public val R: LanguageId = register("r")
  private val Razor: LanguageId = register("razor")
  public val Regexp: LanguageId = register("regexp")
  public val Rst: LanguageId = register("rst")
  public val Ruby: LanguageId = register("ruby")
  private val Rust: LanguageId = register("rust")
  private val Sass: LanguageId = register("sass")
  private val Scala: LanguageId = register("scala")
  private val Scss: LanguageId = register("scss")
  private val Shaderlab: LanguageId = register("shaderlab")
  public val Shell: LanguageId = register("shell")
  private val Sql: LanguageId = register("sql")
  private val Swift: LanguageId = register("swift")
  /**
   * Terraform and Hcl likewise stay distinct, each resolving only to its own id.
   */
  public val Terraform: LanguageId = register("terraform")
  public val Tex: LanguageId = register("tex")
  /**
   * Text is an ordinary registered name like the others, with no special lookup behavior in
   * LanguageManager.
   */
  public val Text: LanguageId = register("text")
  private val Twig: LanguageId = register("twig")
  public val TypeScript: LanguageId = register("typescript")
  private val Vue: LanguageId = register("vue")
  public val Wasm: LanguageId = register("wasm")
  private val Webpack: LanguageId = register("webpack")
  private val Xml: LanguageId = register("xml")
  public val Yaml: LanguageId = register("yaml")
  private val Zig: LanguageId = register("zig")

  /**
   * Every name passed here is already lowercase, so each is stored under itself and its LanguageId
   * keeps that exact spelling unless another caller registered it earlier with different casing.
   */
  private fun register(name: String): LanguageId = LanguageManager.registerLanguage(name)
}
