/*
 * Opens a Hikari MySQL pool from a DBConfig and wraps it in a Quill context. It then builds a
 * Table description for TTT from the case class's labels, annotations and defaults, plus a
 * positional list of column TFields. Migrate applies that description, then a row is inserted and
 * rows are selected for update and printed.
 */
import com.zaxxer.hikari.HikariDataSource
import io.github.liewhite.sqlx.*
import io.github.liewhite.sqlx.given
import shapeless3.deriving.Labelling

@main
def main =
    import io.github.liewhite.common.DefaultValue
    import io.github.liewhite.common.RepeatableAnnotations
    import io.github.liewhite.sqlx.TField.*
    import io.github.liewhite.sqlx.DBConfig
    import io.github.liewhite.sqlx.annotation.*

    val config = DBConfig(host = "localhost", username = "sa", db = "test", password = Some("<password>"))
    val dataSource = {
        val prefix = "jdbc:mysql://"
        val defaultPort = 3306
        // With no port configured, the URL uses 3306.
        val port = config.port match {
            case Some(p) => p
            case None    => defaultPort
        }

        val datasource = new HikariDataSource()
        datasource.setJdbcUrl(s"${prefix}${config.host}:${port}/${config.db}")
        datasource.setUsername(config.username)

        datasource.setMaximumPoolSize(config.maxConnection)
        datasource.setMinimumIdle(config.minIdle)
        datasource.setIdleTimeout(config.idleMills)
        // A password is only set on the pool when the config has one.
        config.password match {
            case None => {}
            case Some(ps) => datasource.setPassword(ps)
        }
        datasource
    }

    val ctx = QuillMysqlContext(dataSource)

    // table description built from TTT's labels, field annotations and default values
    val labelling = summon[Labelling[TTT]]
    val indexAnns = summon[RepeatableAnnotations[Index, TTT]].apply()
    val uniqueAnns = summon[RepeatableAnnotations[Unique, TTT]].apply()
    val lengthAnns = summon[RepeatableAnnotations[Length, TTT]].apply()
    val defaults = summon[DefaultValue[TTT]].defaults
    // Entries are matched to fields by position, so they must follow TTT's field order, one per
    // field.
    val columnTypes = {
        val fIdType: TField[Long] = summon[TField[Long]]
        val iType: TField[BigInt] = summon[TField[BigInt]]
        val sType: TField[String] = summon[TField[String]]
        val dtType: TField[Long] = summon[TField[Long]]
        val osType: TField[Option[String]] = summon[TField[Option[String]]]
        val customFieldType: TField[CustomField] = summon[TField[CustomField]]

        fIdType :: iType :: sType:: dtType :: osType :: customFieldType :: Nil
    }

    val tName = labelling.label
    val fieldNames = labelling.elemLabels.toVector
    // A field counts as unique when it has at least one @Unique; here only fId does.
    val uniques = uniqueAnns.map(item => item.nonEmpty)
    // Only the first @Length on a field is used, so s gives Some(35) and fId gives None.
    val len = lengthAnns.map(item => {
        if item.isEmpty then None
        else {
            val l = item(0).l
            Some(l)
        }
    })

    // index annotations without a priority take the field position
    val idxes = indexAnns.zipWithIndex
        .filter(item => {
            item._1.nonEmpty
        })
        .map(item => {
            val idxInfo = item._1
            idxInfo.map(i => {
                val idx = if i.priority != 0 then i else i.copy(priority = item._2)
                (idx, fieldNames(item._2))
            })
        })
        .flatten
    // Fields that share an index name form one index, and its unique flag comes from the first
    // field's annotation, so i and s become one "a-b" index.
    val groupedIdx = idxes
        .groupBy(i => i._1.name)
        .map(i => {
            val name = i._1
            val items = i._2
            io.github.liewhite.sqlx.Index(name, items.map(_._2).toVector, items(0)._1.unique)
        })
        .toVector

    val cols = fieldNames.zipWithIndex.map { (name, index) =>
        // The cast lets columns of different Scala types go into one Field[Any] vector.
        val tp = columnTypes(index).asInstanceOf[TField[Any]]
        val isUnique = uniques(index)
        val default = defaults.get(fieldNames(index))
        val typeLen = len(index)
        Field[Any](
            tName,
            name,
            fieldNames(index),
            isUnique,
            default,
            typeLen,
            tp
        )
    }
    ctx.migrate[TTT](
        new Table[TTT]{ 
            def tableName: String = tName
            override def indexes: Vector[io.github.liewhite.sqlx.Index] = groupedIdx
            def columns = cols.toVector
         }
    )
    
    ctx.run{
        // This inserts a row with i = 2, so the i = 1 query below does not return it.
        ctx.query[TTT].insertValue(ctx.lift(TTT(2L, 2, "Bob", 1L, None, CustomField("Alice"))))
    }

    val rows = ctx.run{
        ctx.query[TTT].filter(item => item.i == ctx.lift(BigInt(1))).forUpdate()
    }
    rows.foreach(println)
