/*
 * Integration tests that run the program's main against a local MySQL database and inspect table
 * TTT, plus checks of the two derivation macros. TTT is dropped before and after each test, so
 * each starts with no table. One test lets main create the table and checks its DDL and the
 * inserted row. Another first creates an older TTT without dt and seeds three rows, then checks
 * that main adds the missing column and index and prints just the two rows whose i is 1.
 */
import io.github.liewhite.common.{DefaultValue, RepeatableAnnotations}
import io.github.liewhite.sqlx.annotation.Length
import java.sql.DriverManager
import org.junit.{After, Before, Test}
import org.junit.Assert.*
import scala.util.Using

case class Rules(@Length(1) @Length(2) a: Int, b: String = "x", c: Int)

class MainTest {
    val conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "sa", "<password>")

    def rows(sql: String) = Using.resource(conn.createStatement.executeQuery(sql)) { rs =>
        val n = rs.getMetaData.getColumnCount
        Iterator.continually(rs).takeWhile(_.next).map(r => (1 to n).map(r.getString).mkString(" ")).toList
    }

    def assertTable(lines: String*) =
        val ddl = rows("show create table TTT").head
        lines.foreach(l => assertTrue(ddl, ddl.contains(l)))

    @Before @After def drop(): Unit = conn.createStatement.execute("drop table if exists TTT")

    @Test def createsTableAndInserts() =
        main
        assertTable("`fId` bigint(20) NOT NULL", "`i` decimal(65,0) NOT NULL", "`dt` bigint(20) NOT NULL",
            "`s` varchar(35) NOT NULL DEFAULT 'default in db'", "`os` varchar(35) DEFAULT NULL",
            "`customField` text NOT NULL", "UNIQUE KEY `fId` (`fId`)", "UNIQUE KEY `a-b` (`i`,`s`)")
        assertEquals(List("2 2 Bob 1 null Alice"), rows("select fId, i, s, dt, os, customField from TTT"))

    @Test def migratesExistingTableAndPrintsRowsOfI1() =
        conn.createStatement.execute("create table TTT (fId bigint not null unique, i decimal(65,0) not null, " +
            "s varchar(35) not null, os varchar(35), customField text not null)")
        val insert = conn.prepareStatement("insert into TTT (fId, i, s, customField) values (?, ?, ?, ?)")
        for (id, i) <- List((10, 1), (11, 1), (12, 3)) do
            List(id, i, s"s$id", "c").zipWithIndex.foreach((v, k) => insert.setObject(k + 1, v))
            insert.execute()
        val out = java.io.ByteArrayOutputStream()
        Console.withOut(out)(main)
        // Each printed line is cut to its first 19 characters and sorted, so the check ignores
        // trailing fields and row order.
        assertEquals(List("TTT(10,1,s10,0,None", "TTT(11,1,s11,0,None"), out.toString.linesIterator.map(_.take(19)).toList.sorted)
        assertTable("`dt` bigint(20) NOT NULL", "UNIQUE KEY `a-b` (`i`,`s`)")

    @Test def derivesAnnotationsAndDefaults() =
        assertEquals(List(List(1, 2), Nil, Nil), summon[RepeatableAnnotations[Length, Rules]]().map(_.map(_.l)))
        assertEquals(Map("b" -> "x"), summon[DefaultValue[Rules]].defaults)
}
