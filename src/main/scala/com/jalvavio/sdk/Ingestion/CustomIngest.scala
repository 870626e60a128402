/*
 * Runs one ingestion step: a caller-supplied function builds a DataFrame, which is written as
 * parsed data under a path built from the system configuration and the process JSON. The outcome
 * is then stored through a database function and the process is reported complete through the core
 * API. Any exception in that sequence records status "F" instead. Process fields are lazy, so they
 * are read from the JSON on first use inside runIngest.
 */
package com.jalvavio.sdk.Ingestion

import java.time.Instant

import anorm.SQL
import com.jalvavio.sdk.Util
import org.apache.spark.sql.DataFrame
import play.api.libs.json.Json

trait CustomIngest extends Util.Util {
  //abstract variables
  protected def customParameters: play.api.libs.json.JsObject

  protected def process: play.api.libs.json.JsValue

  //derived variables
  protected lazy val datalakePath: String = (systemConfiguration \ "data-lake-path").as[String]
  override protected lazy val processId: Int = (process \ "process_id").as[Int]
  override protected lazy val logId: Int = (process \ "log_id").as[Int]
  protected lazy val sourceId: Int = (process \ "source_id").as[Int]
  protected lazy val inputId: Int = (process \ "input_id").as[Int]
  /**
   * Defaults to false when the parameters object or the flag is absent.
   */
  protected lazy val forceCaseInsensitiveFlag: Boolean = (process \ "parameters" \ "force_case_insensitive").asOpt[Boolean].getOrElse(false)
  protected lazy val destFilePath: String = datalakePath.replace("s3://", "s3a://") + s"/source_${sourceId.toString}/parsed/parsed_input_" + inputId.toString

  protected def runIngest(getDataFrame: () => DataFrame): Unit = {
    try {

      val df: DataFrame = getDataFrame()

      val (fileSize, rowCount) = writeParsedData(df, sourceId, inputId, destFilePath, forceCaseInsensitiveFlag)

      // "P" marks rows written; "Z" marks an empty result, e.g. a rowCount of 0.
      val status = if (rowCount > 0) "P" else "Z"

      val inputUpdateJson = Json.obj("ingestion_status_code" -> status, "extract_datetime" -> Instant.now.toString,
        "file_size" -> fileSize, "process_id" -> processId, "input_id" -> inputId, "record_counts" -> Json.obj("Total" -> rowCount))

      SQL("select meta.prc_iw_in_update_input_record({parameters})")
        .on("parameters" -> convertToObject(inputUpdateJson))
        .execute()(pgConnectionMain)

      coreApiCall(s"process-complete/${processId.toString}")
    } catch {
      // The failure update sends only the process id and status, yet completion is still reported
      // so the process is closed either way.
      case e: Exception =>
        logFail(e)
        SQL("select meta.prc_iw_in_update_input_record({parameters})")
          .on("parameters" -> convertToObject(Json.obj("process_id" -> processId, "ingestion_status_code" -> "F")))
          .execute()(pgConnectionMain)

        coreApiCall(s"process-complete/${processId.toString}")
    }

  }
}
