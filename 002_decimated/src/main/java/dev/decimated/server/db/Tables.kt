package dev.decimated.server.db

import org.ktorm.schema.BaseTable
import org.ktorm.schema.Column

/** A jsonb column, read and written as a JSON string. */
fun BaseTable<*>.jsonb(name: String): Column<String> = registerColumn(name, JsonbText)
