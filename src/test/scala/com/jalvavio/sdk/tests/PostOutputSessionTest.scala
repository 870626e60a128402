/*
 * Runs PostOutputSession on an output and output source the test inserts itself. The closure given
 * to run does the delivery. The recorded process ends P or F, and its input status stays "-"
 * because no input row exists. It also checks that session.log lines reach the platform log with
 * their severity.
 */
package com.jalvavio.sdk.tests

import com.jalvavio.sdk._

import java.nio.file.{Files, Paths}

import com.jalvavio.sdk.tests.Host._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

class PostOutputSessionTest {

  /** An output with one output source of its own: their names. */
  private def newOutput(): (String, String) = {
    // Nanosecond names keep each test's output apart in a shared database.
    val output = s"test_output_${System.nanoTime}"
    val outputId = one[Int]("insert into meta.output (output_name) values ({name}) returning output_id", "name" -> output)
    // The file_path stored here is what session.filePath later returns.
    one[Int]("""insert into meta.output_source (output_id, output_source_name, connection_id, custom_parameters, file_path)
      values ({output}, 'export', {connection}, {custom}::jsonb, {path}) returning output_source_id""",
      "output" -> outputId, "custom" -> """{"format": "csv"}""", "connection" -> connectionId, "path" -> s"$datalakePath/output/$output.csv")
    (output, "export")
  }

  @Test def postOutputRunsTheCommands(): Unit = {
    val (output, outputSource) = newOutput()
    val session = new PostOutputSession(output, outputSource)
    assertEquals(Json.obj("format" -> "csv"), session.customParameters)
    // The closure creates the parent folder itself, since nothing else does before the write.
    session.run(() => {
      Files.createDirectories(Paths.get(session.filePath).getParent)
      Files.write(Paths.get(session.filePath), "id\n1\n".getBytes)
    })
    assertEquals("P completed -", recorded(lastProcessId))
    assertEquals(s"$datalakePath/output/$output.csv", session.filePath)
    assertTrue(Files.exists(Paths.get(session.filePath)))
  }

  @Test def logGoesToThePlatformLog(): Unit = {
    val (output, outputSource) = newOutput()
    val session = new PostOutputSession(output, outputSource)
    session.processParameters // registers the run
    session.log("sent 3 files")
    // The first log call uses the default severity I; the second passes W. logs waits for both
    // prefixes, and sorting fixes the order of the comparison.
    session.log("one file was empty", "W")
    assertEquals(Seq("I sent 3 files", "W one file was empty"), logs(lastProcessId, "I", "W").sorted)
  }

  @Test def failuresEndTheProcessF(): Unit = {
    val (output, outputSource) = newOutput()
    // The thrown exception ends the process as F and is logged; fail on a new session then adds a
    // "Custom Post Output" error.
    new PostOutputSession(output, outputSource).run(() => throw new IllegalStateException("target unreachable"))
    assertEquals("F completed -", recorded(lastProcessId))
    assertTrue(logs(lastProcessId, "E Process").contains("E Process failed with error: target unreachable"))

    new PostOutputSession(output, outputSource).fail("nothing to send")
    assertEquals("F completed -", recorded(lastProcessId))
    assertEquals(Seq("E Custom Post Output failed with error: nothing to send"), logs(lastProcessId, "E Custom"))
  }
}
