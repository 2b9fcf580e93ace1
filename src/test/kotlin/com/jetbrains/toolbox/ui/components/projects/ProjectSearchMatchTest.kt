package com.jetbrains.toolbox.ui.components.projects

import com.intellij.psi.codeStyle.NameUtil
import com.intellij.util.text.matching.MatchingMode
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The project search builds its matcher as `NameUtil.buildMatcher("*$filter", IGNORE_CASE)`, keeps
 * a project whose name or location matches, and ranks by the better of the name's degree and three
 * quarters of the location's.
 */
class ProjectSearchMatchTest {
  private fun matcher(filter: String) = NameUtil.buildMatcher("*$filter", MatchingMode.IGNORE_CASE)

  @Test
  fun `the search matches anywhere, in any case, by word starts, and ranks the closer name first`() {
    assertTrue(matcher("proj").matches("MyProject"))
    assertTrue(matcher("PROJ").matches("/home/user/projects/app"))
    assertTrue(matcher("ij").matches("IntelliJ IDEA"))
    assertTrue(matcher("spb").matches("spring-boot-petclinic"))
    assertFalse(matcher("xyz").matches("MyProject"))
    assertFalse(matcher("ad").matches("android"))

    val byName = matcher("petclinic")
    val nameHit = byName.matchingDegree("petclinic")
    val locationHit = (byName.matchingDegree("/home/user/work/spring-petclinic") * 0.75).toInt()
    assertTrue(nameHit > locationHit)
    assertTrue(matcher("app").matchingDegree("app") > matcher("app").matchingDegree("my-application"))
  }
}
