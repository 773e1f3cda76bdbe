/*
 * Moves the schema from version 2 to 3 with one ALTER TABLE that appends a nullable integer column
 * to stop_points_table, so every row already stored reads NULL there afterwards.
 */
package ru.obmeto.mocklocations.core2025.database

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * What Room generates for AutoMigration(2, 3). Version 3's only nullable column without a default,
 * stop_points_table.isConfirmed, is the column an auto-migration adds.
 */
class AppDatabase_AutoMigration_2_3_Impl : Migration(2, 3) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `stop_points_table` ADD COLUMN `isConfirmed` INTEGER DEFAULT NULL")
    }
}
