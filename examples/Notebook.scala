// The part a Databricks notebook plays: a local SparkSession, the host stand-ins of stubs/host, then
// the SDK as a notebook calls it. Run through examples/run.sh from the repo root (see README.md).
package examples

import java.nio.file.{Files, Paths, StandardCopyOption}

import com.databricks.dbutils_v1.DBUtilsHolder
import com.jalvavio.sdk
import com.jalvavio.sdk.{IngestionSession, ParsingSession, Pg, PostOutputSession}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.desc
import stubs.{CoreApiStub, StubDbutils}

import scala.util.Try

object Notebook {

  /**
   * Thrown as the message of an IllegalArgumentException when the arguments match no case below;
   * main then prints the stack trace and exits with status 1.
   */
  private val usage = """usage: examples/run.sh ingest <source> <csv file>
                        |       examples/run.sh parse <input id> <raw csv file>
                        |       examples/run.sh post-output <output> <output source> <file to deliver>
                        |       examples/run.sh pg select|update|execute|pull <query, statement or source id> [--no-pg-write]""".stripMargin

  private def run(args: List[String]): Unit = {
    // local[2] runs Spark in this JVM with two worker threads, and getOrCreate reuses a session
    // that already exists here.
    val spark = SparkSession.builder().master("local[2]").appName("notebook").getOrCreate()
    DBUtilsHolder.dbutils0.set(StubDbutils.dbutils)
    CoreApiStub.ensureStarted()
    // The header row names the columns, and inferSchema makes Spark scan the file to pick column
    // types. Numeric CSV fields therefore arrive as numbers, not strings.
    def readCsv(path: String) = spark.read.option("header", "true").option("inferSchema", "true").csv(path)
    // Files.copy does not create missing folders, so the parent folder is made first.
    // REPLACE_EXISTING lets a rerun overwrite the file delivered last time.
    def copy(from: String, to: String) = {
      Files.createDirectories(Paths.get(to).getParent)
      Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING)
    }

    args match {
      case List("ingest", source, csv) =>
        val session = new IngestionSession(source)
        println(s"custom parameters: ${session.customParameters}")
        println(s"latest tracking fields: ${session.latestTrackingFields}")
        // Goes through the SDK's own println, not Predef's. RedactionTest shows that this print
        // masks the private connection values, while a plain println would show them.
        sdk.println(s"connection parameters: ${session.connectionParameters}")
        // The read is passed as a function so the session runs it itself. The tests show that an
        // exception thrown inside is recorded as input status F and does not reach this caller.
        session.ingest(() => readCsv(csv))
      case List("parse", inputId, rawFile) =>
        // A non-numeric id makes toInt throw NumberFormatException, which main turns into exit
        // status 1.
        val session = new ParsingSession(inputId.toInt)
        println(s"custom parameters: ${session.customParameters}, process parameters: ${session.processParameters}")
        // the host's part: in the platform the raw file is already at filePath
        copy(rawFile, session.filePath)
        // Reads from filePath, so the copy above must come first.
        session.run(() => readCsv(session.filePath))
      case List("post-output", output, outputSource, file) =>
        val session = new PostOutputSession(output, outputSource)
        println(s"custom parameters: ${session.customParameters}")
        // Inside run, the closure both does the delivery and writes session.log lines, which
        // PostOutputSessionTest shows reaching the platform's log table.
        session.run(() => {
          session.log(s"Delivering $file to ${session.filePath}")
          copy(file, session.filePath)
          session.log(s"Delivered ${Files.size(Paths.get(session.filePath))} bytes")
        })
      // Everything after the argument lands in options; only "--no-pg-write" is looked at. A
      // command with no case below throws MatchError, which main reports as a failure.
      case "pg" :: command :: argument :: options =>
        // a workspace whose sparky scope has no pg_write secret
        if (options.contains("--no-pg-write")) StubDbutils.settings -= "secret.sparky.pg_write"
        command match {
          case "select" => Pg.select(argument).show(false)
          case "update" => println(s"${Pg.update(argument)} rows updated")
          case "execute" => println(s"returned a result set: ${Pg.execute(argument)}")
          case "pull" =>
            Pg.pull(argument.toInt)
            Pg.select("select * from meta.pull_request").orderBy(desc("pull_request_id")).limit(1).show(false)
        }
        // Returns early so the process report below is skipped, because these commands do not run
        // a session.
        return
      case _ => throw new IllegalArgumentException(usage)
    }
    // Shows the newest process with its input. The left join keeps post-output processes, which
    // have no input row.
    println("what the platform recorded:")
    Pg.select("""select p.process_id, p.operation_type, p.status_code, p.completed_at is not null as completed,
                |i.input_id, i.status_code as input_status, i.file_size, i.record_counts
                |from meta.process p left join meta.input i on i.input_id = p.input_id""".stripMargin)
      .orderBy(desc("process_id")).limit(1).show(false)
  }

  /**
   * Try catches whatever run throws, including the usage error. The exit status is 0 when nothing
   * was thrown and 1 otherwise.
   */
  def main(args: Array[String]): Unit = {
    val failure = Try(run(args.toList)).failed.toOption
    failure.foreach(_.printStackTrace())
    sys.exit(if (failure.isEmpty) 0 else 1)
  }
}
