/*
 * Runs the Pg helpers against the metadata database, then checks that writes need the pg_write
 * secret while select does not.
 */
package com.jalvavio.sdk.tests

import com.jalvavio.sdk._

import com.jalvavio.sdk.tests.Host._
import org.junit.Assert._
import org.junit.Test
import stubs.StubDbutils

class PgTest {
  Host.spark

  @Test def helpersReadAndWriteTheMetadataDatabase(): Unit = {
    // execute returns false because these statements give no result set. Summing an int column in
    // PostgreSQL yields bigint, hence getLong.
    assertFalse(Pg.execute("drop table if exists public.pg_test; create table public.pg_test (n int)"))
    assertEquals(2, Pg.update("insert into public.pg_test values (1), (2)"))
    assertEquals(Seq(3L), Pg.select("select sum(n) as total from public.pg_test").collect.map(_.getLong(0)).toSeq)
    val (sourceId, _) = newSource()
    // pull leaves a pull_request row for the source with trigger "sdk".
    Pg.pull(sourceId)
    assertEquals("sdk", one[String]("select trigger from meta.pull_request where source_id = {id}", "id" -> sourceId))
  }

  @Test def withoutPgWriteOnlySelectWorks(): Unit = {
    // remove returns an Option; .get throws if the key is absent. The finally block puts the value
    // back so later tests can still write.
    val pgWrite = StubDbutils.settings.remove("secret.sparky.pg_write").get
    try {
      val error = assertThrows(classOf[Exception], () => Pg.update("delete from public.pg_test"))
      assertEquals("pg_write secret is not defined in sparky scope", error.getMessage)
      assertEquals(1L, Pg.select("select 1 as one").count)
    } finally StubDbutils.settings("secret.sparky.pg_write") = pgWrite
  }
}
