/*
 * Surefire run listener (not product code, not a test): starts the stand-in server before the
 * first test of a test JVM, so its certificate and hosts file exist before anything opens a
 * connection. Named in pom.xml's surefire <properties>.
 */
package com.telmelin.stubs

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class StubRunListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        StubServer.ensureStarted()
    }
}
