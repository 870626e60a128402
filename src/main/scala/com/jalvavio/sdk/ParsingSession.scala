/*
 * Registers a parse for an input in the database, reads its process and parsing parameters as
 * JSON, and derives the raw input's file path. It also offers logging, failure and run helpers
 * around the inherited custom-parse routines.
 */
package com.jalvavio.sdk

import anorm.SqlParser.scalar
import anorm._
import play.api.libs.json.{JsObject, JsValue, Json}
import anorm.postgresql.jsValueColumn

class ParsingSession(inEnvironment: String, inInputId: Int) extends App with Parse.CustomParse {
  /**
   * Without arguments the environment is empty and the input id is 0.
   */
  def this() = this("", 0)
  def this(inInputId: Int) = this("", inInputId)

  /**
   * Lazy, so the database call runs only when process or processParameters is first read; single
   * expects exactly one result row.
   */
  lazy protected val process = SQL("SELECT sparky.sdk_new_parse({input_id},{process_id},{version},{packageName})").on(
                                    "input_id" -> inInputId,
                                    "process_id" -> originalProcessId,
                                    "version" -> version,
                                    "packageName" -> packageName).as(scalar[JsValue].single)

  lazy val processParameters = (process \ "parameters").as[JsObject]

  lazy private val parsingParameters = SQL("""
    select meta.prc_n_start_parse({parameters})
  """).on("parameters" -> convertToObject(Json.obj("input_id" -> inputId))).as(scalar[JsValue].single)

  lazy val customParameters = (parsingParameters \ "custom_parameters").as[JsObject]

  lazy val filePath = {
    // Takes the text after the last dot, so "data.v2.csv" gives "csv"; a name without a dot is
    // used whole.
    val fileExtension = (parsingParameters \ "source_file_name").as[String].split("\\.").last
    // The s3 scheme becomes s3a.
    s"${datalakePath.replace("s3://", "s3a://")}/source_$sourceId/raw/raw_input_$inputId.$fileExtension"
  }

  def log(message: String, severity: String) = writeLog(message, severity)

  def log(message: String) = writeLog(message, "I")

  def connectionParameters = getConnectionParameters

  def fail(message: String): Unit = {
    this.writeLog(s"Custom Parse failed with error: ${message}", "E")
    // The error is logged before the process is ended with status "F".
    this.endProcess(Json.obj("process_id" -> processId, "status_code" -> "F"))
  }

  def run(parseCommand: () => org.apache.spark.sql.DataFrame): Unit = {
    runParse(parseCommand)
    // The session is closed only after the parse command has returned.
    this.close
  }
}
