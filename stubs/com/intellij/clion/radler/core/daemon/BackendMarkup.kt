// Stand-in for the IDE's C/C++ backend (host): there is no backend markup to wait for.
package com.intellij.clion.radler.core.daemon

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

suspend fun awaitBackendMarkupFlushed(project: Project, document: Document) {}
