/*
 * Declares the route editor's two Room DAO interfaces, still without queries. Their hand-written
 * implementations are shaped like Room's generated ones: each takes the database and reports its
 * converters through a static method.
 */
package ru.obmeto.mocklocations.core2025.clean.data.source.dao

import androidx.room.Dao
import androidx.room.RoomDatabase

/** The stop points of the route editor (no queries are used yet). */
@Dao
interface PointDao

/** The route points between stop points (no queries are used yet). */
@Dao
interface RoutePointDao

/** What Room generates for PointDao. */
class PointDao_Impl(@Suppress("unused") private val db: RoomDatabase) : PointDao {
    companion object {
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}

/** What Room generates for RoutePointDao. */
class RoutePointDao_Impl(@Suppress("unused") private val db: RoomDatabase) : RoutePointDao {
    companion object {
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
