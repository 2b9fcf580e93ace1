/*
 * Fills a FileMatcherManager with the default table that links file names to media types. It does
 * this through one long run of registerMediaTypeFileMatchers calls inside the extension function
 * initDefaultNameMatchers. Each call pairs zero or more FileNameMatcher values (Extension, Name or
 * NameWithoutExtension) with a single media type from the imported MediaTypes groups, and every
 * call passes priority 100. Since all priorities are equal, priority never ranks one default above
 * another. Where two entries fit the same file name, the outcome rests on how the manager settles
 * the tie.
 */
package com.jetbrains.toolbox.common.mime

import com.jetbrains.toolbox.platform.mime.MediaTypes.Application
import com.jetbrains.toolbox.platform.mime.MediaTypes.Audio
import com.jetbrains.toolbox.platform.mime.MediaTypes.Font
import com.jetbrains.toolbox.platform.mime.MediaTypes.Image
import com.jetbrains.toolbox.platform.mime.MediaTypes.Text
import com.jetbrains.toolbox.platform.mime.MediaTypes.Video

/**
 * Runs on the receiver, so every registration below lands in that manager. It takes no arguments
 * and returns nothing, and calling it twice on the same manager issues each registration a second
 * time.
 */
internal fun FileMatcherManager.initDefaultNameMatchers() {
    // Define custom matchers for special types
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("amper"),
        mediaType = Text.AMPER_LANG, priority = 100
    )
    // Name takes the whole file name, so only a file called exactly module.yaml gets AMPER_MODULE.
    // That name also ends in yaml, which the YAML group further down registers at the same
    // priority 100.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name("module.yaml"),
        mediaType = Text.AMPER_MODULE, priority = 100
    )
    // The string passed to Extension contains a dot, so this entry is tied to names ending in
    // module-template.yaml rather than to a single trailing segment. Such names also end in yaml,
    // which is registered for YAML at equal priority.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("module-template.yaml"),
        mediaType = Text.AMPER_TEMPLATE, priority = 100
    )

    // Common mappings
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("c"),
        FileNameMatcher.Extension("h"),
        mediaType = Text.C, priority = 100
    )
    // The h extension is also listed in the C group just above, at the same priority 100. A header
    // such as util.h therefore fits both Text.C and Text.CPP, and the manager's tie handling
    // decides which one it gets. The m and mm extensions land in this CPP group as well, not in a
    // group of their own.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("cc"),
        FileNameMatcher.Extension("cpp"),
        FileNameMatcher.Extension("cxx"),
        FileNameMatcher.Extension("m"),
        FileNameMatcher.Extension("mm"),
        FileNameMatcher.Extension("h"),
        FileNameMatcher.Extension("hpp"),
        FileNameMatcher.Extension("hxx"),
        mediaType = Text.CPP, priority = 100
    )
    // Kept apart from the C and CPP groups, so cu and cuh files get Text.CU rather than either of
    // those types.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("cu"), // CUDA source code
        FileNameMatcher.Extension("cuh"), // CUDA header
        mediaType = Text.CU, priority = 100
    )

    // Each stylesheet extension gets its own call and its own media type, so scss, sass and less
    // are never folded into Text.CSS.
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("css"), mediaType = Text.CSS, priority = 100)
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("scss"), mediaType = Text.SCSS, priority = 100)
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("sass"), mediaType = Text.SASS, priority = 100)
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("less"), mediaType = Text.LESS, priority = 100)

    // A one-letter extension, so any name ending in .d gets Text.D here.
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("d"), mediaType = Text.D, priority = 100)

    // CSharp files
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("cs"), mediaType = Text.CSHARP, priority = 100)
    // Although it sits under the CSharp heading, this extension is mapped to Text.JSON, not
    // Text.CSHARP.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("nuget.cache"),
        mediaType = Text.JSON, priority = 100
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("go"),
        FileNameMatcher.Extension("go2"),
        mediaType = Text.GO, priority = 100
    )
    // Matched by exact name, so only Gopkg.lock becomes TOML. Other lock files are listed one by
    // one elsewhere with differing types: Pipfile.lock is JSON, while poetry.lock and Cargo.lock
    // are TOML.
    registerMediaTypeFileMatchers(FileNameMatcher.Name("Gopkg.lock"), mediaType = Text.TOML, priority = 100)
    // Both entries are whole-name matchers, so a file such as other.mod or x.work is not tied to
    // GOMOD by this call.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name("go.mod"),
        FileNameMatcher.Name("go.work"),
        mediaType = Text.GOMOD, priority = 100
    )
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("groovy"), mediaType = Text.GROOVY, priority = 100)
    // The class extension is mapped to Text.JAVA alongside java, so both get the same type.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("java"),
        FileNameMatcher.Extension("class"),
        mediaType = Text.JAVA, priority = 100
    )
    // The four extensions share one type. Files ending in jsx are left to their own call below and
    // get Text.JSX instead.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("js"),
        FileNameMatcher.Extension("cjs"),
        FileNameMatcher.Extension("mjs"),
        FileNameMatcher.Extension("es6"),
        mediaType = Text.JAVASCRIPT, priority = 100
    )
    // Registered without any file matchers
    registerMediaTypeFileMatchers(mediaType = Text.FLOW, priority = 100)
    // This is a separate type from JAVASCRIPT, so jsx is not included in the js group above.
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("jsx"), mediaType = Text.JSX, priority = 100)

    // All four extensions share Text.TYPESCRIPT. The tsx extension gets its own Text.TSX in the
    // next call.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("ts"),
        FileNameMatcher.Extension("ats"),
        FileNameMatcher.Extension("cts"),
        FileNameMatcher.Extension("mts"),
        mediaType = Text.TYPESCRIPT, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("tsx"),
        mediaType = Text.TSX, priority = 100
    )

    // This call mixes extensions with whole file names, so .prettierrc and .swift-format become
    // JSON only when the name matches exactly.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("json"),
        FileNameMatcher.Extension("har"),
        FileNameMatcher.Name(".prettierrc"),
        FileNameMatcher.Name(".swift-format"),
        mediaType = Text.JSON, priority = 100
    )
    // This type comes from the Application group rather than Text, unlike the plain json mapping
    // above.
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("json5"), mediaType = Application.JSON5, priority = 100)

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("kt"),
        FileNameMatcher.Extension("knm"),
        mediaType = Text.KOTLIN, priority = 100
    )
    // Names like build.gradle.kts end in both kts and gradle.kts, and both are registered at
    // priority 100. Which type such a file gets (KTS or GRADLE_KTS) is decided by the manager's
    // matching, not by priority.
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("kts"), mediaType = Text.KTS, priority = 100)
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("kotlin_module"),
        mediaType = Text.KOTLIN_MODULE, priority = 100
    )
    // Two extensions share KOTLIN_BUILTINS, kept apart from KOTLIN and KOTLIN_MODULE.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("kotlin_builtins"),
        FileNameMatcher.Extension("kotlin_metadata"),
        mediaType = Text.KOTLIN_BUILTINS, priority = 100
    )

    registerMediaTypeFileMatchers(FileNameMatcher.Extension("swift"), mediaType = Text.SWIFT, priority = 100)
    // Repeats the .swift-format name from the JSON group above with the same type and priority.
    // Changing that file's type therefore means editing both calls.
    registerMediaTypeFileMatchers(FileNameMatcher.Name(".swift-format"), mediaType = Text.JSON, priority = 100)

    // This group includes broad extensions such as inc and module, so every file with those
    // endings is tied to Text.PHP.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("php"),
        FileNameMatcher.Extension("php5"),
        FileNameMatcher.Extension("php4"),
        FileNameMatcher.Extension("phtml"),
        FileNameMatcher.Extension("inc"),
        FileNameMatcher.Extension("hphp"),
        FileNameMatcher.Extension("module"),
        FileNameMatcher.Extension("ctp"),
        mediaType = Text.PHP, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("py"),
        FileNameMatcher.Extension("pyw"),
        mediaType = Text.PYTHON, priority = 100
    )
    // The pyi extension gets PYTHON_STUB instead of PYTHON, so it is not added to the py group
    // above.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("pyi"),
        mediaType = Text.PYTHON_STUB, priority = 100
    )
    // Pipfile.lock is JSON while plain Pipfile, in the next call, is TOML. The two are told apart
    // only by exact name.
    registerMediaTypeFileMatchers(FileNameMatcher.Name("Pipfile.lock"), mediaType = Text.JSON, priority = 100)
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name("Pipfile"),
        FileNameMatcher.Name("poetry.lock"),
        mediaType = Text.TOML, priority = 100
    )
    // Only this exact file name gets REQUIREMENTS. No txt extension is registered in this
    // function, so other txt files get no type from it.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name("requirements.txt"),
        mediaType = Text.REQUIREMENTS, priority = 100
    )
    // Cargo.toml.orig is matched by full name. A plain Cargo.toml falls to the toml extension
    // registered a few calls below.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name("Cargo.lock"),
        FileNameMatcher.Name("Cargo.toml.orig"),
        mediaType = Text.TOML, priority = 100
    )

    // The gradlew name further down also maps to Text.SHELL, so both routes give the same type.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("sh"),
        FileNameMatcher.Extension("bash"),
        FileNameMatcher.Extension("zsh"),
        mediaType = Text.SHELL, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("svelte"),
        mediaType = Text.SVELTE, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("toml"),
        mediaType = Text.TOML, priority = 100
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("vue"),
        mediaType = Text.VUE, priority = 100
    )

    // Six extensions share Text.HTML, including the sht, shtm and shtml forms.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("html"),
        FileNameMatcher.Extension("htm"),
        FileNameMatcher.Extension("sht"),
        FileNameMatcher.Extension("shtm"),
        FileNameMatcher.Extension("shtml"),
        FileNameMatcher.Extension("xhtml"),
        mediaType = Text.HTML, priority = 100
    )
    // The largest group, with every entry going to Text.XML. It includes the MSBuild project
    // extensions, props, targets and nuspec, and both dotsettings and dotsettings.user. Adding an
    // entry here rather than in its own call gives it XML, not a distinct type.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("xml"),
        FileNameMatcher.Extension("ant"),
        FileNameMatcher.Extension("fxml"),
        FileNameMatcher.Extension("jhm"),
        FileNameMatcher.Extension("jnlp"),
        FileNameMatcher.Extension("jrxml"),
        FileNameMatcher.Extension("rng"),
        FileNameMatcher.Extension("tld"),
        FileNameMatcher.Extension("wsdl"),
        FileNameMatcher.Extension("xsd"),
        FileNameMatcher.Extension("xsl"),
        FileNameMatcher.Extension("xslt"),
        FileNameMatcher.Extension("xul"),
        FileNameMatcher.Extension("plist"),
        FileNameMatcher.Extension("dotsettings"),
        // Some MSBuild
        FileNameMatcher.Extension("fsproj"),
        FileNameMatcher.Extension("csproj"),
        FileNameMatcher.Extension("vbproj"),
        FileNameMatcher.Extension("vcxproj"),
        FileNameMatcher.Extension("njsproj"),
        FileNameMatcher.Extension("shproj"),
        FileNameMatcher.Extension("msbuildproj"), // MSBuild
        FileNameMatcher.Extension("esproj"),
        FileNameMatcher.Extension("dbproj"),
        FileNameMatcher.Extension("pyproj"),
        FileNameMatcher.Extension("rbproj"),
        FileNameMatcher.Extension("wixproj"),
        FileNameMatcher.Extension("vdproj"),
        FileNameMatcher.Extension("isproj"),
        FileNameMatcher.Extension("pssproj"),
        FileNameMatcher.Extension("modelproj"),
        FileNameMatcher.Extension("props"),
        FileNameMatcher.Extension("targets"),
        FileNameMatcher.Extension("nuspec"),
        FileNameMatcher.Extension("dotsettings.user"),
        mediaType = Text.XML, priority = 100
    )

    // xaml is given Application.XAML, so it stays out of the Text.XML group above.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("xaml"),
        mediaType = Application.XAML, priority = 100
    )

    // The .clang-format file is matched by exact name and treated as YAML. The docker-compose
    // names further down also end in yml or yaml, at the same priority.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("yaml"),
        FileNameMatcher.Extension("yml"),
        FileNameMatcher.Name(".clang-format"),
        mediaType = Text.YAML, priority = 100
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("log"),
        mediaType = Text.LOG, priority = 100
    )
    // LICENSE.md, registered below at equal priority, also ends in md, so it fits both MARKDOWN
    // and LICENSE_MD.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("md"),
        mediaType = Text.MARKDOWN, priority = 100
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Name(".gitignore"),
        mediaType = Text.GITIGNORE, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name(".gitattributes"),
        mediaType = Text.GITATTRIBUTES, priority = 100
    )
    // Only the exact name Makefile is registered. No extension or other spelling is tied to
    // MAKEFILE here.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name("Makefile"), mediaType = Text.MAKEFILE, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name(".editorconfig"),
        mediaType = Text.EDITORCONFIG, priority = 100
    )

    // LICENSE and LICENSE.md are separate calls with separate types, each bound to one exact name.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name("LICENSE"),
        mediaType = Text.LICENSE, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name("LICENSE.md"),
        mediaType = Text.LICENSE_MD, priority = 100
    )

    // Docker
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name("docker-compose.yml"),
        FileNameMatcher.Name("docker-compose.yaml"),
        mediaType = Text.DOCKER_COMPOSE, priority = 100
    )
    // The override names differ from the plain docker-compose names only by their middle segment,
    // and get DOCKER_COMPOSE_OVERRIDE. All four also end in yml or yaml.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name("docker-compose.override.yml"),
        FileNameMatcher.Name("docker-compose.override.yaml"),
        mediaType = Text.DOCKER_COMPOSE_OVERRIDE, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name(".dockerignore"),
        mediaType = Text.DOCKERIGNORE, priority = 100
    )
    // Dockerfile is registered twice, as an exact Name and as a NameWithoutExtension. Both point
    // to DOCKERFILE at the same priority.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name("Dockerfile"),
        FileNameMatcher.NameWithoutExtension("Dockerfile"),
        mediaType = Text.DOCKERFILE, priority = 100
    )

    // gradlew has no extension, so a whole-name matcher is the only way it is tied to SHELL here.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name("gradlew"),
        mediaType = Text.SHELL, priority = 100
    )
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("gradle"), mediaType = Text.GRADLE_GROOVY, priority = 100)
    // The dotted string makes this extension overlap the plain kts entry registered earlier, which
    // goes to KTS at the same priority.
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("gradle.kts"), mediaType = Text.GRADLE_KTS, priority = 100)

    // Both s and S are listed, so either spelling is covered whether or not matching folds case.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("s"),
        FileNameMatcher.Extension("S"),
        FileNameMatcher.Extension("asm"),
        mediaType = Text.ASM, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("csv"),
        mediaType = Text.CSV, priority = 100
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("dart"),
        mediaType = Text.DART, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("erl"),
        mediaType = Text.ERL, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("ex"),
        mediaType = Text.EX, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("exs"),
        mediaType = Text.EXS, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("elm"),
        mediaType = Text.ELM, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("haml"),
        mediaType = Text.HAML, priority = 100
    )
    // lhs shares Text.HASKELL with hs.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("hs"),
        FileNameMatcher.Extension("lhs"),
        mediaType = Text.HASKELL, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("jl"),
        mediaType = Text.JL, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("lua"),
        mediaType = Text.LUA, priority = 100
    )
    // pom gets its own Text.POM type rather than joining the Text.XML group.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("pom"),
        mediaType = Text.POM, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("pl"),
        mediaType = Text.PL, priority = 100
    )


    // These two extensions go to the Application group rather than Image.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("ai"),
        FileNameMatcher.Extension("ait"),
        mediaType = Application.AI, priority = 100
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("pdf"),
        mediaType = Application.PDF, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("psd"),
        mediaType = Application.PSD, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("zip"),
        mediaType = Application.ZIP, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("jar"),
        mediaType = Application.JAR, priority = 100
    )
    // Every extension in this group shares Text.PS1. psd1 is a different string from the psd
    // registered above for Application.PSD, so the two do not overlap.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("ps1"),
        FileNameMatcher.Extension("ps1xml"),
        FileNameMatcher.Extension("psc1"),
        FileNameMatcher.Extension("psd1"),
        FileNameMatcher.Extension("psm1"),
        FileNameMatcher.Extension("pssc"),
        FileNameMatcher.Extension("psrc"),
        FileNameMatcher.Extension("cdxml"),
        mediaType = Text.PS1, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("r"),
        mediaType = Text.R, priority = 100
    )
    // re and rei share Text.RE.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("re"),
        FileNameMatcher.Extension("rei"),
        mediaType = Text.RE, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("sbt"),
        mediaType = Text.SBT, priority = 100
    )
    // Both scala and the shorter sc map to Text.SCALA.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("scala"),
        FileNameMatcher.Extension("sc"),
        mediaType = Text.SCALA, priority = 100
    )
    // wasm and wat are both registered under the Text group as Text.WASM.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("wasm"),
        FileNameMatcher.Extension("wat"),
        mediaType = Text.WASM, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("clj"),
        mediaType = Text.CLJ, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("rb"),
        mediaType = Text.RUBY, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("rs"),
        mediaType = Text.RUST, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("ml"),
        FileNameMatcher.Extension("mli"),
        mediaType = Text.OCAML, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("vim"),
        FileNameMatcher.Extension("viml"),
        FileNameMatcher.Extension("vimrc"),
        mediaType = Text.VIM, priority = 100
    )
    // One call mixes an extension with the exact name CMakeLists.txt. Both resolve to Text.CMAKE.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("cmake"),
        FileNameMatcher.Name("CMakeLists.txt"),
        mediaType = Text.CMAKE, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("cmake-cache"),
        FileNameMatcher.Extension("cmake-cache"),
        mediaType = Text.CMAKE_CACHE, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("bicep"),
        mediaType = Text.BICEP, priority = 100
    )
    // bicepparam is a different string from bicep, so it gets its own BICEP_PARAMETERS type.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("bicepparam"),
        mediaType = Text.BICEP_PARAMETERS, priority = 100
    )

    ///////////////////////////////////////////////////////////////////////////
    // Generic
    ///////////////////////////////////////////////////////////////////////////
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("svg"),
        mediaType = Image.SVG, priority = 100
    )

    // Properties
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("cnf"), mediaType = Text.PROPERTIES, priority = 100)
    // Each properties-style extension has its own call, but all of them point to Text.PROPERTIES
    // with priority 100.
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("cfg"), mediaType = Text.PROPERTIES, priority = 100)
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("conf"), mediaType = Text.PROPERTIES, priority = 100)
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("config"), mediaType = Text.PROPERTIES, priority = 100)
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("cf"), mediaType = Text.PROPERTIES, priority = 100)
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("ini"), mediaType = Text.PROPERTIES, priority = 100)
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("properties"), mediaType = Text.PROPERTIES, priority = 100)
    // config is registered both as an extension and as an exact file name. A file named just
    // config is therefore tied to PROPERTIES whether or not it has an extension.
    registerMediaTypeFileMatchers(FileNameMatcher.Name("config"), mediaType = Text.PROPERTIES, priority = 100)

    // Font Types
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("otf"),
        mediaType = Font.OTF, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("ttf"),
        mediaType = Font.TTF, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("eot"),
        mediaType = Font.EOT, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("woff"),
        mediaType = Font.WOFF, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("woff2"),
        mediaType = Font.WOFF2, priority = 100
    )
    // ufo is placed in the Font group alongside the other font formats.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("ufo"),
        mediaType = Font.UFO, priority = 100
    )

    // Image Types
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("jpg"),
        mediaType = Image.JPG, priority = 100
    )
    // jpeg maps to its own Image.JPEG constant, separate from the Image.JPG used for jpg.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("jpeg"),
        mediaType = Image.JPEG, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("webp"),
        mediaType = Image.WEBP, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("apng"),
        mediaType = Image.APNG, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("avif"),
        mediaType = Image.AVIF, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("jfif"),
        mediaType = Image.JFIF, priority = 100
    )
    // pjpeg and pjp use two separate constants, like jpg and jpeg above.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("pjpeg"),
        mediaType = Image.PJPEG, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("pjp"),
        mediaType = Image.PJP, priority = 100
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("png"),
        mediaType = Image.PNG, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("bmp"),
        mediaType = Image.BMP, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("ico"),
        mediaType = Image.ICO, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("cur"),
        mediaType = Image.CUR, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("tif"),
        mediaType = Image.TIF, priority = 100
    )
    // tif and tiff map to distinct constants, Image.TIF and Image.TIFF.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("tiff"),
        mediaType = Image.TIFF, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("gif"),
        mediaType = Image.GIF, priority = 100
    )

    // Video Types
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("webm"),
        mediaType = Video.WEBM, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("avi"),
        mediaType = Video.AVI, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("mov"),
        mediaType = Video.MOV, priority = 100
    )
    // qt has its own Video.QT constant, separate from the mov entry just above.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("qt"),
        mediaType = Video.QT, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("mpg"),
        mediaType = Video.MPG, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("mpeg"),
        mediaType = Video.MPEG, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("m4p"),
        mediaType = Video.M4P, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("mp4"),
        mediaType = Video.MP4, priority = 100
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("m4v"),
        mediaType = Video.M4V, priority = 100
    )

    // Audio Types: basic or unknown audio
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("flac"), mediaType = Audio.BASIC, priority = 100)
    // flac, mp3 and wav all collapse to Audio.BASIC, so these calls do not tell the three formats
    // apart.
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("mp3"), mediaType = Audio.BASIC, priority = 100)
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("wav"), mediaType = Audio.BASIC, priority = 100)
}
