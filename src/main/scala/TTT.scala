/*
 * Row type whose annotations declare a unique fId, the shared a-b index, and lengths.
 */
import io.github.liewhite.sqlx.annotation.*

case class TTT(
    @Unique fId: Long,
    @Index("a-b", true)
    i: BigInt,
    @Index("a-b", true)
    @Length(35) 
    s: String = "default in db",
    dt: Long,
    @Length(35) 
    os: Option[String],
    @Length(1000) customField: CustomField
)
