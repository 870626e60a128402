package com.jalvavio.sdk

import com.jalvavio.sdk.Util.Util
import com.databricks.dbutils_v1.DBUtilsHolder
import org.apache.spark.sql.DataFrame

import java.sql.{Connection, DriverManager}

object Pg extends  Util {

  /**
   * Update record in PG database. Returns number of updated records.
   * @param query update query
   * @return number of updated records
   */
  def update(query: String): Int = {
    val connection = getPgConnection
    try {
      anorm.SQL(query).executeUpdate()(connection)
    }
    finally {
      // Closing in finally releases this per-call connection even when the statement throws.
      connection.close()
    }
  }

  /**
   * Execute PG command
   * @param query PG command to execute
   * @return Returns true if result is a ResultSet or false if it is an update
   */
  def execute(query: String): Boolean = {
    val connection = getPgConnection
    try {
      anorm.SQL(query).execute()(connection)
    }
    finally {
      connection.close()
    }
  }

  /**
   * Select query returned as Spark DataFrame
   * @param query Select query
   * @return DataFrame
   */
  def select(query: String): DataFrame = {
    spark.read.format("jdbc")
      .option("url", getPgWrite
        .getOrElse(pgConnectionStringRead))
      .option("query", query)
      .load()
  }

  /**
   * Submits a Source Pull request by calling meta.svc_pull_source.
   * @param sourceId Source Id
   */
  def pull(sourceId: Int): Unit = {
    //call function
    val sql = anorm.SQL("SELECT meta.svc_pull_source({source_id},{trigger})")
      .on("source_id" -> sourceId, "trigger" -> "sdk")
    // Runs on the shared pgConnectionMain, which this method does not close.
    sql.execute()(pgConnectionMain)
  }

  private def getPgConnection: Connection = {
    if (getPgWrite.isDefined)
      // The pg_write string must already contain a query part, since ApplicationName is appended
      // with "&", not "?".
      DriverManager.getConnection(getPgWrite.get + "&ApplicationName=PG")
    else
      throw new Exception("pg_write secret is not defined in sparky scope")
  }

  // Reads the pg_write connection string from the sparky secret scope, if present
  private def getPgWrite: Option[String] = {
    // Listing the scope first means a missing key gives None instead of a failed secrets.get call.
    val secret = DBUtilsHolder.dbutils.secrets.list("sparky").find(_.key == "pg_write")
    if (secret.isDefined)
      Some(DBUtilsHolder.dbutils.secrets.get("sparky", "pg_write"))
    else
      None
  }

  protected override val processId: Int = 0
  protected override val process: Null = null
  protected override val logId: Int = 0
}
