/*
 * Tests the registered symbol search engine on a project in the proj subdirectory of a temporary
 * directory. It checks which names match a query, how a limit and path scope cut the results, and
 * that a file in a neighbouring directory with a similar name is not taken for a project file.
 */
package com.intellij.clion.mcp.nova

import com.intellij.clion.radler.core.junie.RadSymbolMatch
import com.intellij.mcpserver.toolsets.general.SearchItem
import com.intellij.mcpserver.toolsets.general.SearchResult
import com.intellij.mcpserver.toolsets.general.SymbolSearchEngine
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import example.callInProject
import example.openProject
import example.registered
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CLionSymbolSearchEngineTest {
  @TempDir
  lateinit var dir: Path
  /**
   * The project sits one level down so that the second test can place a sibling directory, proj2,
   * beside it.
   */
  private val project by lazy { openProject(dir.resolve("proj").toString()) }

  private fun search(q: String, limit: Int = 50, paths: List<String>? = null) = callInProject(project) {
    (registered("symbolSearchEngine").single() as SymbolSearchEngine).searchSymbols(q, paths, false, limit)
  }

  @Test
  fun `finds the symbols whose names contain the query, within the limit and path scope`() {
    dir.resolve("proj/src").createDirectories().resolve("shape.c").writeText("struct Point { int x; };\nint point_sum(int a) { return a; }\n")
    dir.resolve("proj/lib").createDirectories().resolve("other.c").writeText("int other_point(void) { return 0; }\n")
    // "POINT" matches Point and point_sum despite case, and the src scope drops lib/other.c.
    // Positions are 1-based, with the end column just past the name: "struct " is 7 characters, so
    // Point spans columns 8 to 13.
    assertEquals(
      SearchResult(listOf(SearchItem("src/shape.c", 1, 8, 1, 13), SearchItem("src/shape.c", 2, 5, 2, 14)), false),
      search("POINT", paths = listOf("src")),
    )
    // With no scope, all three names containing point are found across src and lib.
    assertEquals(3, search("point").items.size)
    // A limit of 1 keeps one item and sets more, because further matches exist.
    assertTrue(search("point", limit = 1).let { it.items.size == 1 && it.more })
    assertEquals(SearchResult(emptyList(), false), search("nothing"))
  }

  @Test
  fun `skips a match in a sibling directory whose name begins with the project's`() {
    val outside = dir.resolve("proj2").createDirectories().resolve("a.c")
    outside.writeText("int point;\n")
    // The match lies in proj2/a.c, whose path begins with the text of the project path but is not
    // inside the project; the range 4..9 covers "point".
    val match = RadSymbolMatch(VirtualFile(outside.toString()), TextRange(4, 9), emptyList())
    // Converting this match must give null, because proj2 is a sibling of proj, not a directory
    // inside it.
    assertNull(callInProject(project) { match.toSearchItemOrNull(dir.resolve("proj"), null, FileDocumentManager) })
  }
}
