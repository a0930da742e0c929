// Stand-in for the IDE platform (host): one markup model per document.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

object DocumentMarkupModel {
  private val models = ConcurrentHashMap<Document, MarkupModelEx>()

  fun forDocument(document: Document, project: Project, create: Boolean): MarkupModelEx? =
    if (create) models.computeIfAbsent(document) { MarkupModelEx() } else models[document]
}
