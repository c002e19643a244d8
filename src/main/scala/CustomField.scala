/*
 * Stores CustomField in a CLOB column, and Quill maps it to and from its wrapped String in both
 * directions.
 */
import io.github.liewhite.sqlx.*
import io.getquill.MappedEncoding
import org.jooq.DataType
import org.jooq.impl.SQLDataType

class CustomField(val value: String)
object CustomField {
    given TField[CustomField] with {
        def dataType: DataType[_] = SQLDataType.CLOB
    }

    given MappedEncoding[CustomField, String](_.value)

    given MappedEncoding[String, CustomField](new CustomField(_))
}
