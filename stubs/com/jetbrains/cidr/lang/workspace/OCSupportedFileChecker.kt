// Stand-in for the IDE's C/C++ language support (host): C and C++ sources and headers, by extension.
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object OCSupportedFileChecker {
  private val extensions = setOf("c", "h", "cc", "cpp", "cxx", "hh", "hpp", "hxx")

  fun isSupported(project: Project, file: VirtualFile) = file.path.substringAfterLast('.').lowercase() in extensions
}
