package com.jalvavio.sdk.tests

import com.jalvavio.sdk._

import java.time.LocalDateTime

import com.jalvavio.sdk.tests.Host._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.lit
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import stubs.StubDbutils

class IngestionSessionTest {
  import spark.implicits._

  /**
   * The mixed-case names let the tests see aliases lowered, for example OrderId becomes orderid.
   */
  private def orders: DataFrame = Seq((1001, "Acme", 250.5), (1002, "Globex", 99.9)).toDF("OrderId", "Customer", "Amount")

  /**
   * The folder comes from the process JSON. For example, source_id 7 and input_id 12 give
   * $datalakePath/source_7/parsed/parsed_input_12.
   */
  private def ingested(session: IngestionSession): DataFrame = spark.read.parquet(
    s"$datalakePath/source_${(session.process \ "source_id").as[Int]}/parsed/parsed_input_${(session.process \ "input_id").as[Int]}")

  @Test def ingestWritesTheParsedInputAndClosesTheRun(): Unit = {
    val (_, source) = newSource(generateRowId = true)
    // The widget tags the session's database connections. The query below counts connections whose
    // application_name starts with SDK and ends with Some(4711). The finally block removes the
    // widget so later tests are untagged.
    StubDbutils.settings("widget.job_run_id") = "4711"
    val openConnections = "select count(*) from pg_stat_activity where application_name like 'SDK%Some(4711)'"
    try {
      val session = new IngestionSession(source)
      // A count above zero straight after construction shows the constructor itself has opened a
      // tagged connection.
      assertTrue(one[Long](openConnections) > 0)
      // Adds a binary column, an all-null column and a timestamp column to see how each is
      // written: binary comes back as the string "abc", the null column as string, and the
      // timestamp keeps its type.
      val df = orders.withColumn("Raw", lit("abc".getBytes)).withColumn("Nothing", lit(null))
        .withColumn("Loaded", lit(LocalDateTime.of(2026, 12, 1, 8, 0)))
      session.ingest(() => df)

      val parsed = ingested(session)
      // Names arrive lower-cased in the DataFrame's order, with s_row_id appended last as bigint
      // because generateRowId is true.
      assertEquals(Seq("orderid" -> "int", "customer" -> "string", "amount" -> "double", "raw" -> "string",
        "nothing" -> "string", "loaded" -> "timestamp", "s_row_id" -> "bigint"),
        parsed.schema.map(f => f.name -> f.dataType.simpleString))
      assertEquals(Set(1001 -> "abc", 1002 -> "abc"), parsed.select("orderid", "raw").as[(Int, String)].collect.toSet)
      // Two rows give two distinct non-null row ids.
      assertEquals(2, parsed.select("s_row_id").distinct.where("s_row_id is not null").count)
      assertEquals("- completed P 2", recorded(lastProcessId))
      assertTrue(one[Long]("select file_size from meta.input where input_id = {id}", "id" -> (session.process \ "input_id").as[Int]) > 0)
      // Polls up to 20 times, 100 ms apart (about 2 s), for the tagged connections to close.
      // Some(0L) means they reached zero; None means they never did.
      assertEquals(Some(0L), Iterator.continually { Thread.sleep(100); one[Long](openConnections) }.take(20).find(_ == 0))
    } finally StubDbutils.settings -= "widget.job_run_id"
  }

  @Test def runDetailsComeFromThePlatform(): Unit = {
    val (_, source) = newSource()
    // The first run's input becomes the latest tracking fields that the second session reads for
    // the same source.
    val first = new IngestionSession(source)
    first.ingest(() => orders)
    val second = new IngestionSession(source)
    assertEquals(Json.obj("region" -> "EU"), second.customParameters)
    assertEquals(Some((first.process \ "input_id").as[Int]), second.latestTrackingFields.inputId)
    assertTrue(second.latestTrackingFields.extractDatetime.isDefined)
  }

  @Test def failuresMarkTheInputF(): Unit = {
    val (_, source) = newSource()
    // ingest does not rethrow here. The input ends as F, and logs waits until an error line
    // starting "E Process failed" is stored.
    new IngestionSession(source).ingest(() => throw new IllegalStateException("feed is down"))
    assertEquals("- completed F", recorded(lastProcessId))
    assertTrue(logs(lastProcessId, "E Process failed").contains("E Process failed with error: feed is down"))

    // fail marks the run F without reading any data and logs a "Custom Ingestion" error.
    new IngestionSession(source).fail("bad feed")
    assertEquals("- completed F", recorded(lastProcessId))
    assertEquals(Seq("E Custom Ingestion failed with error: bad feed"), logs(lastProcessId, "E Custom"))
  }

  @Test def zeroRowsGiveZ(): Unit = {
    val (_, source) = newSource()
    val session = new IngestionSession(source)
    session.ingest(() => orders.limit(0))
    // Zero rows give input status Z with Total 0, yet a parsed folder is still written, since
    // reading it back gives a count of 0 rather than an error.
    assertEquals("- completed Z 0", recorded(lastProcessId))
    assertEquals(0, ingested(session).count)
  }

  @Test def caseInsensitiveNamesAndNoRowIds(): Unit = {
    // With forceCaseInsensitive, the raw attribute name is stored lower-cased ("Amount" becomes
    // "amount"). s_row_id is still written as bigint but stays null, because generateRowId is
    // false.
    val (sourceId, source) = newSource(forceCaseInsensitive = true)
    val session = new IngestionSession(source)
    session.ingest(() => orders)
    assertEquals("amount", one[String]("select raw_attribute_name from meta.raw_attribute where source_id = {id} and column_alias = 'amount'", "id" -> sourceId))
    val parsed = ingested(session)
    assertEquals(Seq("orderid", "customer", "amount", "s_row_id"), parsed.columns.toSeq)
    assertEquals("bigint", parsed.schema("s_row_id").dataType.simpleString)
    assertEquals(2, parsed.where("s_row_id is null").count)
  }

  @Test def aChangedTypeIsCastToTheRecordedOne(): Unit = {
    val (_, source) = newSource()
    // The first run records Amount as int. The second sends the double 12.75, which is cast to the
    // recorded int, giving 12.
    new IngestionSession(source).ingest(() => Seq((1, 10)).toDF("OrderId", "Amount"))
    val session = new IngestionSession(source)
    session.ingest(() => Seq((2, 12.75)).toDF("OrderId", "Amount"))
    assertEquals("- completed P 1", recorded(lastProcessId))
    assertEquals(Seq(12), ingested(session).select("amount").as[Int].collect.toSeq)
  }

  @Test def columnsThatClashFail(): Unit = {
    val (_, source) = newSource()
    // Both raw names turn into the alias order_id, so the ingestion fails and names both columns
    // in the log.
    new IngestionSession(source).ingest(() => Seq((1, 2)).toDF("order-id", "order_id"))
    assertEquals("- completed F", recorded(lastProcessId))
    assertTrue(logs(lastProcessId, "E Process").contains("E Process failed with error: Raw attributes order-id, order_id give one column alias order_id"))

    // A select list that repeats OrderId next to "*" yields the column twice, which fails the run.
    val (_, selecting) = newSource(selectList = """["*", "OrderId"]""")
    new IngestionSession(selecting).ingest(() => orders)
    assertEquals("- completed F", recorded(lastProcessId))
    assertTrue(logs(lastProcessId, "E Process").contains("E Process failed with error: Duplicate columns detected: OrderId"))
  }
}
