/*
 * Saves elevations per coordinate pair and finds the one stored nearest a given place.
 * ElevationDao_Impl runs each call through Room's performBlocking. Insert binds an entity into an
 * INSERT OR REPLACE and returns the row id. getElevation binds the place into a box query and maps
 * the single best row back, or returns null when the box is empty.
 */
package ru.obmeto.mocklocations.core2025.database

import androidx.room.Dao
import androidx.room.EntityInsertAdapter
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

@Dao
interface ElevationDao {
    /**
     * With the unique index on latitude and longitude, inserting the same pair again deletes the
     * old row and writes the new one, so a pair never holds two elevations.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(elevation: ElevationEntity): Long

    /** The stored elevation nearest to the place, within about 10 m (0.0001°). */
    @Query(
        "SELECT id, latitude, longitude, elevation FROM elevation_table WHERE latitude BETWEEN :latitude - 0.0001 AND :latitude + 0.0001 " +
            "AND longitude BETWEEN :longitude - 0.0001 AND :longitude + 0.0001 ORDER BY ABS(latitude - :latitude) + ABS(longitude - :longitude) LIMIT 1"
    )
    fun getElevation(latitude: Double, longitude: Double): ElevationEntity?
}

/** What Room generates for ElevationDao. */
class ElevationDao_Impl(private val db: RoomDatabase) : ElevationDao {
    private val insertAdapter = object : EntityInsertAdapter<ElevationEntity>() {
        // nullif(?, 0) turns the default id 0 into NULL, so SQLite picks a fresh row id; any other
        // id replaces that row.
        override fun createQuery() =
            "INSERT OR REPLACE INTO `elevation_table` (`id`,`latitude`,`longitude`,`elevation`) VALUES (nullif(?, 0),?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: ElevationEntity) {
            statement.bindLong(1, entity.id)
            statement.bindDouble(2, entity.latitude)
            statement.bindDouble(3, entity.longitude)
            statement.bindDouble(4, entity.elevation)
        }
    }

    override fun insert(elevation: ElevationEntity): Long =
        performBlocking(db, false, true) { insertAdapter.insertAndReturnId(it, elevation) }

    override fun getElevation(latitude: Double, longitude: Double): ElevationEntity? =
        performBlocking(db, true, false) { connection ->
            val statement = connection.prepare(
                "SELECT id, latitude, longitude, elevation FROM elevation_table WHERE latitude BETWEEN ? - 0.0001 AND ? + 0.0001 " +
                    "AND longitude BETWEEN ? - 0.0001 AND ? + 0.0001 ORDER BY ABS(latitude - ?) + ABS(longitude - ?) LIMIT 1"
            )
            try {
                // Placeholders count left to right: 1 and 2 are the latitude bounds and 5 the
                // latitude in ORDER BY; 3, 4 and 6 are the same for longitude.
                for (i in listOf(1, 2, 5)) statement.bindDouble(i, latitude)
                for (i in listOf(3, 4, 6)) statement.bindDouble(i, longitude)
                // Example: two rows 0.00004° and 0.00006° off in latitude, same longitude, both
                // fall in the box and the ORDER BY sum returns the first.
                if (statement.step()) {
                    ElevationEntity(statement.getLong(0), statement.getDouble(1), statement.getDouble(2), statement.getDouble(3))
                } else null
            } finally {
                statement.close()
            }
        }

    companion object {
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
