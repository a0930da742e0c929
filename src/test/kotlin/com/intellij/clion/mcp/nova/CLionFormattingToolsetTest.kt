/*
 * Tests the reformat tool through the registered toolset. It checks that each listed file is
 * rewritten on disk, that a line range touches only those lines of a single file, and that bad
 * arguments fail with the exact messages a caller sees. Each test writes its files into a
 * temporary project directory and reads them back after the call.
 */
package com.intellij.clion.mcp.nova

import com.intellij.mcpserver.McpExpectedError
import example.callInProject
import example.openProject
import example.registered
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class CLionFormattingToolsetTest {
  @TempDir
  lateinit var dir: Path
  /**
   * Lazy so the project is opened only after JUnit has injected dir.
   */
  private val project by lazy { openProject(dir.toString()) }
  private val toolset by lazy { registered("mcpToolset").filterIsInstance<CLionFormattingToolset>().single() }

  /**
   * Runs the tool inside the coroutine context that carries the project, as the MCP server would.
   */
  private fun reformat(files: List<String>, startLine: Int? = null, endLine: Int? = null) =
    callInProject(project) { toolset.reformat_file(files, startLine, endLine) }

  @Test
  fun `formats each file on disk`() {
    dir.resolve("a.c").writeText("int f(int a){\nif(a){return 1;}\nreturn 0;\n}\n")
    dir.resolve("b.cpp").writeText("int   g( void ){return 3;}\n")
    // The tool answers "ok" once the listed files have been formatted.
    assertEquals("ok", reformat(listOf("a.c", "b.cpp")))
    assertEquals("int f(int a) {\n  if (a) {\n    return 1;\n  }\n  return 0;\n}\n", dir.resolve("a.c").readText())
    assertEquals("int g(void) { return 3; }\n", dir.resolve("b.cpp").readText())
  }

  @Test
  fun `a line range formats only those lines of one distinct file`() {
    dir.resolve("a.c").writeText("int  a  =  1;\nint  b  =  2;\nint  c  =  3;\nint  d  =  4;\n")
    reformat(listOf("a.c", " a.c "), 2, 3)
    assertEquals("int  a  =  1;\nint b = 2;\nint c = 3;\nint  d  =  4;\n", dir.resolve("a.c").readText())
  }

  @Test
  fun `rejects bad files and line ranges with their messages`() {
    dir.resolve("a.c").writeText("int a;\nint b;\n")
    dir.resolve("b.c").writeText("int c;\n")
    // Returns the message of the expected error. The test fails if the call succeeds or throws
    // another type.
    fun failure(files: List<String>, startLine: Int?, endLine: Int?) =
      assertThrows<McpExpectedError> { reformat(files, startLine, endLine) }.message
    assertEquals("files must contain at least one path", failure(emptyList(), null, null))
    assertEquals("files must not contain blank paths", failure(listOf("a.c", " "), null, null))
    assertEquals("startLine and endLine can only be used with exactly one file", failure(listOf("a.c", "b.c"), 1, 1))
    assertEquals("Both startLine and endLine must be provided, or neither", failure(listOf("a.c"), 1, null))
    // "int a;\nint b;\n" ends in a newline, so the document counts 3 lines and the allowed range
    // is 1..3.
    assertEquals("startLine 0 is out of range (1..3)", failure(listOf("a.c"), 0, 1))
    assertEquals("endLine 4 is out of range (1..3)", failure(listOf("a.c"), 1, 4))
    // Once startLine is 2, the lower bound for endLine rises to 2, so an end before the start is
    // reported against 2..3.
    assertEquals("endLine 1 is out of range (2..3)", failure(listOf("a.c"), 2, 1))
  }
}
