/*
 * Checks the SDK's masking of printed values. Values passed to addRedacted, and private connection
 * values, print as [REDACTED] through the SDK's print functions, but not through Console's own.
 */
package com.jalvavio.sdk.tests

import com.jalvavio.sdk._

import java.io.ByteArrayOutputStream

import com.jalvavio.sdk.tests.Host._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

class RedactionTest {

  /**
   * Redirects Console output for the by-name block and returns what was written.
   */
  private def printed(show: => Unit): String = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(show)
    out.toString
  }

  @Test def printMasksEveryRegisteredValue(): Unit = {
    addRedacted(Seq("alpha-7"))
    addRedacted(Seq("beta-8"))
    // Console.println prints unmasked. The println and print imported from the SDK mask both
    // registered values, and print adds no newline.
    assertEquals("key alpha-7 beta-8\n", printed(Console.println("key alpha-7 beta-8")))
    assertEquals("key [REDACTED] [REDACTED]\n[REDACTED]", printed { println("key alpha-7 beta-8"); print("beta-8") })
  }

  @Test def connectionParametersMergeAndTheirPrivateValuesAreMasked(): Unit = {
    val (_, source) = newSource()
    val parameters = new IngestionSession(source).connectionParameters
    assertEquals(Json.obj("password" -> "pw-2041", "host" -> "db.test"), parameters)
    // The JsValue itself holds the real private value; only its printed form is masked. Public
    // values print as they are.
    assertEquals("""{"password":"[REDACTED]","host":"db.test"}""" + "\n", printed(println(parameters)))
  }

  @Test def anUnknownConnectionIsACoreApiError(): Unit = {
    // No connection has this id, so the core API stub answers 404 and the SDK's error names the
    // route and the code.
    val (_, source) = newSource(connection = 404404)
    val error = assertThrows(classOf[Exception], () => new IngestionSession(source).connectionParameters)
    assertTrue(error.getMessage, error.getMessage.contains("core/connection/404404 did not give 200 OK response. HTTP Code: 404"))
  }
}
