/*
 * Describes tables for migration: a Table lists Field columns and named indexes, and each Field
 * holds the jOOQ data type taken from a TField instance. TField for Option[T] marks T's type
 * nullable, which migrate turns into a NULL column. The two mapped encodings let Quill store
 * BigInt through BigDecimal.
 */
package io.github.liewhite.sqlx

import io.getquill.MappedEncoding
import org.jooq.DataType
import org.jooq.impl.SQLDataType

case class DBConfig(
    host: String,
    username: String,
    db: String,
    password: Option[String],
    port: Option[Int] = None,
    maxConnection: Int = 10,
    minIdle: Int = 1,
    idleMills: Long = 600000
)

trait TField[T] {
    def dataType: DataType[_]
}
object TField {
    given TField[Long] with { def dataType = SQLDataType.BIGINT }
    given TField[BigInt] with { def dataType = SQLDataType.DECIMAL(65, 0) }
    given TField[String] with { def dataType = SQLDataType.VARCHAR }
    given [T](using t: TField[T]): TField[Option[T]] with { def dataType = t.dataType.nullable(true) }
}

case class Field[T](
    tableName: String,
    fieldName: String,
    colName: String,
    unique: Boolean,
    default: Option[Any],
    length: Option[Int],
    tField: TField[T]
)

case class Index(name: String, cols: Vector[String], unique: Boolean)

trait Table[T] {
    def tableName: String
    def indexes: Vector[Index] = Vector.empty
    def columns: Vector[Field[_]]
}

given MappedEncoding[BigInt, BigDecimal](BigDecimal(_))
given MappedEncoding[BigDecimal, BigInt](_.toBigInt)
