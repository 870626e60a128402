// Stand-in for Databricks' dbutils, set into DBUtilsHolder.dbutils0 by the example and the tests:
// only the members the SDK calls (secrets.get/list, widgets.get, fs.ls), served from
// stubs/settings.properties and this machine's folders. Any other member throws.
package stubs

import java.io.{File, FileInputStream}
import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.util.Properties

import com.databricks.backend.daemon.dbutils.FileInfo
import com.databricks.dbutils_v1._

import scala.collection.JavaConverters._
import scala.collection.mutable

object StubDbutils {

  /** secret.<scope>.<key> and widget.<name> entries; a caller may change or remove one at run time */
  val settings: mutable.Map[String, String] = {
    val props = new Properties
    val in = new FileInputStream("stubs/settings.properties")
    try props.load(in) finally in.close()
    mutable.Map(props.asScala.toSeq: _*)
  }

  private def answering[T](api: Class[T])(members: PartialFunction[(String, Seq[AnyRef]), AnyRef]): T =
    Proxy.newProxyInstance(api.getClassLoader, Array(api), new InvocationHandler {
      def invoke(proxy: AnyRef, method: Method, args: Array[AnyRef]): AnyRef =
        members.applyOrElse((method.getName, Option(args).fold(Seq.empty[AnyRef])(_.toSeq)),
          (_: Any) => throw new UnsupportedOperationException(s"dbutils stand-in has no ${api.getSimpleName}.${method.getName}"))
    }).asInstanceOf[T]

  private val secrets = answering(classOf[SecretUtils]) {
    case ("get", Seq(scope: String, key: String)) =>
      settings.getOrElse(s"secret.$scope.$key", throw new IllegalArgumentException(s"Secret does not exist with scope: $scope and key: $key"))
    case ("list", Seq(scope: String)) =>
      settings.keys.toSeq.sorted.collect { case name if name.startsWith(s"secret.$scope.") => SecretMetadata(name.stripPrefix(s"secret.$scope.")) }
  }

  private val widgets = answering(classOf[WidgetsUtils]) {
    case ("get", Seq(name: String)) => settings.getOrElse(s"widget.$name", throw new InputWidgetNotDefined(s"No input widget named $name is defined"))
  }

  private val fs = answering(classOf[DbfsUtils]) {
    case ("ls", Seq(path: String)) =>
      val entries = Option(new File(path).listFiles).getOrElse(throw new java.io.FileNotFoundException(s"$path does not exist"))
      // FileInfo's constructor is private to Databricks' package in Scala's view
      val fileInfo = classOf[FileInfo].getConstructor(classOf[String], classOf[String], classOf[Long])
      entries.toSeq.sortBy(_.getName).map(f => fileInfo.newInstance(f.getPath, f.getName + (if (f.isDirectory) "/" else ""), Long.box(f.length)))
  }

  val dbutils: DBUtilsV1 = answering(classOf[DBUtilsV1]) {
    case ("secrets", _) => secrets
    case ("widgets", _) => widgets
    case ("fs", _) => fs
  }
}
