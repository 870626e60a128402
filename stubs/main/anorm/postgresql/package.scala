// Stand-in for anorm-postgres (anorm.postgresql), which no registry here serves for Scala 2.12:
// only the implicit the SDK imports, reading a json or jsonb column into a JsValue.
package anorm

import org.postgresql.util.PGobject
import play.api.libs.json.{JsValue, Json}

package object postgresql {

  implicit val jsValueColumn: Column[JsValue] = Column.nonNull[JsValue] { (value, meta) =>
    value match {
      case json: PGobject => Right(Json.parse(json.getValue))
      case text: String => Right(Json.parse(text))
      case _ => Left(TypeDoesNotMatch(s"Cannot convert $value: ${Column.className(value)} to JsValue for column ${meta.column}"))
    }
  }
}
