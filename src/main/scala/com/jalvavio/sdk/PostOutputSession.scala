/*
 * Wraps a post-output run for scripts: the constructor arguments become a JSON request, and the
 * first lazy access of the process or its parameters registers the run through a database
 * function. The helpers delegate logging, connection parameters, failure reporting and execution
 * to the inherited PostOutput methods.
 */
package com.jalvavio.sdk

import play.api.libs.json.{JsObject, JsValue, Json}
import anorm._
import anorm.postgresql._

class PostOutputSession(inEnvironment: String, inOutputName: String, inOutputSourceName: String, inProjectName: String) extends App with Output.PostOutput {

  def this() = {
    this("", null, null, null)
  }

  def this(inOutputName: String, inOutputSourceName: String) = {
    this("", inOutputName, inOutputSourceName, null)
  }

  def this(inOutputName: String, inOutputSourceName: String, inProjectName: String) = {
    this("", inOutputName, inOutputSourceName, inProjectName)
  }

  /**
   * The project_name key is left out entirely when inProjectName is null, instead of being sent as
   * JSON null.
   */
  lazy val poParameters = Json.obj("output_name" -> inOutputName
    , "output_source_name" -> inOutputSourceName
    , "process_id" -> originalProcessId
    , "version" -> version
    , "packageName" -> packageName) ++
    (if (inProjectName != null) Json.obj("project_name" -> inProjectName) else Json.obj())

  // Registers the post output run in the database and returns the process definition
  lazy protected val process = {
    // single throws unless the function returns exactly one row.
    SQL("SELECT sparky.sdk_new_post_output({parameters})")
      .on("parameters" -> convertToObject(poParameters))
      .as(SqlParser.scalar[JsValue].single)
  }

  lazy val processParameters = (process \ "parameters").as[JsObject]

  lazy val customParameters = (processParameters \ "custom_parameters").as[JsObject]

  /**
   * A missing or non-string file_path yields null rather than an Option.
   */
  lazy val filePath = ((processParameters \ "file_path").asOpt[String]).getOrElse(null)

  def log(message: String, severity: String): Unit = writeLog(message, severity)

  def log(message: String): Unit = writeLog(message, "I")

  def connectionParameters: JsObject = getConnectionParameters

  /**
   * Logs with severity E, then ends the process with status F; it neither throws nor returns a
   * result.
   */
  def fail(message: String): Unit = {
    writeLog("Custom Post Output failed with error: " + message, "E")
    endProcess(Json.obj("process_id"->processId, "status_code"->"F"))
  }

  def run(postOutputCommands: () => Unit): Unit = {
    runPostOutput(postOutputCommands)
    // close is reached only after runPostOutput returns normally.
    close
  }
}
