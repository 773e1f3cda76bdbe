/*
 * Defines two Room tables for the route editor: stop points, and the route points that belong to
 * one stop point through stopPointId. Both use generated Long ids, so new rows are built with id 0
 * and SQLite assigns the key on insert.
 */
package ru.obmeto.mocklocations.core2025.clean.data.source.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** A point of the route editor with the leg that ends there. */
@Entity(tableName = "stop_points_table")
data class StopPointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val lat: Double,
    val lng: Double,
    val alt: Double,
    val stopTime: Double,
    val speedInKmH: Double,
    val altDeviation: Double,
    val speedDeviationPercentage: Double,
    val distanceInMeters: Double,
    val isConfirmed: Boolean?,
)

/** A point of the line that leads to a stop point; deleted with it. */
@Entity(
    tableName = "route_points_table",
    foreignKeys = [ForeignKey(entity = StopPointEntity::class, parentColumns = ["id"], childColumns = ["stopPointId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("stopPointId")],
)
/**
 * The index on stopPointId keeps lookups and cascading deletes by parent from scanning the whole
 * table; each row's stopPointId has to match an existing stop point id.
 */
data class RoutePointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val stopPointId: Long,
    val lat: Double,
    val lng: Double,
    val alt: Double,
    val speed: Double,
)
