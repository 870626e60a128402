/*
 * Wraps one custom ingestion run. The first read of `process` calls `sparky.sdk_new_ingestion`
 * with a JSON object of source, project and inherited identifiers. The JSON it returns supplies
 * the tracking fields and custom parameters. `ingest` runs the caller's DataFrame producer and
 * then closes, while `fail` logs an error, marks the input record "F", calls the core API and
 * closes.
 */
package com.jalvavio.sdk

import anorm._
import anorm.postgresql._
import com.jalvavio.sdk.Ingestion.CustomIngest
import org.apache.spark.sql.DataFrame
import play.api.libs.functional.syntax._
import play.api.libs.json._

class IngestionSession(inEnvironment: String, inSourceName: String, inProjectName: String) extends App with CustomIngest {
  def this() = this("", null, null)

  def this(inSourceName: String) = this("", inSourceName, null)

  def this(inSourceName: String, inProjectName: String) = this("", inSourceName, inProjectName)

  private lazy val ciParameters = {
    // The `project_name` key is added only when a project name is given, so `new
    // IngestionSession("src")` sends just the five fixed keys.
    Json.obj("source_name" -> inSourceName
      , "process_id" -> originalProcessId
      , "start_process_flag" -> true
      , "version" -> version
      , "packageName"->packageName
    ) ++
      (if (inProjectName != null) Json.obj("project_name" -> inProjectName) else Json.obj())
  }

  /**
   * Because this is lazy, the database function runs once per session, on the first access here or
   * through `latestTrackingFields` or `customParameters`.
   */
  lazy val process: JsValue = SQL("select sparky.sdk_new_ingestion({parameters})").on("parameters" -> convertToObject(ciParameters)).as(SqlParser.scalar[JsValue].single)

  case class LatestTrackingFields(sTimestamp: Option[String], sSequence: Option[Long], inputId: Option[Int], extractDatetime: Option[String])

  implicit lazy val latestTrackingFieldsReads: Reads[LatestTrackingFields] = (
    (JsPath \ "s_timestamp").readNullable[String] and
      (JsPath \ "s_sequence").readNullable[Long] and
      (JsPath \ "input_id").readNullable[Int] and
      (JsPath \ "extract_datetime").readNullable[String]
    ) (LatestTrackingFields.apply _)

  lazy val latestTrackingFields: LatestTrackingFields = {
    // This throws if the response has no "tracking" key.
    val trackingFieldJson = (process \ "tracking").as[JsValue]

    val validation = trackingFieldJson.validate[LatestTrackingFields](latestTrackingFieldsReads)
    // Absent fields become None, but a field of the wrong type makes `right.get` throw.
    validation.asEither.right.get
  }

  /**
   * This throws unless "custom_parameters" is present and is a JSON object.
   */
  lazy val customParameters: JsObject = (process \ "parameters" \ "custom_parameters").as[JsObject]

  def ingest(getDataFrame: () => DataFrame): Unit = {
    // `close` runs only if `runIngest` returns normally, so an exception from it skips `close`.
    this.runIngest(getDataFrame)
    close
  }

  def log(message: String, severity: String): Unit = {
    writeLog(message, severity)
  }

  def log(message: String): Unit = {
    // Defaults the severity to "I".
    writeLog(message, "I")
  }

  def connectionParameters: JsObject = getConnectionParameters

  def fail(message: String): Unit = {
    writeLog(s"Custom Ingestion failed with error: ${message}", "E")
    // The "F" status is written before the process-complete call and `close`.
    SQL("select meta.prc_iw_in_update_input_record({parameters})").on("parameters" -> convertToObject(Json.obj("process_id" -> processId
      , "ingestion_status_code" -> "F"))).execute()
    coreApiCall("process-complete/" + processId)
    close
  }
}
