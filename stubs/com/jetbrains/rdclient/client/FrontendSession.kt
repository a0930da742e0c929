// Stand-in for the IDE's frontend client (host): the project's session.
package com.jetbrains.rdclient.client

import com.intellij.openapi.project.Project

class FrontendAppSession

class FrontendProjectSession(val appSession: FrontendAppSession = FrontendAppSession())

fun Project.getFrontendProjectSession() = FrontendProjectSession()
