/*
 * A mixin trait that sets up a job's shared context while it is being built: it reads system
 * configuration over a one-off read connection, derives the core API base URL, configures log4j
 * and checks the package version against Postgres, in declaration order. Implementers supply
 * processId, logId and process. Everything else builds on coreApiCall: it yields the main database
 * connection string, connection parameters and the process-complete notice. writeParsedData
 * selects, casts, registers schema metadata, renames, writes parquet and reports size and row
 * count. writeLog writes asynchronously to log4j and a separate log connection, and close releases
 * both connections.
 */
package com.jalvavio.sdk.Util

import java.io.InputStream
import java.net.{HttpURLConnection, URL}
import java.sql.{Connection, DriverManager}
import java.time.Instant
import java.util.Properties

import com.databricks.dbutils_v1.DBUtilsHolder.dbutils
import org.apache.commons.lang3.exception.ExceptionUtils
import org.apache.log4j.{Logger, PropertyConfigurator}
import org.apache.spark.sql.functions.{lit, monotonically_increasing_id}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession}
import com.jalvavio.sdk.addRedacted
import org.postgresql.util.PGobject
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import anorm._
import anorm.postgresql._
import play.api.libs.json._
import scala.io.Source

trait Util {

  protected def processId: Int
  protected def logId: Int
  protected def process: JsValue
  /**
   * Any failure, such as a missing widget or a non-numeric value, gives None; being lazy, the
   * widget is read only on first use.
   */
  lazy protected val jobRunId: Option[Int] = try { Some(dbutils.widgets.get("job_run_id").toInt) } catch {case e: Exception => None}
  lazy protected val originalProcessId: Option[Int] = try { Some(dbutils.widgets.get("process_id").toInt) } catch {case e: Exception => None}

  protected val pgConnectionStringRead = dbutils.secrets.get(scope = "sparky", key = "pg_read")
  //system configuration
  private val pgConnectionRead: Connection = DriverManager.getConnection(pgConnectionStringRead + "&ApplicationName=sparkySDK" + jobRunId)

  /**
   * Runs during construction on the read connection, which is closed on the next line; later uses
   * of systemConfiguration read this JSON, not the database.
   */
  protected val systemConfiguration: JsValue = SQL("select meta.prc_get_system_configuration('sparky')").as(SqlParser.scalar[JsValue].single)(pgConnectionRead)
  pgConnectionRead.close()

  protected val coreUri: String = (systemConfiguration \ "architecture").as[String] match {
    case "saas" => "https://" + (systemConfiguration \ "api-url").as[String]
    case _ => "http://" + (systemConfiguration \ "etl-url").as[String] + ":7131"
  }

  /**
   * First access makes a GET to the core API, so coreUri and systemConfiguration must already be
   * set, which their earlier declaration ensures.
   */
  lazy protected val pgConnectionString: String = (coreApiCall("core/sparky-db-connection", "GET", None) \ "connection").as[String]

  // postgres connection
  implicit lazy protected val pgConnectionMain: Connection = DriverManager.getConnection(pgConnectionString + "&ApplicationName=SDK" + jobRunId)
  /**
   * Log inserts from writeLog futures run on this connection rather than on the implicit
   * pgConnectionMain used by the other SQL calls.
   */
  lazy protected val pgConnectionLog: Connection = DriverManager.getConnection(pgConnectionString + "&ApplicationName=SDKLog" + jobRunId)

  //spark session
  protected val spark = SparkSession.builder().getOrCreate()

  /**
   * These lazy lookups throw only when first read if the key is missing or not a string.
   */
  lazy protected val environment = (systemConfiguration \ "environment").as[String]
  lazy protected val cloud = (systemConfiguration \ "cloud").as[String]
  lazy protected val smtpSenderDomain = (systemConfiguration \ "smtp-sender-domain").as[String]

  private val props = new Properties
  private val is: InputStream = getClass.getResourceAsStream("/log4j.properties")
  // Properties must be loaded before PropertyConfigurator.configure below; a missing resource
  // makes load fail and aborts construction.
  try {
    props.load(is)
  } finally {
    try {
      is.close()
    } catch {
      // A failure while closing the stream is printed and swallowed so it cannot hide the outcome
      // of load.
      case e: Exception => println(e)
    }
  }
  PropertyConfigurator.configure(props)
  /**
   * stripSuffix drops the trailing $ of a Scala object's class name, so objects log under their
   * plain name.
   */
  protected val logger: Logger = Logger.getLogger(this.getClass.getName.stripSuffix("$"))

  /**
   * None when process has no integer connection_id; getConnectionParameters then fails on .get.
   */
  lazy protected val connectionId: Option[Int] = (process \ "connection_id").asOpt[Int]
  /**
   * Taken from the jar manifest, so it can be null when no manifest version is present.
   */
  val version: String = getClass.getPackage.getImplementationVersion
  val packageName: String = getClass.getPackage.getName

  /**
   * The stored function returns JSON; an "error" key aborts construction with that message. The
   * query uses the implicit pgConnectionMain, so this is where the main connection is first opened
   * via the core API.
   */
  private def checkVersion: Unit = {
    logger.info(s"Executing package $packageName version $version")
    val check = SQL("select sparky.sdk_check_version({version},{packageName})")
      .on("version" -> version, "packageName" -> packageName)
      .as(SqlParser.scalar[JsValue].single)

    val error = (check \ "error").asOpt[String]
    if (error.isDefined) throw new Exception(error.get)
  }

  checkVersion

  /**
   * Wrapping in a PGobject typed json makes Postgres receive the parameter as json instead of
   * text.
   */
  protected def convertToObject(j: JsValue): anorm.Object = {
    val pgObject = new PGobject()
    pgObject.setType("json")
    pgObject.setValue(j.toString())
    anorm.Object(pgObject)
  }

  /**
   * Returns at once; the log4j line and the database insert run on the global execution context,
   * so rows may land out of order relative to each other and to the caller.
   */
  protected def writeLog(message: String, severity: String): Unit = {
    Future {
      val logMessage = s" severity: $severity  process_id: $processId - $message"
      // A severity other than I, E, D or W throws MatchError inside the Future, which is never
      // awaited, so nothing is logged or inserted.
      severity match {
        case "I" => logger.info(logMessage)
        case "E" => logger.error(logMessage)
        case "D" => logger.debug(logMessage)
        case "W" => logger.warn(logMessage)
      }

      try {
        val payload = convertToObject(Json.obj("log_id" -> logId, "operation_type" -> (process \ "operation_type").as[String], "severity" -> severity,"message" -> message))
        SQL("select sparky.write_log({jsonObj})").on("jsonObj" -> payload).execute()(pgConnectionLog)
      }
      catch {
        // Insert failures, including a process without operation_type, are printed and logged but
        // never rethrown.
        case e: Exception => println(s"${Instant.now().toString} - error while writing message $message to postgres log: ${e.getMessage}")
          logger.error(s" - error while writing $message to postgres log: ${e.getMessage}")
      }
    }
  }

  /**
   * Every private parameter value must be a JSON string or as[String] throws; all of them go to
   * addRedacted before the full response is returned.
   */
  private def readConnectionParameters(id: Int): JsValue = {
    this.writeLog(s"Reading connection parameters of connection id $id", "I")
    val params = coreApiCall("core/connection/" + id)
    //add sensitive parameters to be redacted
    val privateParams = (params \ "parameters" \ "private_connection_parameters").as[JsObject]
    val sensitiveValues: Seq[String] = privateParams.fields.map(field => field._2.as[String])
    addRedacted(sensitiveValues)

    params
  }

  /**
   * With ++ the right operand wins on duplicate keys, so a public parameter overrides a private
   * one of the same name.
   */
  protected def getConnectionParameters: JsObject = {
    //get secret from core Web API
    val secret = readConnectionParameters(connectionId.get)

    //combine private and public parameters
    (secret \ "parameters" \ "private_connection_parameters").as[JsObject] ++ (secret \ "parameters" \ "public_connection_parameters").as[JsObject]
  }

  /**
   * Filled from snake_case JSON keys such as raw_attribute_name and upcast_expr through the config
   * declared at the end; a missing or null upcast_expr gives None.
   */
  case class NormalizedAttribute (rawAttributeName: String, columnAlias: String, hiveDdlType: String, upcastExpr: Option[String])
  // saves dataframe, returns size in bytes and row count
  protected def writeParsedData(inDf: DataFrame, sourceId: Int, inputId: Int, destFilePath:String, forceCaseInsensitiveFlag: Boolean) : (Long,Long) = {

    writeLog("Data read successfully. Checking schema.", "I")

    // Each entry is a Spark SQL expression, applied with selectExpr in the stored order.
    val selectList = SQL("select sparky.get_select_list({source_id})").on("source_id" -> sourceId)
      .as(SqlParser.scalar[JsValue].single).as[Seq[String]]

    val dfSel = inDf.selectExpr(selectList:_*)
    this.writeLog(s"Applied select list $selectList", "I")

    // Check for duplicate column names after applying select list
    val dupColumns = dfSel.columns.groupBy(identity).collect { case (colName, occurrences) if occurrences.length >1 => colName }.toSeq

    // Names are compared exactly and case-sensitively, e.g. columns a, b, a report "a".
    if (dupColumns.nonEmpty) {throw new Exception(s"Duplicate columns detected: " + dupColumns.mkString(","))}

    // convert binary and void(null) columns to string, timestamp_ntz to timestamp
    val binaryCasts = dfSel.schema.fields.map(
      x => x.dataType.typeName match {
        // Binary and void become string, timestamp_ntz becomes timestamp, and every other column
        // is kept by its backtick-quoted name.
        case "binary" => s"CAST(`${x.name}` as string) `${x.name}`"
        case "void" => s"CAST(`${x.name}` as string) `${x.name}`"
        case "timestamp_ntz" => s"CAST(`${x.name}` as timestamp) `${x.name}`"
        case _ => s"`${x.name}`"
      }
    )

    val df = dfSel.selectExpr(binaryCasts:_*)

    // generate raw attribute schema
    val schema = df.schema.fields.foldLeft(JsArray()) {
      case (res, field) =>
        // With the flag set, names are lower-cased so the metadata sees only lower-case
        // attributes.
        val fieldNameCased = if (forceCaseInsensitiveFlag) field.name.toLowerCase else field.name

        // Struct, array and decimal types collapse to a bare name, e.g. DecimalType(10,2) gives
        // "DecimalType"; full detail stays in "schema" from dataType.json.
        val sparkType = field.dataType match {
          case s: StructType =>
            "StructType"
          case s: ArrayType =>
            "ArrayType"
          case DecimalType() =>
            "DecimalType"
          case _ =>
            field.dataType.toString
        }

        val attSchema = Json.parse(field.dataType.json)
        logger.info(s"Column `" + fieldNameCased + "` schema: " + attSchema.toString)
        val fieldJson =
          Json.obj(
            "name" -> fieldNameCased,
            "spark_type" -> sparkType,
            "schema" -> attSchema
          )

        res :+ fieldJson
    }

    this.writeLog("Schema read successfully. Updating source raw metadata.", "I")

    val metadataUpdateJson = Json.obj("source_id" -> sourceId, "input_id" -> inputId, "raw_attributes" -> schema, "ingestion_type" -> "sparky")

    val normalizeAttributesResult = SQL("select meta.prc_n_normalize_raw_attribute({jsonObj})").on("jsonObj"->convertToObject(metadataUpdateJson))
      .as(SqlParser.scalar[JsValue].single)

    val normalizeAttributesError = (normalizeAttributesResult \ "error").asOpt[String]

    // A metadata error stops the method before any file is written.
    if (normalizeAttributesError.isDefined) throw new Exception(normalizeAttributesError.get)

    //get schema to normalize column names
    val normalizeAttributes = (normalizeAttributesResult \ "normalized_metadata").as[Seq[NormalizedAttribute]]

    this.writeLog("Source metadata updated. Renaming and upcasting attributes", "I")

    // Each attribute uses its upcast expression or its quoted raw name, plus an alias unless the
    // name is unchanged and the flag is off, e.g. raw "Amount" with alias "amount" gives "`Amount`
    // as amount", while "id" to "id" gives "`id`".
    val castRenameExpr = normalizeAttributes
      .map(a =>
        a.upcastExpr.getOrElse(s"`${a.rawAttributeName}`") +
          (if (a.rawAttributeName == a.columnAlias && !forceCaseInsensitiveFlag) "" else s" as ${a.columnAlias}")
      )

    logger.info("Normalized SQL: " + castRenameExpr.mkString(","))

    //rename source dataframe
    val dfUpdate = df.selectExpr(castRenameExpr: _*)

    //add s_row_id
    val dfFinal = if ((process \ "parameters" \ "generate_row_id").asOpt[Boolean].getOrElse(false)) {
      logger.info("Added s_row_id to data.")
      // monotonically_increasing_id gives unique but not consecutive values.
      dfUpdate.withColumn("s_row_id",monotonically_increasing_id)
    }
    else {
      logger.info("generate_row_id = false, added null s_row_id.")
      // The null is cast to long so s_row_id has the same type whichever branch runs.
      dfUpdate.withColumn("s_row_id",lit(null).cast(LongType))
    }

    this.writeLog("Writing file.", "I")

    //write file
    dfFinal.write.format("parquet").mode(SaveMode.Overwrite).save(destFilePath)
    this.writeLog(s"Wrote file $destFilePath", "I")

    //read file to get correct row counts
    val rowCount = spark.read.format("parquet").load(destFilePath).count()
    // The count comes from re-reading the written parquet, not from the in-memory plan.
    this.writeLog(s"$rowCount records counted", "I")

    // Sums the sizes of the entries dbutils.fs.ls lists directly under the destination path.
    val fileSize = dbutils.fs.ls(destFilePath).foldLeft(0L){
      case (res,file) =>
        res+file.size
    }
    return (fileSize,rowCount)
  }

  protected def coreApiCall(route: String, verb: String = "GET", body: Option[JsValue] = None) : JsValue = {

    val addCoreIfProcessComplete = if ((systemConfiguration \ "architecture").as[String] == "saas" && route.contains("process-complete")) "core/" else ""
    val endPoint = s"${this.coreUri}/$addCoreIfProcessComplete$route"

    // The token is read from the secret scope on every call.
    val coreJWTtoken = dbutils.secrets.get(scope = "sparky", key = "coreJWT")

    val connection = new URL(endPoint).openConnection.asInstanceOf[HttpURLConnection]
    connection.setConnectTimeout(60*1000)
    connection.setReadTimeout(60*1000)
    connection.setRequestMethod(verb)
    connection.setRequestProperty("Authorization", s"Bearer $coreJWTtoken")

    if (body.isDefined) {
      connection.setRequestProperty("Content-Type", "application/json")
      connection.setRequestProperty("Accept", "application/json")
      connection.setDoOutput(true)
      val payloadBytes = body.get.toString().getBytes("utf-8")
      connection.getOutputStream.write(payloadBytes, 0, payloadBytes.length)
    }

    val responseCode = connection.getResponseCode
    // Any code but 200, including other 2xx codes, raises after disconnecting.
    if(responseCode != 200) {
      val error = new Exception(s"API Call to ${endPoint} did not give 200 OK response. HTTP Code: $responseCode Message: ${connection.getResponseMessage}")
      connection.disconnect()
      throw error
    }

    // An empty body gives an empty object, so callers' lookups yield undefined results instead of
    // a parse error.
    val msg = readInputStream(connection.getInputStream)

    //return response as json
    if(msg.nonEmpty) Json.parse(msg) else JsObject.empty
  }

  /**
   * A null stream gives an empty string; otherwise the whole stream is read and closed.
   */
  private def readInputStream(inputStream: InputStream): String = {
    if (inputStream != null) {
      val msg = Source.fromInputStream(inputStream).mkString
      inputStream.close()
      msg
    }
    else ""
  }

  protected def endProcess(parameters: JsObject): Unit = {
    // This local processId, read from the parameters, shadows the trait's processId.
    val processId = (parameters \ "process_id").as[Int]

    // The database end runs first; if it throws, the core API is never told the process completed.
    SQL("select meta.prc_process_end({parameters})").on("parameters" -> convertToObject(parameters)).execute()

    coreApiCall(s"process-complete/$processId")
  }

  protected def getProcessSourceName(processId: Int): String = {
    val result = SQL("SELECT sparky.sdk_get_source_name({process_id})").on("process_id" -> processId)
      .as(SqlParser.scalar[JsValue].single)

    (result \ "source_name").as[String]
  }

  protected def close: Unit ={
    // The one-second pause leaves time for running writeLog futures to reach pgConnectionLog;
    // later ones fail and are only reported by writeLog's catch.
    Thread.sleep(1000)
    pgConnectionMain.close()
    pgConnectionLog.close()
  }

  /**
   * The stack trace goes to stderr synchronously, then two asynchronous log rows record the top
   * message and the root cause message.
   */
  protected def logFail(e: Exception): Unit = {
    logger.error("Exception caught - printing stack trace")
    e.printStackTrace(System.err)
    logger.error("Stack trace printed")

    writeLog(s"Process failed with error: ${e.getMessage}", "E")

    writeLog(s"Caused by: ${ExceptionUtils.getRootCauseMessage(e)}  See databricks logs from more details", "E")
  }

  /**
   * Being implicit, SnakeCase naming applies to the Json.reads macro below, mapping e.g.
   * rawAttributeName to raw_attribute_name.
   */
  implicit val config = JsonConfiguration[Json.MacroOptions](JsonNaming.SnakeCase)
  implicit val AttributeSchemaReads: Reads[NormalizedAttribute] = Json.reads[NormalizedAttribute]

}
