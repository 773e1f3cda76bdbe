/*
 * Room database implementation that creates and checks an SQLite schema of three tables and hands
 * out three lazily created DAOs. createOpenDelegate supplies the callbacks Room runs on a
 * connection: createAllTables builds the tables and writes the identity hash into
 * room_master_table, onOpen enables foreign keys, and onValidateSchema compares each live table
 * with the shape the entities expect. createInvalidationTracker and clearAllTables name the same
 * three tables, and getAutoMigrations supplies the step from version 2 to 3. The DAO getters share
 * a double-checked lock on this instance, so concurrent callers get a single object per DAO.
 */
package ru.obmeto.mocklocations.core2025.database;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.obmeto.mocklocations.core2025.clean.data.source.dao.PointDao;
import ru.obmeto.mocklocations.core2025.clean.data.source.dao.PointDao_Impl;
import ru.obmeto.mocklocations.core2025.clean.data.source.dao.RoutePointDao;
import ru.obmeto.mocklocations.core2025.clean.data.source.dao.RoutePointDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so that a DAO published inside the synchronized block of its getter is seen fully
  // built by threads that read it on the unlocked fast path.
  private volatile ElevationDao _elevationDao;

  private volatile RoutePointDao _routePointDao;

  // Holds the PointDao returned by getPointDao.
  private volatile PointDao _stopPointDao;

  @Override
  protected RoomOpenDelegate createOpenDelegate() {
    // Schema version 3 matches the 2-to-3 auto migration registered below. The first string must
    // stay equal to the value that createAllTables writes into room_master_table.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(3, "61228792a3e4635461f5bc4c06cb1a79", "0857d5699d5324a81ce441c7b318f6c5") {
      @Override
      public void createAllTables(final SQLiteConnection connection) {
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `elevation_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `elevation` REAL NOT NULL)");
        // Because this index is unique, a second row with the same latitude and longitude pair
        // violates the constraint; how a duplicate insert resolves depends on the DAO's conflict
        // strategy.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_elevation_table_latitude_longitude` ON `elevation_table` (`latitude`, `longitude`)");
        // isConfirmed is the only column without NOT NULL, so it can hold null; onValidateSchema
        // mirrors this with notNull false.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `stop_points_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `alt` REAL NOT NULL, `stopTime` REAL NOT NULL, `speedInKmH` REAL NOT NULL, `altDeviation` REAL NOT NULL, `speedDeviationPercentage` REAL NOT NULL, `distanceInMeters` REAL NOT NULL, `isConfirmed` INTEGER)");
        // Each route point belongs to a stop point through stopPointId. ON DELETE CASCADE removes
        // a stop point's route points when that stop point is deleted, but only on connections
        // where onOpen has enabled foreign keys.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `route_points_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `stopPointId` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `alt` REAL NOT NULL, `speed` REAL NOT NULL, FOREIGN KEY(`stopPointId`) REFERENCES `stop_points_table`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Must match the non-unique index index_route_points_table_stopPointId that
        // onValidateSchema expects, or validation fails.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_route_points_table_stopPointId` ON `route_points_table` (`stopPointId`)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '61228792a3e4635461f5bc4c06cb1a79')");
      }

      @Override
      public void dropAllTables(final SQLiteConnection connection) {
        // Only the three entity tables are dropped; room_master_table stays in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `elevation_table`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `stop_points_table`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `route_points_table`");
      }

      @Override
      public void onCreate(final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(final SQLiteConnection connection) {
        SQLite.execSQL(connection, "PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(final SQLiteConnection connection) {
      }

      @Override
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          final SQLiteConnection connection) {
        // Each expected Column gives the name, SQL type, not-null flag and primary key position (1
        // for id, 0 otherwise), followed by no default value. The finished TableInfo is compared
        // with what TableInfo.read finds in the live database.
        final Map<String, TableInfo.Column> _columnsElevationTable = new HashMap<String, TableInfo.Column>(4);
        _columnsElevationTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElevationTable.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElevationTable.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElevationTable.put("elevation", new TableInfo.Column("elevation", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysElevationTable = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesElevationTable = new HashSet<TableInfo.Index>(1);
        _indicesElevationTable.add(new TableInfo.Index("index_elevation_table_latitude_longitude", true, Arrays.asList("latitude", "longitude"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoElevationTable = new TableInfo("elevation_table", _columnsElevationTable, _foreignKeysElevationTable, _indicesElevationTable);
        final TableInfo _existingElevationTable = TableInfo.read(connection, "elevation_table");
        // The first mismatching table ends validation with a message showing the expected and
        // found shapes, and later tables are not checked.
        if (!_infoElevationTable.equals(_existingElevationTable)) {
          return new RoomOpenDelegate.ValidationResult(false, "elevation_table(ru.obmeto.mocklocations.core2025.database.ElevationEntity).\n"
                  + " Expected:\n" + _infoElevationTable + "\n"
                  + " Found:\n" + _existingElevationTable);
        }
        final Map<String, TableInfo.Column> _columnsStopPointsTable = new HashMap<String, TableInfo.Column>(10);
        _columnsStopPointsTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopPointsTable.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopPointsTable.put("lng", new TableInfo.Column("lng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopPointsTable.put("alt", new TableInfo.Column("alt", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopPointsTable.put("stopTime", new TableInfo.Column("stopTime", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopPointsTable.put("speedInKmH", new TableInfo.Column("speedInKmH", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopPointsTable.put("altDeviation", new TableInfo.Column("altDeviation", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopPointsTable.put("speedDeviationPercentage", new TableInfo.Column("speedDeviationPercentage", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopPointsTable.put("distanceInMeters", new TableInfo.Column("distanceInMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull is false here, matching the nullable isConfirmed column in createAllTables.
        _columnsStopPointsTable.put("isConfirmed", new TableInfo.Column("isConfirmed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysStopPointsTable = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesStopPointsTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStopPointsTable = new TableInfo("stop_points_table", _columnsStopPointsTable, _foreignKeysStopPointsTable, _indicesStopPointsTable);
        final TableInfo _existingStopPointsTable = TableInfo.read(connection, "stop_points_table");
        if (!_infoStopPointsTable.equals(_existingStopPointsTable)) {
          return new RoomOpenDelegate.ValidationResult(false, "stop_points_table(ru.obmeto.mocklocations.core2025.clean.data.source.entities.StopPointEntity).\n"
                  + " Expected:\n" + _infoStopPointsTable + "\n"
                  + " Found:\n" + _existingStopPointsTable);
        }
        final Map<String, TableInfo.Column> _columnsRoutePointsTable = new HashMap<String, TableInfo.Column>(6);
        _columnsRoutePointsTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoutePointsTable.put("stopPointId", new TableInfo.Column("stopPointId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoutePointsTable.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoutePointsTable.put("lng", new TableInfo.Column("lng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoutePointsTable.put("alt", new TableInfo.Column("alt", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoutePointsTable.put("speed", new TableInfo.Column("speed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysRoutePointsTable = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the on-delete action, the on-update action, then
        // the child and parent columns, so this mirrors ON DELETE CASCADE and ON UPDATE NO ACTION
        // from the CREATE statement.
        _foreignKeysRoutePointsTable.add(new TableInfo.ForeignKey("stop_points_table", "CASCADE", "NO ACTION", Arrays.asList("stopPointId"), Arrays.asList("id")));
        final Set<TableInfo.Index> _indicesRoutePointsTable = new HashSet<TableInfo.Index>(1);
        _indicesRoutePointsTable.add(new TableInfo.Index("index_route_points_table_stopPointId", false, Arrays.asList("stopPointId"), Arrays.asList("ASC")));
        final TableInfo _infoRoutePointsTable = new TableInfo("route_points_table", _columnsRoutePointsTable, _foreignKeysRoutePointsTable, _indicesRoutePointsTable);
        final TableInfo _existingRoutePointsTable = TableInfo.read(connection, "route_points_table");
        if (!_infoRoutePointsTable.equals(_existingRoutePointsTable)) {
          return new RoomOpenDelegate.ValidationResult(false, "route_points_table(ru.obmeto.mocklocations.core2025.clean.data.source.entities.RoutePointEntity).\n"
                  + " Expected:\n" + _infoRoutePointsTable + "\n"
                  + " Found:\n" + _existingRoutePointsTable);
        }
        // Reached only when all three tables match.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow tables or views are declared; observers are notified about changes to the three
    // listed tables only.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "elevation_table","stop_points_table","route_points_table");
  }

  @Override
  public void clearAllTables() {
    // true is the foreign-key flag, matching the reference from route_points_table to
    // stop_points_table.
    super.performClear(true, "elevation_table", "stop_points_table", "route_points_table");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each DAO interface is keyed to the converter list reported by its generated implementation.
    _typeConvertersMap.put(ElevationDao.class, ElevationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RoutePointDao.class, RoutePointDao_Impl.getRequiredConverters());
    // PointDao is implemented by PointDao_Impl; the key is the interface type that getPointDao
    // returns.
    _typeConvertersMap.put(PointDao.class, PointDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration spec classes are required, so each call returns a new empty set.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // The specs map is not read. The single 2-to-3 migration is added regardless, taking older
    // databases up to version 3 as declared in createOpenDelegate.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    _autoMigrations.add(new AppDatabase_AutoMigration_2_3_Impl());
    return _autoMigrations;
  }

  @Override
  public ElevationDao getElevationDao() {
    // Fast path without locking once the DAO exists. Otherwise the null check is repeated inside
    // synchronized(this), so two racing threads create only one ElevationDao_Impl.
    if (_elevationDao != null) {
      return _elevationDao;
    } else {
      synchronized(this) {
        if(_elevationDao == null) {
          _elevationDao = new ElevationDao_Impl(this);
        }
        return _elevationDao;
      }
    }
  }

  @Override
  public PointDao getPointDao() {
    // Same double-checked pattern; the PointDao implementation is cached in _stopPointDao.
    if (_stopPointDao != null) {
      return _stopPointDao;
    } else {
      synchronized(this) {
        if(_stopPointDao == null) {
          _stopPointDao = new PointDao_Impl(this);
        }
        return _stopPointDao;
      }
    }
  }

  @Override
  public RoutePointDao getTrackDao() {
    // getTrackDao hands out the route point DAO cached in _routePointDao, using the same lock on
    // this as the other getters.
    if (_routePointDao != null) {
      return _routePointDao;
    } else {
      synchronized(this) {
        if(_routePointDao == null) {
          _routePointDao = new RoutePointDao_Impl(this);
        }
        return _routePointDao;
      }
    }
  }
}
