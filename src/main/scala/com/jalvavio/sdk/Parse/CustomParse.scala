/*
 * Mixin for parse jobs: it runs a caller-supplied function that builds a DataFrame, writes
 * non-empty results to the data lake and reports the outcome through endProcess. The settings come
 * from lazy vals that read fields of the process JSON and systemConfiguration on first use, so a
 * missing or mistyped key throws only when runParse first touches it. Any exception raised inside
 * runParse is logged and reported as status F.
 */
package com.jalvavio.sdk.Parse
import com.jalvavio.sdk.Util
import play.api.libs.json._
import org.apache.spark.sql.{DataFrame}

trait CustomParse extends Util.Util {
  protected def customParameters: JsObject

  protected def process: JsValue

  lazy protected val datalakePath: String = (systemConfiguration \ "data-lake-path").as[String]

  lazy protected val processId: Int = (process \ "process_id").as[Int]

  lazy protected val logId: Int = (process \ "log_id").as[Int]

  lazy protected val sourceId: Int = (process \ "source_id").as[Int]

  lazy protected val inputId: Int = (process \ "input_id").as[Int]

  lazy protected val alertParameters: JsValue = (process \ "source_alert_parameters").as[JsValue]

  lazy protected val operationType: String = (process \ "operation_type").as[String]

  lazy protected val forceCaseInsensitiveFlag: Boolean =
    (process \ "parameters" \ "force_case_insensitive").asOpt[Boolean].getOrElse(false)

  lazy protected val destFilePath =
    // s3:// paths are written with the s3a:// scheme
    s"${datalakePath.replace("s3://", "s3a://")}/source_$sourceId/parsed/parsed_input_$inputId"

  protected def runParse(parseData: () => DataFrame) = {
    try {
      val df: DataFrame = parseData()
      // An empty DataFrame is never written; it yields a size and count of zero.
      val (fileSize, rowCount): (Long, Long) =
        if (!df.isEmpty)
          writeParsedData(df, sourceId, inputId, destFilePath, forceCaseInsensitiveFlag)
        else
          (0, 0)

      //generate process complete output json
      val inputUpdateJson = Json.obj(
        "status_code" -> {
          // Status is Z whenever the row count is zero, otherwise P.
          if (rowCount == 0) "Z" //zero record status code
          else
            "P"
        },
        "file_size" -> fileSize,
        "process_id" -> processId,
        "input_id" -> inputId,
        "record_counts" -> Json.obj("Total" -> rowCount)
      )
      endProcess(inputUpdateJson)
      writeLog(s"Parsing complete for input id: $inputId" +
        (if (rowCount != 0) s" Wrote file: ${destFilePath}" else ""), "I")
    }
    catch {
      // The failure report holds only process_id and status F. It is also sent if the success
      // endProcess or writeLog call throws.
      case e: Exception => {
        logFail(e)
        endProcess(Json.obj(
          "process_id" -> processId,
          "status_code" -> "F"
        ))
      }
    }
  }
}
