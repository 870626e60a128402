/*
 * Runs ParsingSession on an input row the test inserts with status P. Here the test plays the
 * host: it writes the raw CSV at session.filePath before run. It then checks the parquet and the
 * recorded statuses. Unlike ingestion, parsing sets the process status too, for example "P
 * completed P 2".
 */
package com.jalvavio.sdk.tests

import com.jalvavio.sdk._

import java.nio.file.{Files, Paths}

import com.jalvavio.sdk.tests.Host._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsBoolean, Json}

class ParsingSessionTest {

  /**
   * Returns (sourceId, inputId) for a new source with one input already at status P.
   */
  private def newInput(): (Int, Int) = {
    val (sourceId, _) = newSource()
    (sourceId, one[Int]("""insert into meta.input (source_id, source_file_name, status_code) values ({source}, 'orders.2026-12-13.csv', 'P')
      returning input_id""", "source" -> sourceId))
  }

  @Test def parseWritesTheRawInput(): Unit = {
    val (sourceId, inputId) = newInput()
    val session = new ParsingSession(inputId)
    // The raw file lives under the source's folder as raw/raw_input_<input id>.csv.
    assertEquals(s"$datalakePath/source_$sourceId/raw/raw_input_$inputId.csv", session.filePath)
    assertEquals(Json.obj("region" -> "EU"), session.customParameters)
    assertEquals(JsBoolean(false), (session.processParameters \ "generate_row_id").get)
    Files.createDirectories(Paths.get(session.filePath).getParent)
    // The header "Unit Item" contains a space; the parsed output names that column unit_item.
    Files.write(Paths.get(session.filePath), "Id,Unit Item\n1,pen\n2,ink\n".getBytes)

    session.run(() => spark.read.option("header", "true").csv(session.filePath))
    assertEquals("P completed P 2", recorded(lastProcessId))
    val parsed = spark.read.parquet(s"$datalakePath/source_$sourceId/parsed/parsed_input_$inputId")
    // Without inferSchema every field stays a string, hence getString for both columns.
    assertEquals(Set("1" -> "pen", "2" -> "ink"), parsed.select("id", "unit_item").collect.map(r => r.getString(0) -> r.getString(1)).toSet)
  }

  @Test def anEmptyFrameGivesZAndWritesNothing(): Unit = {
    val (sourceId, inputId) = newInput()
    // An empty frame gives Z for both process and input, and no parquet folder is created, unlike
    // ingestion's zero-row case.
    new ParsingSession(inputId).run(() => spark.emptyDataFrame)
    assertEquals("Z completed Z 0", recorded(lastProcessId))
    assertFalse(Files.exists(Paths.get(s"$datalakePath/source_$sourceId/parsed/parsed_input_$inputId")))
  }

  @Test def failuresEndTheProcessF(): Unit = {
    val (_, inputId) = newInput()
    // A second session on the same input after the failure shows that fail also records F with its
    // own "Custom Parse" message.
    new ParsingSession(inputId).run(() => throw new IllegalStateException("unreadable file"))
    assertEquals("F completed F", recorded(lastProcessId))
    assertTrue(logs(lastProcessId, "E Process").contains("E Process failed with error: unreadable file"))

    new ParsingSession(inputId).fail("wrong layout")
    assertEquals("F completed F", recorded(lastProcessId))
    assertEquals(Seq("E Custom Parse failed with error: wrong layout"), logs(lastProcessId, "E Custom"))
  }
}
