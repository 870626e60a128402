package com.jalvavio.sdk.tests

import java.sql.{Connection, DriverManager}

import anorm._
import com.databricks.dbutils_v1.DBUtilsHolder
import org.apache.spark.sql.SparkSession
import stubs.{CoreApiStub, StubDbutils}

/** The host's part for the tests (as a notebook has it), and what the platform recorded. */
object Host {

  DBUtilsHolder.dbutils0.set(StubDbutils.dbutils)
  CoreApiStub.ensureStarted()
  val spark: SparkSession = SparkSession.builder().master("local[2]").getOrCreate()

  val datalakePath: String = StubDbutils.settings("data-lake-path")

  def db[A](work: Connection => A): A = {
    val connection = DriverManager.getConnection(StubDbutils.settings("core.connection"))
    try work(connection) finally connection.close()
  }

  def one[A: Column](sql: String, parameters: NamedParameter*): A =
    db { implicit c => SQL(sql).on(parameters: _*).as(SqlParser.scalar[A].single) }

  lazy val connectionId: Int = one[Int]("""insert into meta.connection (connection_name, private_connection_parameters,
    public_connection_parameters) values ({name}, {private}::jsonb, {public}::jsonb) returning connection_id""",
    "name" -> s"test_connection_${System.nanoTime}", "private" -> """{"password": "pw-2041"}""", "public" -> """{"host": "db.test"}""")

  /** A source of the test's own: its id and name. */
  def newSource(generateRowId: Boolean = false, forceCaseInsensitive: Boolean = false, selectList: String = """["*"]""",
                connection: Int = connectionId): (Int, String) = {
    val name = s"test_source_${System.nanoTime}"
    val id = one[Int]("""insert into meta.source (source_name, connection_id, custom_parameters, generate_row_id,
      force_case_insensitive, select_list) values ({name}, {connection}, {custom}::jsonb, {rowId}, {caseInsensitive},
      {selectList}::jsonb) returning source_id""", "name" -> name, "custom" -> """{"region": "EU"}""",
      "connection" -> connection, "rowId" -> generateRowId, "caseInsensitive" -> forceCaseInsensitive, "selectList" -> selectList)
    (id, name)
  }

  def lastProcessId: Int = one[Int]("select max(process_id) from meta.process")

  /** Process status, whether completed, input status and row count, as "P completed P 3" ("-" for no status). */
  def recorded(processId: Int): String = one[String]("""select concat_ws(' ', coalesce(p.status_code, '-'),
    case when p.completed_at is null then 'open' else 'completed' end, coalesce(i.status_code, '-'), i.record_counts->>'Total')
    from meta.process p left join meta.input i on i.input_id = p.input_id where p.process_id = {id}""", "id" -> processId)

  /** The process's log lines as "severity message", once lines starting as expected have reached the database. */
  def logs(processId: Int, expected: String*): Seq[String] = {
    def read = db { implicit c =>
      SQL("""select e.severity || ' ' || e.message from meta.log_entry e join meta.log l on l.log_id = e.log_id
        where l.process_id = {id} order by e.log_entry_id""").on("id" -> processId).as(SqlParser.scalar[String].*)
    }
    Iterator.continually { Thread.sleep(100); read }.take(50).find(lines => expected.forall(e => lines.exists(_.startsWith(e)))).getOrElse(read)
  }
}
