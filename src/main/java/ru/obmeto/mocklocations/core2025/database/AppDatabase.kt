package ru.obmeto.mocklocations.core2025.database

import android.content.Context
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import ru.obmeto.mocklocations.core2025.clean.data.source.dao.PointDao
import ru.obmeto.mocklocations.core2025.clean.data.source.dao.RoutePointDao
import ru.obmeto.mocklocations.core2025.clean.data.source.entities.RoutePointEntity
import ru.obmeto.mocklocations.core2025.clean.data.source.entities.StopPointEntity

/**
 * exportSchema must stay true because Room builds the AutoMigration from 2 to 3 out of the
 * exported schemas. Any other upgrade without a migration falls back to destructive migration and
 * drops the stored data.
 */
@Database(
    entities = [ElevationEntity::class, StopPointEntity::class, RoutePointEntity::class],
    version = 3,
    exportSchema = true,
    autoMigrations = [
        AutoMigration(from = 2, to = 3)
    ]
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun getElevationDao(): ElevationDao
    abstract fun getTrackDao(): RoutePointDao
    abstract fun getPointDao(): PointDao

    companion object {
        // Статическая переменная для хранения единственного экземпляра базы данных
        @Volatile
        private var Db: AppDatabase? = null

        // Метод для получения единственного экземпляра базы данных с использованием паттерна проектирования "Одиночка"
        fun getDatabase(context: Context): AppDatabase {
            // The volatile read lets callers skip the lock once Db is set. The application context
            // is used so the singleton never holds on to an Activity.
            return Db ?: synchronized(this) {
                // A caller that waited for the lock takes the instance built meanwhile.
                Db?.let { return it }
                // Если базы данных еще нет, создаем ее с помощью строителя Room
                val database = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "elevation_database"
                )
                    .fallbackToDestructiveMigration()
                    .build()

                // Установка экземпляра базы данных для дальнейшего использования
                Db = database
                database
            }
        }
    }
}
