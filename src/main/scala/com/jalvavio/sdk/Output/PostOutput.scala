/*
 * Runs caller-supplied post-output commands between two info log entries, then ends the process
 * with status "P", or with "F" after logging any exception.
 */
package com.jalvavio.sdk.Output

import com.jalvavio.sdk.Util
import play.api.libs.json.Json

trait PostOutput extends Util.Util{

  override protected lazy val processId: Int = (process\ "process_id").as[Int]
  override protected lazy val logId: Int = (process\ "log_id").as[Int]
  protected lazy val alertParameters = (process\ "output_alert_parameters").as[play.api.libs.json.JsValue]
  protected lazy val operationType: String = (process\ "operation_type").as[String]
  protected lazy val outputSourceId: Int = (process\ "output_source_id").as[Int]

    protected def runPostOutput(postOutputCommands: ()=>Unit):Unit ={
      try {
        writeLog("Running post output commands.", "I")
        postOutputCommands()
        writeLog("Successfully ran post output commands.", "I")
        // Because this call sits inside the try, an exception thrown here also leads to a second
        // end call with "F".
        endProcess(Json.obj("process_id" -> processId, "status_code" -> "P"))
      }
      catch {
        case e: Exception =>
          logFail(e)
          endProcess(Json.obj("process_id" -> processId, "status_code" -> "F"))
      }
   }
}
