/*
 * Maps each product license constant to a display name and a short code, and turns a display name
 * back into a code by scanning the entries in declaration order. The display names and codes of
 * all entries also become the value lists of the license event's name and code fields, so adding,
 * renaming or removing a constant changes what those fields are declared with. Codes are unique
 * while display names are not, which is why the order of the entries decides some lookups.
 */
package com.jetbrains.toolbox.fus

/**
 * In every entry the code is spelled the same as the constant's name, so codes cannot repeat.
 * Display names can repeat, and several groups below do share one.
 */
enum class Product(val displayName: String, val code: String) {
  /**
   * Order matters: codeByDisplayName returns the first entry whose name matches, so moving an
   * entry above another with the same display name changes which code that name resolves to.
   */
  AC("AppCode", "AC"),
  ACD("JetBrains Academy", "ACD"),
  ACDB("JetBrains Academy for Organizations", "ACDB"),
  /**
   * AD shares "JetBrains Academy" with ACD above, so codeByDisplayName("JetBrains Academy") stops
   * at ACD and returns "ACD", never "AD".
   */
  AD("JetBrains Academy", "AD"),
  AI("JetBrains AI", "AI"),
  AIFCE("JetBrains AI Free Tier for Community Edition", "AIFCE"),
  AIGC("JetBrains AI Credits", "AIGC"),
  AIL("JetBrains AI Lite", "AIL"),
  AIP("JetBrains AI Pro", "AIP"),
  AIPEAP("JetBrains AI Trial for EAP IDE", "AIPEAP"),
  AIPU("JetBrains AI Ultimate", "AIPU"),
  AIR("Air", "AIR"),
  AIRP("Air Preview", "AIRP"),
  ALL("All Products Pack", "ALL"),
  BON("Bonus", "BON"),
  /**
   * CC, CCP and CCP0 all display as "CodeCanvas", so a lookup by that name yields "CC".
   */
  CC("CodeCanvas", "CC"),
  CCP("CodeCanvas", "CCP"),
  CCP0("CodeCanvas", "CCP0"),
  CCPF("CodeCanvas Free", "CCPF"),
  CD("Cadence", "CD"),
  CDC("Cadence Cloud", "CDC"),
  CDGC("Cadence Credit", "CDGC"),
  CL("CLion", "CL"),
  CON("Consultancy Services", "CON"),
  COND("JetBrains Enterprise Support", "COND"),
  CWME("Code With Me Enterprise", "CWME"),
  DB("DataGrip", "DB"),
  DBR("ReSharper SQL support", "DBR"),
  DC("dotCover", "DC"),
  DL("Datalore", "DL"),
  DLC("Datalore Cloud Free", "DLC"),
  DLE("Datalore On-Premises", "DLE"),
  DLEF("Datalore Enterprise Free", "DLEF"),
  DLGC("Datalore Credit", "DLGC"),
  DLI("Datalore Internal", "DLI"),
  DLP("Datalore Professional", "DLP"),
  DLT("Datalore Cloud", "DLT"),
  DM("dotMemory", "DM"),
  DP("dotTrace", "DP"),
  DP0("dotTrace 1.x-3.x", "DP0"),
  DP0F("dotTrace 1.x-3.x Floating", "DP0F"),
  /**
   * DPN repeats DP's display name "dotTrace", so that name resolves to "DP".
   */
  DPN("dotTrace", "DPN"),
  DPP("dotTrace Professional Edition", "DPP"),
  DPPF("dotTrace Professional Floating", "DPPF"),
  DPS("dotTrace Standard Edition", "DPS"),
  DPSF("dotTrace Standard Floating", "DPSF"),
  DS("DataSpell", "DS"),
  DUL("dotUltimate", "DUL"),
  EDUML("Master AI: Build Game Players Using AlphaZero", "EDUML"),
  EDUP("JetBrains Educational Pack", "EDUP"),
  FL("Fleet", "FL"),
  FLP("Fleet Preview", "FLP"),
  GC("Git Client", "GC"),
  GCEAP("Git Client EAP", "GCEAP"),
  GO("GoLand", "GO"),
  GZ("Grazie", "GZ"),
  GZB("Grazie Preview", "GZB"),
  /**
   * GZL repeats GZ's name "Grazie", so that name resolves to "GZ".
   */
  GZL("Grazie", "GZL"),
  IDES("JetBrains IDE Services", "IDES"),
  IDESCPP("JetBrains IDE Services Cloud Postpaid", "IDESCPP"),
  IDESCPR("JetBrains IDE Services Cloud Prepaid", "IDESCPR"),
  IDESPP("JetBrains IDE Services On-Premises Postpaid", "IDESPP"),
  IDESPR("JetBrains IDE Services On-Premises Prepaid", "IDESPR"),
  II("IntelliJ IDEA Ultimate", "II"),
  JUN("Junie", "JUN"),
  JUNP("Junie Pro", "JUNP"),
  MPS("MPS", "MPS"),
  PC("PyCharm", "PC"),
  PRDPC("Remote Development - Per Connection", "PRDPC"),
  PRO("Professional Services", "PRO"),
  PS("PhpStorm", "PS"),
  QA("Aqua", "QA"),
  QD("Qodana", "QD"),
  QDC("Qodana Community", "QDC"),
  QDL("Qodana Linter", "QDL"),
  QDP("Qodana Self-Hosted", "QDP"),
  QDPL("Qodana Self-Hosted Lite", "QDPL"),
  QDU("Qodana Ultimate", "QDU"),
  QDUE("Qodana EAP", "QDUE"),
  QDUP("Qodana Ultimate Plus", "QDUP"),
  RC("ReSharper C++", "RC"),
  RD("Rider", "RD"),
  RDC("Rider for Unreal Engine", "RDC"),
  RDCPPP("Rider for Unreal Engine Public Preview", "RDCPPP"),
  RM("RubyMine", "RM"),
  RR("RustRover", "RR"),
  RRR("ReSharper Ultimate + Rider Pack", "RRR"),
  RS("ReSharper", "RS"),
  RS0("ReSharper", "RS0"),
  RSC("ReSharper C# Edition", "RSC"),
  RSF("ReSharper Full Edition", "RSF"),
  RSU("ReSharper Ultimate", "RSU"),
  RSV("ReSharper VB.NET Edition", "RSV"),
  SP("Space", "SP"),
  SPC("Space Cloud Classroom", "SPC"),
  SPE("Space Cloud Enterprise", "SPE"),
  SPF("Space Cloud Free", "SPF"),
  SPGC("Space Cloud General Credit", "SPGC"),
  SPO("Space Cloud Organization", "SPO"),
  SPP("Space On-Premises", "SPP"),
  SPPB("Space On-Premises Beta", "SPPB"),
  SPPE("Space On-Premises Enterprise", "SPPE"),
  SPPF("Space On-Premises Free", "SPPF"),
  SPPO("Space On-Premises Organization", "SPPO"),
  SPS("Space Cloud", "SPS"),
  SPT("Space Cloud Team", "SPT"),
  TC("TeamCity", "TC"),
  TC0("TeamCity 1.x-3.x with 3 agents", "TC0"),
  TCA("TeamCity Agent", "TCA"),
  TCA10("TeamCity 10 agents pack", "TCA10"),
  TCA100("TeamCity 100 agents pack", "TCA100"),
  TCA20("TeamCity 20 agents pack", "TCA20"),
  TCA3("TeamCity 3 agents pack", "TCA3"),
  TCA5("TeamCity 5 agents pack", "TCA5"),
  TCA50("TeamCity 50 agents pack", "TCA50"),
  /**
   * TCAP and TCS repeat TC's name "TeamCity", so a lookup by "TeamCity" returns "TC".
   */
  TCAP("TeamCity", "TCAP"),
  TCC("TeamCity Cloud", "TCC"),
  /**
   * TCC0 repeats TCC's name "TeamCity Cloud", so that name resolves to "TCC".
   */
  TCC0("TeamCity Cloud", "TCC0"),
  TCCB("TeamCity Cloud Beta", "TCCB"),
  TCCBC("TeamCity Cloud Build Credit", "TCCBC"),
  TCCBC25("TeamCity Cloud 25 Build Credits Pack", "TCCBC25"),
  TCCBC25000("TeamCity Cloud 25000 Build Credits Pack", "TCCBC25000"),
  TCCP0("TeamCity Cloud Pipelines", "TCCP0"),
  TCCPT("TeamCity Cloud Pipelines Trial", "TCCPT"),
  TCCT("TeamCity Cloud Trial", "TCCT"),
  TCE("TeamCity Enterprise Server with 3 agents", "TCE"),
  TCE10("TeamCity Enterprise Server with 10 agents", "TCE10"),
  TCE100("TeamCity Enterprise Server with 100 agents", "TCE100"),
  TCE20("TeamCity Enterprise Server with 20 agents", "TCE20"),
  TCE5("TeamCity Enterprise Server with 5 agents", "TCE5"),
  TCE50("TeamCity Enterprise Server with 50 agents", "TCE50"),
  TCETU("TeamCity Enterprise Server True-Up", "TCETU"),
  TCEU("TeamCity Enterprise Server with unlimited agents", "TCEU"),
  TCP("TeamCity Professional Server with 3 agents", "TCP"),
  TCS("TeamCity", "TCS"),
  US("Upsource", "US"),
  USN10("Upsource 10-User Pack", "USN10"),
  USN100("Upsource 100-User Pack", "USN100"),
  USN1000("Upsource 1000-User Pack", "USN1000"),
  USN10000("Upsource 10000-User Pack", "USN10000"),
  USN1500("Upsource 1500-User Pack", "USN1500"),
  USN2000("Upsource 2000-User Pack", "USN2000"),
  USN25("Upsource 25-User Pack", "USN25"),
  USN250("Upsource 250-User Pack", "USN250"),
  USN50("Upsource 50-User Pack", "USN50"),
  USN500("Upsource 500-User Pack", "USN500"),
  USN5000("Upsource 5000-User Pack", "USN5000"),
  USNU("Upsource unlimited users pack", "USNU"),
  VSCAI("AI Assistant for VS Code", "VSCAI"),
  WRS("Writerside", "WRS"),
  WS("WebStorm", "WS"),
  XX("Custom", "XX"),
  YT("YouTrack", "YT"),
  YT0("YouTrack Standalone 1.x-2.x", "YT0"),
  YT0E("YouTrack Standalone 1.x-2.x Enterprise", "YT0E"),
  YT0P("YouTrack Standalone 1.x-2.x Professional", "YT0P"),
  YT0S("YouTrack Standalone 1.x-2.x Starter", "YT0S"),
  YTD("YouTrack Server", "YTD"),
  /**
   * Several YTD packs share their display name with a YTDN pack of the same user count (10000,
   * 2000, 500, 100, 50 and 25 users). The YTD entries are declared first, so for example "YouTrack
   * Server 500-User Pack" resolves to "YTD500".
   */
  YTD10("YouTrack Server 10-User Pack", "YTD10"),
  YTD100("YouTrack Server 100-User Pack", "YTD100"),
  YTD10000("YouTrack Server 10000-User Pack", "YTD10000"),
  YTD2000("YouTrack Server 2000-User Pack", "YTD2000"),
  YTD25("YouTrack Server 25-User Pack", "YTD25"),
  YTD50("YouTrack Server 50-User Pack", "YTD50"),
  YTD500("YouTrack Server 500-User Pack", "YTD500"),
  YTDE("YouTrack Server Enterprise pack", "YTDE"),
  /**
   * YTDN100 has the same name as YTD100 above, so a display-name lookup can never return
   * "YTDN100"; the same holds for the other YTDN packs whose names repeat a YTD pack.
   */
  YTDN100("YouTrack Server 100-User Pack", "YTDN100"),
  YTDN1000("YouTrack Server 1000-User Pack", "YTDN1000"),
  YTDN10000("YouTrack Server 10000-User Pack", "YTDN10000"),
  YTDN10A("YouTrack Server Paid agents. 10 free users", "YTDN10A"),
  YTDN15("YouTrack Server 15-User Pack", "YTDN15"),
  YTDN2000("YouTrack Server 2000-User Pack", "YTDN2000"),
  YTDN25("YouTrack Server 25-User Pack", "YTDN25"),
  YTDN250("YouTrack Server 250-User Pack", "YTDN250"),
  YTDN50("YouTrack Server 50-User Pack", "YTDN50"),
  YTDN500("YouTrack Server 500-User Pack", "YTDN500"),
  YTDN750("YouTrack Server 750-User Pack", "YTDN750"),
  YTDU("YouTrack Server unlimited users pack", "YTDU"),
  YTI("YouTrack Cloud", "YTI"),
  YTI10("YouTrack Cloud 10 users plan", "YTI10"),
  YTI100("YouTrack Cloud 100 users plan", "YTI100"),
  YTI10000("YouTrack Cloud 10000 users plan", "YTI10000"),
  YTI100R1000("YouTrack Cloud 100 users + 1000 reporters plan", "YTI100R1000"),
  YTI10R50("YouTrack Cloud 10 users + 50 reporters plan", "YTI10R50"),
  YTI15("YouTrack Cloud 15 users plan", "YTI15"),
  YTI15R150("YouTrack Cloud 15 users + 150 reporters plan", "YTI15R150"),
  YTI2000("YouTrack Cloud 2000 users plan", "YTI2000"),
  YTI2000R20000("YouTrack Cloud 2000 users + 20000 reporters plan", "YTI2000R20000"),
  YTI25("YouTrack Cloud 25 users plan", "YTI25"),
  YTI25R250("YouTrack Cloud 25 users + 250 reporters plan", "YTI25R250"),
  YTI50("YouTrack Cloud 50 users plan", "YTI50"),
  YTI500("YouTrack Cloud 500 users plan", "YTI500"),
  YTI500R5000("YouTrack Cloud 500 users + 5000 reporters plan", "YTI500R5000"),
  YTI50R500("YouTrack Cloud 50 users + 500 reporters plan", "YTI50R500"),
  YTIUSG("YouTrack Cloud Monthly", "YTIUSG"),
  /**
   * YTIUSG100 repeats YTI100's name "YouTrack Cloud 100 users plan", so that name resolves to
   * "YTI100".
   */
  YTIUSG100("YouTrack Cloud 100 users plan", "YTIUSG100"),
  YTIUSG3("YouTrack Cloud free plan", "YTIUSG3"),
  YTIUSGPR("YouTrack Cloud Annual", "YTIUSGPR");

  companion object {
    /**
     * Compares names by exact, case-sensitive equality across all entries. It returns null when
     * none match: "Rider" gives "RD", while "rider" gives null.
     */
    fun codeByDisplayName(displayName: String) : String? {
      // firstOrNull stops at the earliest match in declaration order, and ?.code turns a miss into
      // null instead of throwing.
      return entries.firstOrNull { it.displayName == displayName }?.code
    }
  }
}
