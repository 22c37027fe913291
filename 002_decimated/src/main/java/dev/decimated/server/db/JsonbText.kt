/*
 * A Ktorm SQL type that writes Strings into Postgres jsonb columns and reads them back as plain
 * text.
 */
package dev.decimated.server.db

import org.ktorm.schema.SqlType
import org.postgresql.util.PGobject
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types

/**
 * A String-valued jsonb column, bound as a PGobject typed "jsonb".
 */
internal object JsonbText : SqlType<String>(Types.OTHER, "jsonb") {
    override fun doSetParameter(ps: PreparedStatement, index: Int, parameter: String) {
        // Wrapping the text in a PGobject typed jsonb lets Postgres accept it for a jsonb column
        // without an explicit cast.
        ps.setObject(index, PGobject().apply {
            type = "jsonb"
            value = parameter
        })
    }

    override fun doGetResult(rs: ResultSet, index: Int): String? = rs.getString(index)
}
