/*
 * Holds a fixed catalogue of MediaType constants, grouped into nested objects by top-level type:
 * text, application, image, video, audio and font. Each constant is built once from a type string
 * and a subtype string, and some entries also pass a third string, such as "yaml", "xml" or
 * "properties". Callers reach a value by its path, for example MediaTypes.Text.KOTLIN, and no
 * entry can be reassigned. Each nested object is its own singleton, so on the JVM its constants
 * are created when that object is first touched, not when MediaTypes itself is.
 */
package com.jetbrains.toolbox.platform.mime

/**
 * Acts only as a namespace; it declares no members of its own beyond the nested groups.
 */
object MediaTypes {

  /**
   * Every constant here uses "text" as its type; most subtypes are lowercase names, but a few keep
   * other spellings exactly as written.
   */
  object Text {
    val AMPER_LANG = MediaType("text", "amper-lang")
    val AMPER_MODULE = MediaType("text", "amper-module")
    val AMPER_TEMPLATE = MediaType("text", "amper-template")
    val ASM = MediaType("text", "asm")
    val ASP = MediaType("text", "asp")
    val BIBTEX = MediaType("text", "bibtex")
    val BICEP = MediaType("text", "bicep")
    /**
     * The subtype contains a space, kept exactly as given, so any string built from this value
     * will hold that space too.
     */
    val BICEP_PARAMETERS = MediaType("text", "bicep parameters")
    val C = MediaType("text", "c")
    /**
     * CLJ and CLOJURE are separate constants with different subtypes, as are pairs such as ERL and
     * ERLANG below; whether two of them compare equal depends on MediaType, not on this catalogue.
     */
    val CLJ = MediaType("text", "clj")
    val CLOJURE = MediaType("text", "clojure")
    val CMAKE = MediaType("text", "cmake")
    val CMAKE_CACHE = MediaType("text", "cmake-cache")
    val COFFEESCRIPT = MediaType("text", "coffeescript")
    val COMMIT = MediaType("text", "commit")
    val CPP = MediaType("text", "cpp")
    val CSHARP = MediaType("text", "csharp")
    val CSS = MediaType("text", "css")
    val CSV = MediaType("text", "csv")
    val CU = MediaType("text", "cu")
    val CUDA = MediaType("text", "cuda")
    val D = MediaType("text", "d")
    val DART = MediaType("text", "dart")
    val DIFF = MediaType("text", "diff")
    val DOCKER = MediaType("text", "docker")
    val DOCKERFILE = MediaType("text", "dockerfile")
    val DOCKERIGNORE = MediaType("text", "dockerignore")
    /**
     * Both Docker Compose entries pass "yaml" as a third argument, while DOCKER, DOCKERFILE and
     * DOCKERIGNORE pass none.
     */
    val DOCKER_COMPOSE = MediaType("text", "docker-compose", "yaml")
    val DOCKER_COMPOSE_OVERRIDE = MediaType("text", "docker-compose-override", "yaml")
    val EDITORCONFIG = MediaType("text", "editorconfig", "properties")
    val ELIXIR = MediaType("text", "elixir")
    val ELM = MediaType("text", "elm")
    val ERL = MediaType("text", "erl")
    val ERLANG = MediaType("text", "erlang")
    val EX = MediaType("text", "ex")
    val EXS = MediaType("text", "exs")
    val FLOW = MediaType("text", "flow")
    val FSHARP = MediaType("text", "fsharp")
    val GITATTRIBUTES = MediaType("text", "gitattributes")
    val GITIGNORE = MediaType("text", "gitignore")
    val GO = MediaType("text", "go")
    val GOMOD = MediaType("text", "gomod")
    /**
     * GRADLE_GROOVY and GRADLE_KTS share type "text" and subtype "gradle"; only the third
     * argument, "groovy" versus "kts", sets them apart.
     */
    val GRADLE_GROOVY = MediaType("text", "gradle", "groovy")
    val GRADLE_KTS = MediaType("text", "gradle", "kts")
    val GROOVY = MediaType("text", "groovy")
    val HAML = MediaType("text", "haml")
    val HANDLEBARS = MediaType("text", "handlebars")
    val HASKELL = MediaType("text", "haskell")
    val HCL = MediaType("text", "hcl")
    val HLSL = MediaType("text", "hlsl")
    val HRL = MediaType("text", "hrl")
    val HTML = MediaType("text", "html")
    val JAVA = MediaType("text", "java")
    val JAVASCRIPT = MediaType("text", "javascript")
    val JL = MediaType("text", "jl")
    val JSON = MediaType("text", "json")
    val JSON_LINES = MediaType("text", "json-lines")
    val JSON_WITH_COMMENTS = MediaType("text", "json-with-comments")
    val JSP = MediaType("text", "jsp")
    val JSX = MediaType("text", "jsx")

    val JULIA = MediaType("text", "julia")
    val KOTLIN = MediaType("text", "kotlin")
    val KOTLIN_BUILTINS = MediaType("text", "kotlin_builtins")
    val KOTLIN_MODULE = MediaType("text", "kotlin_module")
    val KTS = MediaType("text", "kts")
    val LATEX = MediaType("text", "latex")
    val LESS = MediaType("text", "less")
    val LICENSE = MediaType("text", "license")
    /**
     * LICENSE_MD reuses the subtype "license" from LICENSE and adds "x-markdown" as its third
     * argument, the same string that MARKDOWN uses as its subtype.
     */
    val LICENSE_MD = MediaType("text", "license", "x-markdown")
    val LOG = MediaType("text", "log")
    val LUA = MediaType("text", "lua")
    val MAKE = MediaType("text", "make")
    val MAKEFILE = MediaType("text", "makefile")
    val MARKDOWN = MediaType("text", "x-markdown")
    val MDX = MediaType("text", "mdx")
    val OBJC = MediaType("text", "objc")
    val OBJCPP = MediaType("text", "objcpp")
    val OCAML = MediaType("text", "ocaml")
    val PERL = MediaType("text", "perl")
    val PERL6 = MediaType("text", "perl6")
    val PHP = MediaType("text", "php")
    val PL = MediaType("text", "pl")
    val PLAIN = MediaType("text", "plain")
    val POM = MediaType("text", "pom")
    val POWERSHELL = MediaType("text", "powershell")
    val PROPERTIES = MediaType("text", "properties")
    val PS1 = MediaType("text", "ps1")
    val PUG = MediaType("text", "pug")
    val PYTHON = MediaType("text", "python")
    /**
     * PYTHON_STUB and REQUIREMENTS keep capital letters in their subtypes, unlike the lowercase
     * entries around them.
     */
    val PYTHON_STUB = MediaType("text", "PythonStub")
    val R = MediaType("text", "r")
    val RAZOR = MediaType("text", "razor")
    val RE = MediaType("text", "re")
    val REBASE = MediaType("text", "rebase")
    val REGEXP = MediaType("text", "regexp")
    val REQUIREMENTS = MediaType("text", "Requirements")
    val RST = MediaType("text", "rst")
    /**
     * The constant is named RUBY, but its subtype is "rb".
     */
    val RUBY = MediaType("text", "rb")
    val RUST = MediaType("text", "rust")
    val SASS = MediaType("text", "sass")
    /**
     * SBT pairs the subtype "sbt" with the third argument "scala", which is the subtype of SCALA
     * below.
     */
    val SBT = MediaType("text", "sbt", "scala")
    val SCALA = MediaType("text", "scala")
    val SCSS = MediaType("text", "scss")
    val SHADERLAB = MediaType("text", "shaderlab")
    val SHELL = MediaType("text", "shell")
    val SQL = MediaType("text", "sql")
    val SVELTE = MediaType("text", "svelte")
    val SWIFT = MediaType("text", "swift")
    val TERRAFORM = MediaType("text", "terraform")
    val TERRAFORM_VARS = MediaType("text", "terraform-vars")
    val TEX = MediaType("text", "tex")
    val TEXT = MediaType("text", "text")
    val TOML = MediaType("text", "toml")
    val TSX = MediaType("text", "tsx")
    val TWIG = MediaType("text", "twig")
    val TYPESCRIPT = MediaType("text", "typescript")
    val VIM = MediaType("text", "vim")
    val VUE = MediaType("text", "vue")
    val WASM = MediaType("text", "wasm")
    val XML = MediaType("text", "xml")
    val X_CMAKE = MediaType("text", "x-cmake")
    val YAML = MediaType("text", "yaml")
    val ZIG = MediaType("text", "zig")
  }

  /**
   * Within this group, only XAML passes a third argument, "xml".
   */
  object Application {
    val AI = MediaType("application", "ai")
    val BAT = MediaType("application", "bat")
    val JAR = MediaType("application", "jar")
    val JSON5 = MediaType("application", "json5")
    val PDF = MediaType("application", "pdf")
    val PSD = MediaType("application", "psd")
    val XAML = MediaType("application", "xaml", "xml")
    val ZIP = MediaType("application", "zip")
  }

  object Image {
    val APNG = MediaType("image", "apng")
    val AVIF = MediaType("image", "avif")
    val BMP = MediaType("image", "bmp")
    val CUR = MediaType("image", "cur")
    val GIF = MediaType("image", "gif")
    val ICO = MediaType("image", "ico")
    val JFIF = MediaType("image", "jfif")
    val JPEG = MediaType("image", "jpeg")
    /**
     * JFIF, JPEG, JPG, PJP and PJPEG are five separate constants, each with its own subtype
     * string; none of them refers to another.
     */
    val JPG = MediaType("image", "jpg")
    val PJP = MediaType("image", "pjp")
    val PJPEG = MediaType("image", "pjpeg")
    val PNG = MediaType("image", "png")
    /**
     * SVG is the only image entry with a third argument, "xml", the same string XAML passes in the
     * application group.
     */
    val SVG = MediaType("image", "svg", "xml")
    val TIF = MediaType("image", "tif")
    val TIFF = MediaType("image", "tiff")
    val WEBP = MediaType("image", "webp")
  }

  object Video {
    val AVI = MediaType("video", "avi")
    val M4P = MediaType("video", "m4p")
    val M4V = MediaType("video", "m4v")
    val MOV = MediaType("video", "mov")
    val MP4 = MediaType("video", "mp4")
    val MPEG = MediaType("video", "mpeg")
    val MPG = MediaType("video", "mpg")
    val QT = MediaType("video", "qt")
    val WEBM = MediaType("video", "webm")
  }

  /**
   * The audio group holds a single constant.
   */
  object Audio {
    val BASIC = MediaType("audio", "basic")
  }

  /**
   * Every constant in this group uses "font" as its type, and none of them passes a third
   * argument.
   */
  object Font {
    val EOT = MediaType("font", "eot")
    val OTF = MediaType("font", "otf")
    val TTF = MediaType("font", "ttf")
    val UFO = MediaType("font", "ufo")
    val WOFF = MediaType("font", "woff")
    val WOFF2 = MediaType("font", "woff2")
  }
}
