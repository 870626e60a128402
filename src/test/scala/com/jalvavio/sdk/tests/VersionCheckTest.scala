/*
 * Marks the packaged jar's own version as unsupported and expects new sessions to fail with a
 * named message. It then removes the mark and shows a session can be built again.
 */
package com.jalvavio.sdk.tests

import com.jalvavio.sdk._

import com.jalvavio.sdk.tests.Host._
import org.junit.Assert._
import org.junit.Test

class VersionCheckTest {

  @Test def anUnsupportedVersionCannotStart(): Unit = {
    val (_, source) = newSource()
    // The implementation version comes from the jar manifest; it is null when the classes load
    // from plain folders, hence the assertion below.
    val version = classOf[IngestionSession].getPackage.getImplementationVersion
    assertNotNull("the tests run from the packaged jar", version)
    db { implicit c =>
      anorm.SQL("insert into sparky.unsupported_version values ('com.jalvavio.sdk', {version})").on("version" -> version).execute()
      try {
        val error = assertThrows(classOf[Exception], () => new IngestionSession(source))
        assertEquals(s"Version $version of com.jalvavio.sdk is no longer supported", error.getMessage)
      } finally anorm.SQL("delete from sparky.unsupported_version").execute()
    }
    // After the delete, which empties the whole table, construction succeeds again.
    new IngestionSession(source)
  }
}
