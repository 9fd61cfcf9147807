/*
 * Defines the Room database that stores horoscope API responses in a single `zodiak` table, one
 * row per `dateToday` value. `createOpenHelper` wires a `RoomOpenHelper` delegate that creates,
 * drops, opens and validates the schema against the expected column set, then hands the configured
 * callback to the configured SQLite helper factory. `createInvalidationTracker` watches only the
 * `zodiak` table, so observers are notified when it changes. `clearAllTables` empties that table
 * and compacts the file, and `getResponseDao` lazily builds one shared `ZodiakDaoImpl` bound to
 * this database for all queries.
 */
package ru.talvomex.mmrs.cameraeasyar2.zodiak.API.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.zodiac2.ZodiakDao;
import app.zodiac2.ZodiakDaoImpl;

public final class ZodiakAPIResponseDatabase_Impl extends ZodiakAPIResponseDatabase {
  /**
   * Holds the single DAO instance. It is volatile so the unlocked null check in `getResponseDao`
   * sees a fully built object once another thread has published it.
   */
  public volatile ZodiakDaoImpl zodiakDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate declares schema version 1. Room calls its methods around opening the file:
    // create on a new database, validate on an existing one, and drop when a destructive migration
    // is allowed.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Creates 52 TEXT columns: four date columns and four per sign for twelve signs. Only
        // `dateToday` is NOT NULL, because it is the primary key. Inserting a second row with the
        // same `dateToday` conflicts instead of adding a row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `zodiak` (`dateYesterday` TEXT, `dateToday` TEXT NOT NULL, `dateTomorrow` TEXT, `dateTomorrow02` TEXT, `ariesYesterday` TEXT, `ariesToday` TEXT, `ariesTomorrow` TEXT, `ariesTomorrow02` TEXT, `taurusYesterday` TEXT, `taurusToday` TEXT, `taurusTomorrow` TEXT, `taurusTomorrow02` TEXT, `geminiYesterday` TEXT, `geminiToday` TEXT, `geminiTomorrow` TEXT, `geminiTomorrow02` TEXT, `cancerYesterday` TEXT, `cancerToday` TEXT, `cancerTomorrow` TEXT, `cancerTomorrow02` TEXT, `leoYesterday` TEXT, `leoToday` TEXT, `leoTomorrow` TEXT, `leoTomorrow02` TEXT, `virgoYesterday` TEXT, `virgoToday` TEXT, `virgoTomorrow` TEXT, `virgoTomorrow02` TEXT, `libraYesterday` TEXT, `libraToday` TEXT, `libraTomorrow` TEXT, `libraTomorrow02` TEXT, `scorpioYesterday` TEXT, `scorpioToday` TEXT, `scorpioTomorrow` TEXT, `scorpioTomorrow02` TEXT, `sagittariusYesterday` TEXT, `sagittariusToday` TEXT, `sagittariusTomorrow` TEXT, `sagittariusTomorrow02` TEXT, `capricornYesterday` TEXT, `capricornToday` TEXT, `capricornTomorrow` TEXT, `capricornTomorrow02` TEXT, `aquariusYesterday` TEXT, `aquariusToday` TEXT, `aquariusTomorrow` TEXT, `aquariusTomorrow02` TEXT, `piscesYesterday` TEXT, `piscesToday` TEXT, `piscesTomorrow` TEXT, `piscesTomorrow02` TEXT, PRIMARY KEY(`dateToday`))");
        // The schema check in `onValidateSchema` expects this unique index by name. Removing it
        // here without also removing it there would fail validation on the next open.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_zodiak_dateToday` ON `zodiak` (`dateToday`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity hash in Room's bookkeeping table. It must equal the hash
        // passed to the `RoomOpenHelper` constructor below, otherwise the existing file is treated
        // as a different schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd50fc2f0c17e6414ac6c39a70f36d053')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `zodiak`");
        // Only the `zodiak` table is dropped. Registered callbacks are then told that a
        // destructive migration wiped the data, so they can react before the tables are recreated.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Runs only when the database file is first created, after the tables exist, so callbacks
        // can seed rows into `zodiak`.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the opened handle before the invalidation tracker is initialized, because the
        // tracker sets itself up on this same connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes FTS sync triggers before migrations run. This table is not full-text, so there
        // are normally none to remove.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected column map, sized 52 for the 52 columns created above. Each entry
        // gives name, type, not-null flag, primary-key position and default value.
        final HashMap<String, TableInfo.Column> _columnsZodiak = new HashMap<String, TableInfo.Column>(52);
        _columnsZodiak.put("dateYesterday", new TableInfo.Column("dateYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Only this column has notNull true and primary-key position 1. Every other column uses
        // position 0, meaning it is not part of the key.
        _columnsZodiak.put("dateToday", new TableInfo.Column("dateToday", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("dateTomorrow", new TableInfo.Column("dateTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("dateTomorrow02", new TableInfo.Column("dateTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("ariesYesterday", new TableInfo.Column("ariesYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("ariesToday", new TableInfo.Column("ariesToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("ariesTomorrow", new TableInfo.Column("ariesTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("ariesTomorrow02", new TableInfo.Column("ariesTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("taurusYesterday", new TableInfo.Column("taurusYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("taurusToday", new TableInfo.Column("taurusToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("taurusTomorrow", new TableInfo.Column("taurusTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("taurusTomorrow02", new TableInfo.Column("taurusTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("geminiYesterday", new TableInfo.Column("geminiYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("geminiToday", new TableInfo.Column("geminiToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("geminiTomorrow", new TableInfo.Column("geminiTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("geminiTomorrow02", new TableInfo.Column("geminiTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("cancerYesterday", new TableInfo.Column("cancerYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("cancerToday", new TableInfo.Column("cancerToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("cancerTomorrow", new TableInfo.Column("cancerTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("cancerTomorrow02", new TableInfo.Column("cancerTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("leoYesterday", new TableInfo.Column("leoYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("leoToday", new TableInfo.Column("leoToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("leoTomorrow", new TableInfo.Column("leoTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("leoTomorrow02", new TableInfo.Column("leoTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("virgoYesterday", new TableInfo.Column("virgoYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("virgoToday", new TableInfo.Column("virgoToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("virgoTomorrow", new TableInfo.Column("virgoTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("virgoTomorrow02", new TableInfo.Column("virgoTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("libraYesterday", new TableInfo.Column("libraYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("libraToday", new TableInfo.Column("libraToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("libraTomorrow", new TableInfo.Column("libraTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("libraTomorrow02", new TableInfo.Column("libraTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("scorpioYesterday", new TableInfo.Column("scorpioYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("scorpioToday", new TableInfo.Column("scorpioToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("scorpioTomorrow", new TableInfo.Column("scorpioTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("scorpioTomorrow02", new TableInfo.Column("scorpioTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("sagittariusYesterday", new TableInfo.Column("sagittariusYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("sagittariusToday", new TableInfo.Column("sagittariusToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("sagittariusTomorrow", new TableInfo.Column("sagittariusTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("sagittariusTomorrow02", new TableInfo.Column("sagittariusTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("capricornYesterday", new TableInfo.Column("capricornYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("capricornToday", new TableInfo.Column("capricornToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("capricornTomorrow", new TableInfo.Column("capricornTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("capricornTomorrow02", new TableInfo.Column("capricornTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("aquariusYesterday", new TableInfo.Column("aquariusYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("aquariusToday", new TableInfo.Column("aquariusToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("aquariusTomorrow", new TableInfo.Column("aquariusTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("aquariusTomorrow02", new TableInfo.Column("aquariusTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("piscesYesterday", new TableInfo.Column("piscesYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("piscesToday", new TableInfo.Column("piscesToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("piscesTomorrow", new TableInfo.Column("piscesTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("piscesTomorrow02", new TableInfo.Column("piscesTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysZodiak = new HashSet<TableInfo.ForeignKey>(0);
        // Exactly one index is expected, and it must be unique and cover only `dateToday`. Any
        // extra or differently named index on the stored table makes the comparison below fail.
        final HashSet<TableInfo.Index> _indicesZodiak = new HashSet<TableInfo.Index>(1);
        _indicesZodiak.add(new TableInfo.Index("index_zodiak_dateToday", true, Arrays.asList("dateToday")));
        final TableInfo _infoZodiak = new TableInfo("zodiak", _columnsZodiak, _foreignKeysZodiak, _indicesZodiak);
        // Reads the actual columns, foreign keys and indices of the stored `zodiak` table from the
        // opened file, so the comparison reflects what is really on disk.
        final TableInfo _existingZodiak = TableInfo.read(_db, "zodiak");
        // Any difference in column types, nullability, key positions or indices produces a failed
        // result. That result stops the open and reports both the expected and the found
        // description in the message.
        if (! _infoZodiak.equals(_existingZodiak)) {
          return new RoomOpenHelper.ValidationResult(false, "zodiak(ru.talvomex.mmrs.cameraeasyar2.zodiak.API.ZodiakAPIResponse).\n"
                  + " Expected:\n" + _infoZodiak + "\n"
                  + " Found:\n" + _existingZodiak);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d50fc2f0c17e6414ac6c39a70f36d053", "7c9d442bdf5f70fa2522ecca1a7e50ac");
    // Passes the database file name and the delegate callback to the SQLite layer. The open logic
    // above therefore runs whenever the helper first opens the file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables or views. Writes to `zodiak` are
    // the only changes that invalidate observers.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "zodiak");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, unless the builder allowed main-thread queries, because
    // the delete and VACUUM below can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs in a transaction so that a failure rolls back and leaves the rows intact.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `zodiak`");
      super.setTransactionSuccessful();
    } finally {
      // The cleanup in `finally` runs even if the delete throws. The checkpoint flushes the
      // write-ahead log into the main file before compaction.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If the caller already holds an outer transaction,
      // the file is left uncompacted and the rows are still deleted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ZodiakDao getResponseDao() {
    // The fast path returns the cached DAO without locking. The second check inside the lock
    // prevents two threads that both saw null from each creating a separate instance.
    if (zodiakDao != null) {
      return zodiakDao;
    } else {
      synchronized(this) {
        if(zodiakDao == null) {
          zodiakDao = new ZodiakDaoImpl(this);
        }
        return zodiakDao;
      }
    }
  }
}
