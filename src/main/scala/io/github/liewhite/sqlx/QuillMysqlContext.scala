/*
 * Offers a Quill MySQL context with no data source, for building queries, and a context class on a
 * real data source that can also bring a table's schema up to date. migrate reads the table's
 * existing columns and indexes from JDBC metadata. It then uses jOOQ either to create the whole
 * table or to add only the missing columns and their unique constraints. Last, it creates each
 * declared index whose name is not yet present.
 */
package io.github.liewhite.sqlx

import io.getquill.*
import javax.sql.DataSource
import org.jooq.{DataType, Nullability, SQLDialect}
import org.jooq.impl.DSL
import scala.util.Using

object QuillDsl extends MysqlJdbcContext(Literal, null: DataSource)
export QuillDsl.{Index => _, *}
export io.getquill.{autoQuote, defaultParser}

extension [T](inline q: Query[T]) inline def forUpdate(): Query[T] = sql"$q FOR UPDATE".as[Query[T]]

class QuillMysqlContext(dataSource: DataSource) extends MysqlJdbcContext(Literal, dataSource) {
    inline def query[T]: EntityQuery[T] = io.getquill.query[T]

    def migrate[T](table: Table[T]): Unit = Using.resource(dataSource.getConnection) { conn =>
        val dsl = DSL.using(conn, SQLDialect.MYSQL)
        val meta = conn.getMetaData
        val name = table.tableName
        val t = DSL.table(DSL.name(name))
        def names(rs: java.sql.ResultSet, col: String) = Using.resource(rs) { rs =>
            Iterator.continually(rs).takeWhile(_.next).map(_.getString(col)).toSet
        }
        val existing = names(meta.getColumns(conn.getCatalog, null, name, null), "COLUMN_NAME")
        def column(f: Field[_]) =
            val base = f.tField.dataType.asInstanceOf[DataType[Any]]
            val sized = f.length.fold(base)(base.length(_))
            // Nullability comes from the type, so Option fields become NULL columns and all others
            // NOT NULL.
            val typed = sized.nullable(base.nullability == Nullability.NULL)
            DSL.field(DSL.name(f.colName), f.default.fold(typed)(typed.defaultValue(_)))
        def unique(f: Field[_]) = DSL.unique(DSL.field(DSL.name(f.colName)))
        // No columns in the metadata means the table does not exist yet.
        if existing.isEmpty then
            val uniques = table.columns.filter(_.unique).map(unique)
            dsl.createTable(t).columns(table.columns.map(column)*).constraints(uniques*).execute()
        else
            table.columns.filterNot(f => existing(f.colName)).foreach { f =>
                dsl.alterTable(t).add(column(f)).execute()
                if f.unique then dsl.alterTable(t).add(unique(f)).execute()
            }
        val indexes = names(meta.getIndexInfo(conn.getCatalog, null, name, false, false), "INDEX_NAME")
        table.indexes.filterNot(i => indexes(i.name)).foreach { i =>
            val step = if i.unique then dsl.createUniqueIndex(i.name) else dsl.createIndex(i.name)
            step.on(t, i.cols.map(c => DSL.field(DSL.name(c)))*).execute()
        }
    }
}
