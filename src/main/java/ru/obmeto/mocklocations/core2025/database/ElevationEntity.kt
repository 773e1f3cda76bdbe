package ru.obmeto.mocklocations.core2025.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A stored elevation in metres for one coordinate pair. */
@Entity(tableName = "elevation_table", indices = [Index(value = ["latitude", "longitude"], unique = true)])
data class ElevationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val latitude: Double,
    val longitude: Double,
    val elevation: Double,
)
