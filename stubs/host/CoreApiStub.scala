// Stand-in for the platform's core web API: the JDK's HttpServer on this machine at port 7131
// (etl-url is localhost), answering the three routes the SDK calls from the metadata database of
// stubs/start.sh. Other routes and unknown ids answer 404.
package stubs

import java.net.{BindException, InetAddress, InetSocketAddress}
import java.sql.DriverManager

import anorm._
import anorm.postgresql._
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json.{JsValue, Json}

object CoreApiStub {

  private val connection = """/core/connection/(\d+)""".r
  private val processComplete = """/process-complete/(\d+)""".r

  private def answer(path: String): Option[JsValue] = {
    implicit val db: java.sql.Connection = DriverManager.getConnection(StubDbutils.settings("core.connection"))
    try path match {
      case "/core/sparky-db-connection" => Some(Json.obj("connection" -> StubDbutils.settings("core.connection")))
      case connection(id) =>
        SQL("""select json_build_object('parameters', json_build_object('private_connection_parameters',
          private_connection_parameters, 'public_connection_parameters', public_connection_parameters))
          from meta.connection where connection_id = {id}""").on("id" -> id.toInt).as(SqlParser.scalar[JsValue].singleOpt)
      case processComplete(id) =>
        val completed = SQL("update meta.process set completed_at = now() where process_id = {id}").on("id" -> id.toInt).executeUpdate()
        if (completed == 1) Some(Json.obj("process_id" -> id.toInt)) else None
      case _ => None
    } finally db.close()
  }

  private def handle(exchange: HttpExchange): Unit = {
    val (status, body) =
      try answer(exchange.getRequestURI.getPath).fold((404, """{"error": "not found"}"""))(json => (200, json.toString))
      catch { case e: Exception => (500, Json.obj("error" -> e.getMessage).toString) }
    val bytes = body.getBytes("utf-8")
    exchange.getResponseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  /** Starts the server in this JVM unless one already listens on the port. */
  def ensureStarted(): Unit = synchronized {
    try {
      val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 7131), 0)
      server.createContext("/", (exchange: HttpExchange) => handle(exchange))
      server.start()
    } catch {
      case _: BindException => // already up
    }
  }
}
