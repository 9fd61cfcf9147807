/*
 * Maps `app.zodiac.HoroscopeEntity` objects to and from the SQLite table `zodiak` through Room,
 * and implements the `ZodiakDao` operations on top of a single `RoomDatabase`. Each row holds 52
 * text columns: four date strings, then four strings for each of twelve signs, in the same fixed
 * order. Writes go through two statements compiled once in the constructor and reused: an insert
 * adapter that binds an entity's fields by position, and a shared delete statement. Reads open a
 * pooled `RoomSQLiteQuery`, run it for a cursor, copy each row's columns into a fresh entity by
 * column name, then close the cursor and release the query.
 */
package app.zodiac2;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;

import androidx.sqlite.db.SupportSQLiteStatement;


/**
 * Implements `ZodiakDao` with no state of its own beyond three final references set in the
 * constructor, so each method works only through `__db` and the two reusable statements. The four
 * lookup methods share one body and differ only in the date column named in their `WHERE` clause.
 * `getAll` runs the same row-to-entity copy inside a loop instead of once.
 */
public final class 
ZodiakDaoImpl implements ZodiakDao {
    /**
     * The database handle that every method works through. It opens and ends transactions, checks
     * the calling context, and hands out cursors and compiled statements. The same instance is
     * passed to both statement helpers below, so their work joins any transaction opened here.
     */
    public final RoomDatabase __db;
    /**
     * Holds the compiled `INSERT OR REPLACE` statement and the code that binds one entity's 52
     * fields to it. It is built once and used only by `insertAll`, which supplies the surrounding
     * transaction.
     */
    public final EntityInsertionAdapter<app.zodiac.HoroscopeEntity> __insertionAdapterOfHoroscopeEntity;
    /**
     * Wraps the compiled delete statement so `deleteAll` can acquire and release it around each
     * call, rather than compiling the SQL text every time.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    /**
     * Only stores the database and builds the two statement helpers. No SQL runs here: the
     * statements compile lazily when they are first acquired, so constructing this object touches
     * neither the table nor the file.
     */
    public ZodiakDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // The anonymous subclass supplies two things: the SQL text, and a `bind` method that maps
        // each entity field to a placeholder. The field order in `bind` has to match the column
        // list in `createQuery` exactly. If a column is added or reordered in one place but not
        // the other, values are written silently into the wrong columns, because every column is
        // text.
        this.__insertionAdapterOfHoroscopeEntity = new EntityInsertionAdapter<app.zodiac.HoroscopeEntity>(__db) {
            @Override // androidx.room.EntityInsertionAdapter
            public final String createQuery() {
                // `INSERT OR REPLACE` means that when a new row breaks any uniqueness rule on the
                // table, the old conflicting row is deleted and the new one is written, instead of
                // the insert failing. The list names 52 columns and carries 52 `?` placeholders.
                // Position n in the column list receives whatever `bind` puts at index n.
                return "INSERT OR REPLACE INTO `zodiak` (`dateYesterday`,`dateToday`,`dateTomorrow`,`dateTomorrow02`,`ariesYesterday`,`ariesToday`,`ariesTomorrow`,`ariesTomorrow02`,`taurusYesterday`,`taurusToday`,`taurusTomorrow`,`taurusTomorrow02`,`geminiYesterday`,`geminiToday`,`geminiTomorrow`,`geminiTomorrow02`,`cancerYesterday`,`cancerToday`,`cancerTomorrow`,`cancerTomorrow02`,`leoYesterday`,`leoToday`,`leoTomorrow`,`leoTomorrow02`,`virgoYesterday`,`virgoToday`,`virgoTomorrow`,`virgoTomorrow02`,`libraYesterday`,`libraToday`,`libraTomorrow`,`libraTomorrow02`,`scorpioYesterday`,`scorpioToday`,`scorpioTomorrow`,`scorpioTomorrow02`,`sagittariusYesterday`,`sagittariusToday`,`sagittariusTomorrow`,`sagittariusTomorrow02`,`capricornYesterday`,`capricornToday`,`capricornTomorrow`,`capricornTomorrow02`,`aquariusYesterday`,`aquariusToday`,`aquariusTomorrow`,`aquariusTomorrow02`,`piscesYesterday`,`piscesToday`,`piscesTomorrow`,`piscesTomorrow02`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Called once per entity before the statement runs. It fills all 52 placeholders,
            // numbered from 1 as SQLite requires. Every field is a `String` and is handled the
            // same way: a Java null becomes SQL NULL through `bindNull`, and any other value is
            // bound as text. No placeholder is skipped, so a value left over from the previous
            // entity on the reused statement can never leak into this row.
            @Override
            public final void bind(SupportSQLiteStatement bindableStatement, app.zodiac.HoroscopeEntity horoscopeEntity) {
                // Only a local alias of the parameter. Every field read below goes through
                // `entity`.
                app.zodiac.HoroscopeEntity entity = horoscopeEntity;
                // The null check is needed because an empty field should be stored as SQL NULL,
                // and `bindNull` is the way to do that. Later, `getString` reads NULL back as Java
                // null, so an unset field survives a store-and-load round trip unchanged. Indexes
                // 1 to 4 hold the four date columns, in the same order as the column list.
                if (entity.dateYesterday == null) {
                    bindableStatement.bindNull(1);
                } else {
                    bindableStatement.bindString(1, entity.dateYesterday);
                }
                if (entity.dateToday == null) {
                    bindableStatement.bindNull(2);
                } else {
                    bindableStatement.bindString(2, entity.dateToday);
                }
                if (entity.dateTomorrow == null) {
                    bindableStatement.bindNull(3);
                } else {
                    bindableStatement.bindString(3, entity.dateTomorrow);
                }
                if (entity.dateTomorrow02 == null) {
                    bindableStatement.bindNull(4);
                } else {
                    bindableStatement.bindString(4, entity.dateTomorrow02);
                }
                // From here on, every sign takes four consecutive placeholders: Yesterday, Today,
                // Tomorrow, then Tomorrow02. Number the signs k from 0 (aries) to 11 (pisces) and
                // the slots s from 0 to 3 in that order. The index is then 5 + 4k + s. For aries,
                // k is 0, so its four fields land at 5, 6, 7 and 8.
                if (entity.ariesYesterday == null) {
                    bindableStatement.bindNull(5);
                } else {
                    bindableStatement.bindString(5, entity.ariesYesterday);
                }
                if (entity.ariesToday == null) {
                    bindableStatement.bindNull(6);
                } else {
                    bindableStatement.bindString(6, entity.ariesToday);
                }
                if (entity.ariesTomorrow == null) {
                    bindableStatement.bindNull(7);
                } else {
                    bindableStatement.bindString(7, entity.ariesTomorrow);
                }
                if (entity.ariesTomorrow02 == null) {
                    bindableStatement.bindNull(8);
                } else {
                    bindableStatement.bindString(8, entity.ariesTomorrow02);
                }
                if (entity.taurusYesterday == null) {
                    bindableStatement.bindNull(9);
                } else {
                    bindableStatement.bindString(9, entity.taurusYesterday);
                }
                if (entity.taurusToday == null) {
                    bindableStatement.bindNull(10);
                } else {
                    bindableStatement.bindString(10, entity.taurusToday);
                }
                if (entity.taurusTomorrow == null) {
                    bindableStatement.bindNull(11);
                } else {
                    bindableStatement.bindString(11, entity.taurusTomorrow);
                }
                if (entity.taurusTomorrow02 == null) {
                    bindableStatement.bindNull(12);
                } else {
                    bindableStatement.bindString(12, entity.taurusTomorrow02);
                }
                if (entity.geminiYesterday == null) {
                    bindableStatement.bindNull(13);
                } else {
                    bindableStatement.bindString(13, entity.geminiYesterday);
                }
                if (entity.geminiToday == null) {
                    bindableStatement.bindNull(14);
                } else {
                    bindableStatement.bindString(14, entity.geminiToday);
                }
                if (entity.geminiTomorrow == null) {
                    bindableStatement.bindNull(15);
                } else {
                    bindableStatement.bindString(15, entity.geminiTomorrow);
                }
                if (entity.geminiTomorrow02 == null) {
                    bindableStatement.bindNull(16);
                } else {
                    bindableStatement.bindString(16, entity.geminiTomorrow02);
                }
                if (entity.cancerYesterday == null) {
                    bindableStatement.bindNull(17);
                } else {
                    bindableStatement.bindString(17, entity.cancerYesterday);
                }
                if (entity.cancerToday == null) {
                    bindableStatement.bindNull(18);
                } else {
                    bindableStatement.bindString(18, entity.cancerToday);
                }
                if (entity.cancerTomorrow == null) {
                    bindableStatement.bindNull(19);
                } else {
                    bindableStatement.bindString(19, entity.cancerTomorrow);
                }
                if (entity.cancerTomorrow02 == null) {
                    bindableStatement.bindNull(20);
                } else {
                    bindableStatement.bindString(20, entity.cancerTomorrow02);
                }
                if (entity.leoYesterday == null) {
                    bindableStatement.bindNull(21);
                } else {
                    bindableStatement.bindString(21, entity.leoYesterday);
                }
                if (entity.leoToday == null) {
                    bindableStatement.bindNull(22);
                } else {
                    bindableStatement.bindString(22, entity.leoToday);
                }
                // A worked case of the index formula. Leo is the fifth sign, so k is 4, and
                // Tomorrow is slot 2. That gives 5 + 4·4 + 2 = 23, which is the index used in this
                // block. It is also the 23rd name in the column list.
                if (entity.leoTomorrow == null) {
                    bindableStatement.bindNull(23);
                } else {
                    bindableStatement.bindString(23, entity.leoTomorrow);
                }
                if (entity.leoTomorrow02 == null) {
                    bindableStatement.bindNull(24);
                } else {
                    bindableStatement.bindString(24, entity.leoTomorrow02);
                }
                if (entity.virgoYesterday == null) {
                    bindableStatement.bindNull(25);
                } else {
                    bindableStatement.bindString(25, entity.virgoYesterday);
                }
                if (entity.virgoToday == null) {
                    bindableStatement.bindNull(26);
                } else {
                    bindableStatement.bindString(26, entity.virgoToday);
                }
                if (entity.virgoTomorrow == null) {
                    bindableStatement.bindNull(27);
                } else {
                    bindableStatement.bindString(27, entity.virgoTomorrow);
                }
                if (entity.virgoTomorrow02 == null) {
                    bindableStatement.bindNull(28);
                } else {
                    bindableStatement.bindString(28, entity.virgoTomorrow02);
                }
                if (entity.libraYesterday == null) {
                    bindableStatement.bindNull(29);
                } else {
                    bindableStatement.bindString(29, entity.libraYesterday);
                }
                if (entity.libraToday == null) {
                    bindableStatement.bindNull(30);
                } else {
                    bindableStatement.bindString(30, entity.libraToday);
                }
                if (entity.libraTomorrow == null) {
                    bindableStatement.bindNull(31);
                } else {
                    bindableStatement.bindString(31, entity.libraTomorrow);
                }
                if (entity.libraTomorrow02 == null) {
                    bindableStatement.bindNull(32);
                } else {
                    bindableStatement.bindString(32, entity.libraTomorrow02);
                }
                if (entity.scorpioYesterday == null) {
                    bindableStatement.bindNull(33);
                } else {
                    bindableStatement.bindString(33, entity.scorpioYesterday);
                }
                if (entity.scorpioToday == null) {
                    bindableStatement.bindNull(34);
                } else {
                    bindableStatement.bindString(34, entity.scorpioToday);
                }
                if (entity.scorpioTomorrow == null) {
                    bindableStatement.bindNull(35);
                } else {
                    bindableStatement.bindString(35, entity.scorpioTomorrow);
                }
                if (entity.scorpioTomorrow02 == null) {
                    bindableStatement.bindNull(36);
                } else {
                    bindableStatement.bindString(36, entity.scorpioTomorrow02);
                }
                if (entity.sagittariusYesterday == null) {
                    bindableStatement.bindNull(37);
                } else {
                    bindableStatement.bindString(37, entity.sagittariusYesterday);
                }
                if (entity.sagittariusToday == null) {
                    bindableStatement.bindNull(38);
                } else {
                    bindableStatement.bindString(38, entity.sagittariusToday);
                }
                if (entity.sagittariusTomorrow == null) {
                    bindableStatement.bindNull(39);
                } else {
                    bindableStatement.bindString(39, entity.sagittariusTomorrow);
                }
                if (entity.sagittariusTomorrow02 == null) {
                    bindableStatement.bindNull(40);
                } else {
                    bindableStatement.bindString(40, entity.sagittariusTomorrow02);
                }
                // Capricorn is k = 10 if counted from aries as 0, so its first slot is 5 + 40 =
                // 45. But its first slot here is 41, because capricorn is the tenth sign, k = 9,
                // giving 5 + 36 = 41. Aquarius follows at k = 10 with index 45.
                if (entity.capricornYesterday == null) {
                    bindableStatement.bindNull(41);
                } else {
                    bindableStatement.bindString(41, entity.capricornYesterday);
                }
                if (entity.capricornToday == null) {
                    bindableStatement.bindNull(42);
                } else {
                    bindableStatement.bindString(42, entity.capricornToday);
                }
                if (entity.capricornTomorrow == null) {
                    bindableStatement.bindNull(43);
                } else {
                    bindableStatement.bindString(43, entity.capricornTomorrow);
                }
                if (entity.capricornTomorrow02 == null) {
                    bindableStatement.bindNull(44);
                } else {
                    bindableStatement.bindString(44, entity.capricornTomorrow02);
                }
                if (entity.aquariusYesterday == null) {
                    bindableStatement.bindNull(45);
                } else {
                    bindableStatement.bindString(45, entity.aquariusYesterday);
                }
                if (entity.aquariusToday == null) {
                    bindableStatement.bindNull(46);
                } else {
                    bindableStatement.bindString(46, entity.aquariusToday);
                }
                if (entity.aquariusTomorrow == null) {
                    bindableStatement.bindNull(47);
                } else {
                    bindableStatement.bindString(47, entity.aquariusTomorrow);
                }
                if (entity.aquariusTomorrow02 == null) {
                    bindableStatement.bindNull(48);
                } else {
                    bindableStatement.bindString(48, entity.aquariusTomorrow02);
                }
                // Pisces is the last sign, k = 11, so its slots run from 5 + 44 = 49 up to 52.
                // Index 52 matches both the number of placeholders and the number of columns. If
                // this count is extended, all three places must grow together.
                if (entity.piscesYesterday == null) {
                    bindableStatement.bindNull(49);
                } else {
                    bindableStatement.bindString(49, entity.piscesYesterday);
                }
                if (entity.piscesToday == null) {
                    bindableStatement.bindNull(50);
                } else {
                    bindableStatement.bindString(50, entity.piscesToday);
                }
                if (entity.piscesTomorrow == null) {
                    bindableStatement.bindNull(51);
                } else {
                    bindableStatement.bindString(51, entity.piscesTomorrow);
                }
                if (entity.piscesTomorrow02 == null) {
                    bindableStatement.bindNull(52);
                } else {
                    bindableStatement.bindString(52, entity.piscesTomorrow02);
                }
            }
        };
        // The statement is shared, so repeated calls to `deleteAll` reuse one compiled statement
        // whenever it is not already in use. The `acquire` and `release` pair in `deleteAll` is
        // what marks it as in use and then free again.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override // androidx.room.SharedSQLiteStatement
            public final String createQuery() {
                // There is no `WHERE` clause, so the statement empties the whole table in one
                // step. The table itself and its schema stay in place.
                return "delete from zodiak";
            }
        };
    }

    /**
     * Inserts the entities in one transaction; a row with the same dateToday is replaced.
     */
    @Override // app.zodiac2.ZodiakDao
    public final void insertAll(app.zodiac.HoroscopeEntity... entities) {
        // Room throws here if the call comes from inside a suspending (coroutine) transaction.
        // This blocking write cannot take part in that kind of transaction, so the check fails
        // fast instead of letting the two interleave on the connection.
        this.__db.assertNotSuspendingTransaction();
        // One transaction wraps every entity in the array. Either all of the rows are committed
        // together, or none are. It also saves a separate commit for each row. If the array is
        // empty, the transaction simply commits with nothing written.
        this.__db.beginTransaction();
        try {
            // The adapter takes its compiled statement, then for each element in turn calls `bind`
            // and executes the insert, and then releases the statement. Because of `OR REPLACE`,
            // when two entities in the same array clash on a unique column, the later one
            // overwrites the earlier one.
            this.__insertionAdapterOfHoroscopeEntity.insert(entities);
            // Marks the transaction for commit. This line is reached only if every insert
            // succeeded. If an insert throws, control skips straight to `finally` without this
            // mark.
            this.__db.setTransactionSuccessful();
        } finally {
            // Runs even after an exception. It commits if the transaction was marked successful
            // and rolls back otherwise, so a failed insert leaves the table as it was before the
            // call. Leaving it out would keep the transaction open on the connection.
            this.__db.endTransaction();
        }
    }

    /**
     * Finds a row by the `dateYesterday` column and returns it as a fully populated entity. It
     * returns null when no row matches. An exact, case-sensitive string comparison decides the
     * match, so the caller must pass the date in the same textual form used when the row was
     * stored.
     */
    @Override // app.zodiac2.ZodiakDao
    public final app.zodiac.HoroscopeEntity findByDateYesterday(String date) {
        // The second argument, 1, is the number of bind arguments the query holds. `acquire` may
        // hand back a pooled query object, which is why `release` must be called in `finally`.
        // `LIMIT 1` with no `ORDER BY` means that if several rows share this date, which one comes
        // back is not defined.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("select * from zodiak where dateYesterday = ? limit 1", 1);
        // Binds the lookup value to the single placeholder. A row whose `dateYesterday` is SQL
        // NULL can never match, because `=` against NULL is never true in SQL.
        acquire.bindString(1, date);
        // Guards against calling this blocking read from inside a suspending transaction, the same
        // check the write paths make.
        this.__db.assertNotSuspendingTransaction();
        // `false` asks for the cursor as the database returns it, without first copying its rows
        // into memory. `null` passes no cancellation signal, so once the query has started it runs
        // to completion.
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            // Each column position is looked up by name once, before any row is read. This keeps
            // the mapping correct even if `SELECT *` returns the columns in a different order from
            // the entity's fields. A missing column throws here, and the `finally` below still
            // closes the cursor.
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "dateYesterday");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "dateToday");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "dateTomorrow");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "dateTomorrow02");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "ariesYesterday");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "ariesToday");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "ariesTomorrow");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "ariesTomorrow02");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "taurusYesterday");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "taurusToday");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "taurusTomorrow");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "taurusTomorrow02");
            int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "geminiYesterday");
            int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(query, "geminiToday");
            int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(query, "geminiTomorrow");
            int columnIndexOrThrow16 = CursorUtil.getColumnIndexOrThrow(query, "geminiTomorrow02");
            int columnIndexOrThrow17 = CursorUtil.getColumnIndexOrThrow(query, "cancerYesterday");
            int columnIndexOrThrow18 = CursorUtil.getColumnIndexOrThrow(query, "cancerToday");
            int columnIndexOrThrow19 = CursorUtil.getColumnIndexOrThrow(query, "cancerTomorrow");
            int columnIndexOrThrow20 = CursorUtil.getColumnIndexOrThrow(query, "cancerTomorrow02");
            int columnIndexOrThrow21 = CursorUtil.getColumnIndexOrThrow(query, "leoYesterday");
            int columnIndexOrThrow22 = CursorUtil.getColumnIndexOrThrow(query, "leoToday");
            int columnIndexOrThrow23 = CursorUtil.getColumnIndexOrThrow(query, "leoTomorrow");
            int columnIndexOrThrow24 = CursorUtil.getColumnIndexOrThrow(query, "leoTomorrow02");
            int columnIndexOrThrow25 = CursorUtil.getColumnIndexOrThrow(query, "virgoYesterday");
            int columnIndexOrThrow26 = CursorUtil.getColumnIndexOrThrow(query, "virgoToday");
            int columnIndexOrThrow27 = CursorUtil.getColumnIndexOrThrow(query, "virgoTomorrow");
            int columnIndexOrThrow28 = CursorUtil.getColumnIndexOrThrow(query, "virgoTomorrow02");
            int columnIndexOrThrow29 = CursorUtil.getColumnIndexOrThrow(query, "libraYesterday");
            int columnIndexOrThrow30 = CursorUtil.getColumnIndexOrThrow(query, "libraToday");
            int columnIndexOrThrow31 = CursorUtil.getColumnIndexOrThrow(query, "libraTomorrow");
            int columnIndexOrThrow32 = CursorUtil.getColumnIndexOrThrow(query, "libraTomorrow02");
            int columnIndexOrThrow33 = CursorUtil.getColumnIndexOrThrow(query, "scorpioYesterday");
            int columnIndexOrThrow34 = CursorUtil.getColumnIndexOrThrow(query, "scorpioToday");
            int columnIndexOrThrow35 = CursorUtil.getColumnIndexOrThrow(query, "scorpioTomorrow");
            int columnIndexOrThrow36 = CursorUtil.getColumnIndexOrThrow(query, "scorpioTomorrow02");
            int columnIndexOrThrow37 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusYesterday");
            int columnIndexOrThrow38 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusToday");
            int columnIndexOrThrow39 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusTomorrow");
            int columnIndexOrThrow40 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusTomorrow02");
            int columnIndexOrThrow41 = CursorUtil.getColumnIndexOrThrow(query, "capricornYesterday");
            int columnIndexOrThrow42 = CursorUtil.getColumnIndexOrThrow(query, "capricornToday");
            int columnIndexOrThrow43 = CursorUtil.getColumnIndexOrThrow(query, "capricornTomorrow");
            int columnIndexOrThrow44 = CursorUtil.getColumnIndexOrThrow(query, "capricornTomorrow02");
            int columnIndexOrThrow45 = CursorUtil.getColumnIndexOrThrow(query, "aquariusYesterday");
            int columnIndexOrThrow46 = CursorUtil.getColumnIndexOrThrow(query, "aquariusToday");
            int columnIndexOrThrow47 = CursorUtil.getColumnIndexOrThrow(query, "aquariusTomorrow");
            int columnIndexOrThrow48 = CursorUtil.getColumnIndexOrThrow(query, "aquariusTomorrow02");
            int columnIndexOrThrow49 = CursorUtil.getColumnIndexOrThrow(query, "piscesYesterday");
            int columnIndexOrThrow50 = CursorUtil.getColumnIndexOrThrow(query, "piscesToday");
            int columnIndexOrThrow51 = CursorUtil.getColumnIndexOrThrow(query, "piscesTomorrow");
            int columnIndexOrThrow52 = CursorUtil.getColumnIndexOrThrow(query, "piscesTomorrow02");
            // Stays null unless a row exists. This is how "not found" reaches the caller: no
            // exception, just a null return.
            app.zodiac.HoroscopeEntity horoscopeEntity = null;
            // `moveToFirst` returns false on an empty result, which skips the copy. At most one
            // row can be present because of `LIMIT 1`.
            if (query.moveToFirst()) {
                app.zodiac.HoroscopeEntity horoscopeEntity2 = new app.zodiac.HoroscopeEntity();
                // Every assignment reads with `getString`, so a NULL stored column comes back as a
                // Java null field. Every column is copied, not just the date that was searched
                // for, so the caller gets the whole stored record.
                horoscopeEntity2.dateYesterday = query.getString(columnIndexOrThrow);
                horoscopeEntity2.dateToday = query.getString(columnIndexOrThrow2);
                horoscopeEntity2.dateTomorrow = query.getString(columnIndexOrThrow3);
                horoscopeEntity2.dateTomorrow02 = query.getString(columnIndexOrThrow4);
                horoscopeEntity2.ariesYesterday = query.getString(columnIndexOrThrow5);
                horoscopeEntity2.ariesToday = query.getString(columnIndexOrThrow6);
                horoscopeEntity2.ariesTomorrow = query.getString(columnIndexOrThrow7);
                horoscopeEntity2.ariesTomorrow02 = query.getString(columnIndexOrThrow8);
                horoscopeEntity2.taurusYesterday = query.getString(columnIndexOrThrow9);
                horoscopeEntity2.taurusToday = query.getString(columnIndexOrThrow10);
                horoscopeEntity2.taurusTomorrow = query.getString(columnIndexOrThrow11);
                horoscopeEntity2.taurusTomorrow02 = query.getString(columnIndexOrThrow12);
                horoscopeEntity2.geminiYesterday = query.getString(columnIndexOrThrow13);
                horoscopeEntity2.geminiToday = query.getString(columnIndexOrThrow14);
                horoscopeEntity2.geminiTomorrow = query.getString(columnIndexOrThrow15);
                horoscopeEntity2.geminiTomorrow02 = query.getString(columnIndexOrThrow16);
                horoscopeEntity2.cancerYesterday = query.getString(columnIndexOrThrow17);
                horoscopeEntity2.cancerToday = query.getString(columnIndexOrThrow18);
                horoscopeEntity2.cancerTomorrow = query.getString(columnIndexOrThrow19);
                horoscopeEntity2.cancerTomorrow02 = query.getString(columnIndexOrThrow20);
                horoscopeEntity2.leoYesterday = query.getString(columnIndexOrThrow21);
                horoscopeEntity2.leoToday = query.getString(columnIndexOrThrow22);
                horoscopeEntity2.leoTomorrow = query.getString(columnIndexOrThrow23);
                horoscopeEntity2.leoTomorrow02 = query.getString(columnIndexOrThrow24);
                horoscopeEntity2.virgoYesterday = query.getString(columnIndexOrThrow25);
                horoscopeEntity2.virgoToday = query.getString(columnIndexOrThrow26);
                horoscopeEntity2.virgoTomorrow = query.getString(columnIndexOrThrow27);
                horoscopeEntity2.virgoTomorrow02 = query.getString(columnIndexOrThrow28);
                horoscopeEntity2.libraYesterday = query.getString(columnIndexOrThrow29);
                horoscopeEntity2.libraToday = query.getString(columnIndexOrThrow30);
                horoscopeEntity2.libraTomorrow = query.getString(columnIndexOrThrow31);
                horoscopeEntity2.libraTomorrow02 = query.getString(columnIndexOrThrow32);
                horoscopeEntity2.scorpioYesterday = query.getString(columnIndexOrThrow33);
                horoscopeEntity2.scorpioToday = query.getString(columnIndexOrThrow34);
                horoscopeEntity2.scorpioTomorrow = query.getString(columnIndexOrThrow35);
                horoscopeEntity2.scorpioTomorrow02 = query.getString(columnIndexOrThrow36);
                horoscopeEntity2.sagittariusYesterday = query.getString(columnIndexOrThrow37);
                horoscopeEntity2.sagittariusToday = query.getString(columnIndexOrThrow38);
                horoscopeEntity2.sagittariusTomorrow = query.getString(columnIndexOrThrow39);
                horoscopeEntity2.sagittariusTomorrow02 = query.getString(columnIndexOrThrow40);
                horoscopeEntity2.capricornYesterday = query.getString(columnIndexOrThrow41);
                horoscopeEntity2.capricornToday = query.getString(columnIndexOrThrow42);
                horoscopeEntity2.capricornTomorrow = query.getString(columnIndexOrThrow43);
                horoscopeEntity2.capricornTomorrow02 = query.getString(columnIndexOrThrow44);
                horoscopeEntity2.aquariusYesterday = query.getString(columnIndexOrThrow45);
                horoscopeEntity2.aquariusToday = query.getString(columnIndexOrThrow46);
                horoscopeEntity2.aquariusTomorrow = query.getString(columnIndexOrThrow47);
                horoscopeEntity2.aquariusTomorrow02 = query.getString(columnIndexOrThrow48);
                horoscopeEntity2.piscesYesterday = query.getString(columnIndexOrThrow49);
                horoscopeEntity2.piscesToday = query.getString(columnIndexOrThrow50);
                horoscopeEntity2.piscesTomorrow = query.getString(columnIndexOrThrow51);
                horoscopeEntity2.piscesTomorrow02 = query.getString(columnIndexOrThrow52);
                horoscopeEntity = horoscopeEntity2;
            }
            // The return statement runs before `finally`. The cursor is closed only after the
            // entity has been fully built, which is safe because all values were already copied
            // into plain strings.
            return horoscopeEntity;
        } finally {
            // The cursor must be closed before the query object is released. Releasing it can
            // return it to the pool, where another caller may rebind it.
            query.close();
            acquire.release();
        }
    }

    /**
     * Same lookup as `findByDateYesterday`, but it matches only the `dateToday` column. A date
     * that appears in some other date column of a row is ignored here, so which method the caller
     * chooses decides which rows can be found.
     */
    @Override // app.zodiac2.ZodiakDao
    public final app.zodiac.HoroscopeEntity findByDateToday(String date) {
        // Only the `WHERE` column differs from the other lookups. The pooled query still takes
        // exactly one argument, and `LIMIT 1` again leaves unspecified which matching row is
        // returned.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("select * from zodiak where dateToday = ? limit 1", 1);
        acquire.bindString(1, date);
        this.__db.assertNotSuspendingTransaction();
        // Opens the cursor under the same rules as the other reads: no in-memory copy and no
        // cancellation. Everything after this line sits in `try`, so the cursor is always closed.
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            // Columns are resolved by name exactly as in the other lookups. The 52 local index
            // variables follow the column order of the insert statement, which makes it easy to
            // check them against `bind`.
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "dateYesterday");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "dateToday");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "dateTomorrow");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "dateTomorrow02");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "ariesYesterday");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "ariesToday");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "ariesTomorrow");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "ariesTomorrow02");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "taurusYesterday");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "taurusToday");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "taurusTomorrow");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "taurusTomorrow02");
            int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "geminiYesterday");
            int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(query, "geminiToday");
            int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(query, "geminiTomorrow");
            int columnIndexOrThrow16 = CursorUtil.getColumnIndexOrThrow(query, "geminiTomorrow02");
            int columnIndexOrThrow17 = CursorUtil.getColumnIndexOrThrow(query, "cancerYesterday");
            int columnIndexOrThrow18 = CursorUtil.getColumnIndexOrThrow(query, "cancerToday");
            int columnIndexOrThrow19 = CursorUtil.getColumnIndexOrThrow(query, "cancerTomorrow");
            int columnIndexOrThrow20 = CursorUtil.getColumnIndexOrThrow(query, "cancerTomorrow02");
            int columnIndexOrThrow21 = CursorUtil.getColumnIndexOrThrow(query, "leoYesterday");
            int columnIndexOrThrow22 = CursorUtil.getColumnIndexOrThrow(query, "leoToday");
            int columnIndexOrThrow23 = CursorUtil.getColumnIndexOrThrow(query, "leoTomorrow");
            int columnIndexOrThrow24 = CursorUtil.getColumnIndexOrThrow(query, "leoTomorrow02");
            int columnIndexOrThrow25 = CursorUtil.getColumnIndexOrThrow(query, "virgoYesterday");
            int columnIndexOrThrow26 = CursorUtil.getColumnIndexOrThrow(query, "virgoToday");
            int columnIndexOrThrow27 = CursorUtil.getColumnIndexOrThrow(query, "virgoTomorrow");
            int columnIndexOrThrow28 = CursorUtil.getColumnIndexOrThrow(query, "virgoTomorrow02");
            int columnIndexOrThrow29 = CursorUtil.getColumnIndexOrThrow(query, "libraYesterday");
            int columnIndexOrThrow30 = CursorUtil.getColumnIndexOrThrow(query, "libraToday");
            int columnIndexOrThrow31 = CursorUtil.getColumnIndexOrThrow(query, "libraTomorrow");
            int columnIndexOrThrow32 = CursorUtil.getColumnIndexOrThrow(query, "libraTomorrow02");
            int columnIndexOrThrow33 = CursorUtil.getColumnIndexOrThrow(query, "scorpioYesterday");
            int columnIndexOrThrow34 = CursorUtil.getColumnIndexOrThrow(query, "scorpioToday");
            int columnIndexOrThrow35 = CursorUtil.getColumnIndexOrThrow(query, "scorpioTomorrow");
            int columnIndexOrThrow36 = CursorUtil.getColumnIndexOrThrow(query, "scorpioTomorrow02");
            int columnIndexOrThrow37 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusYesterday");
            int columnIndexOrThrow38 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusToday");
            int columnIndexOrThrow39 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusTomorrow");
            int columnIndexOrThrow40 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusTomorrow02");
            int columnIndexOrThrow41 = CursorUtil.getColumnIndexOrThrow(query, "capricornYesterday");
            int columnIndexOrThrow42 = CursorUtil.getColumnIndexOrThrow(query, "capricornToday");
            int columnIndexOrThrow43 = CursorUtil.getColumnIndexOrThrow(query, "capricornTomorrow");
            int columnIndexOrThrow44 = CursorUtil.getColumnIndexOrThrow(query, "capricornTomorrow02");
            int columnIndexOrThrow45 = CursorUtil.getColumnIndexOrThrow(query, "aquariusYesterday");
            int columnIndexOrThrow46 = CursorUtil.getColumnIndexOrThrow(query, "aquariusToday");
            int columnIndexOrThrow47 = CursorUtil.getColumnIndexOrThrow(query, "aquariusTomorrow");
            int columnIndexOrThrow48 = CursorUtil.getColumnIndexOrThrow(query, "aquariusTomorrow02");
            int columnIndexOrThrow49 = CursorUtil.getColumnIndexOrThrow(query, "piscesYesterday");
            int columnIndexOrThrow50 = CursorUtil.getColumnIndexOrThrow(query, "piscesToday");
            int columnIndexOrThrow51 = CursorUtil.getColumnIndexOrThrow(query, "piscesTomorrow");
            int columnIndexOrThrow52 = CursorUtil.getColumnIndexOrThrow(query, "piscesTomorrow02");
            app.zodiac.HoroscopeEntity horoscopeEntity = null;
            // No match leaves the result null. A match copies all 52 columns into a new entity
            // that belongs only to the caller.
            if (query.moveToFirst()) {
                app.zodiac.HoroscopeEntity horoscopeEntity2 = new app.zodiac.HoroscopeEntity();
                horoscopeEntity2.dateYesterday = query.getString(columnIndexOrThrow);
                horoscopeEntity2.dateToday = query.getString(columnIndexOrThrow2);
                horoscopeEntity2.dateTomorrow = query.getString(columnIndexOrThrow3);
                horoscopeEntity2.dateTomorrow02 = query.getString(columnIndexOrThrow4);
                horoscopeEntity2.ariesYesterday = query.getString(columnIndexOrThrow5);
                horoscopeEntity2.ariesToday = query.getString(columnIndexOrThrow6);
                horoscopeEntity2.ariesTomorrow = query.getString(columnIndexOrThrow7);
                horoscopeEntity2.ariesTomorrow02 = query.getString(columnIndexOrThrow8);
                horoscopeEntity2.taurusYesterday = query.getString(columnIndexOrThrow9);
                horoscopeEntity2.taurusToday = query.getString(columnIndexOrThrow10);
                horoscopeEntity2.taurusTomorrow = query.getString(columnIndexOrThrow11);
                horoscopeEntity2.taurusTomorrow02 = query.getString(columnIndexOrThrow12);
                horoscopeEntity2.geminiYesterday = query.getString(columnIndexOrThrow13);
                horoscopeEntity2.geminiToday = query.getString(columnIndexOrThrow14);
                horoscopeEntity2.geminiTomorrow = query.getString(columnIndexOrThrow15);
                horoscopeEntity2.geminiTomorrow02 = query.getString(columnIndexOrThrow16);
                horoscopeEntity2.cancerYesterday = query.getString(columnIndexOrThrow17);
                horoscopeEntity2.cancerToday = query.getString(columnIndexOrThrow18);
                horoscopeEntity2.cancerTomorrow = query.getString(columnIndexOrThrow19);
                horoscopeEntity2.cancerTomorrow02 = query.getString(columnIndexOrThrow20);
                horoscopeEntity2.leoYesterday = query.getString(columnIndexOrThrow21);
                horoscopeEntity2.leoToday = query.getString(columnIndexOrThrow22);
                horoscopeEntity2.leoTomorrow = query.getString(columnIndexOrThrow23);
                horoscopeEntity2.leoTomorrow02 = query.getString(columnIndexOrThrow24);
                horoscopeEntity2.virgoYesterday = query.getString(columnIndexOrThrow25);
                horoscopeEntity2.virgoToday = query.getString(columnIndexOrThrow26);
                horoscopeEntity2.virgoTomorrow = query.getString(columnIndexOrThrow27);
                horoscopeEntity2.virgoTomorrow02 = query.getString(columnIndexOrThrow28);
                horoscopeEntity2.libraYesterday = query.getString(columnIndexOrThrow29);
                horoscopeEntity2.libraToday = query.getString(columnIndexOrThrow30);
                horoscopeEntity2.libraTomorrow = query.getString(columnIndexOrThrow31);
                horoscopeEntity2.libraTomorrow02 = query.getString(columnIndexOrThrow32);
                horoscopeEntity2.scorpioYesterday = query.getString(columnIndexOrThrow33);
                horoscopeEntity2.scorpioToday = query.getString(columnIndexOrThrow34);
                horoscopeEntity2.scorpioTomorrow = query.getString(columnIndexOrThrow35);
                horoscopeEntity2.scorpioTomorrow02 = query.getString(columnIndexOrThrow36);
                horoscopeEntity2.sagittariusYesterday = query.getString(columnIndexOrThrow37);
                horoscopeEntity2.sagittariusToday = query.getString(columnIndexOrThrow38);
                horoscopeEntity2.sagittariusTomorrow = query.getString(columnIndexOrThrow39);
                horoscopeEntity2.sagittariusTomorrow02 = query.getString(columnIndexOrThrow40);
                horoscopeEntity2.capricornYesterday = query.getString(columnIndexOrThrow41);
                horoscopeEntity2.capricornToday = query.getString(columnIndexOrThrow42);
                horoscopeEntity2.capricornTomorrow = query.getString(columnIndexOrThrow43);
                horoscopeEntity2.capricornTomorrow02 = query.getString(columnIndexOrThrow44);
                horoscopeEntity2.aquariusYesterday = query.getString(columnIndexOrThrow45);
                horoscopeEntity2.aquariusToday = query.getString(columnIndexOrThrow46);
                horoscopeEntity2.aquariusTomorrow = query.getString(columnIndexOrThrow47);
                horoscopeEntity2.aquariusTomorrow02 = query.getString(columnIndexOrThrow48);
                horoscopeEntity2.piscesYesterday = query.getString(columnIndexOrThrow49);
                horoscopeEntity2.piscesToday = query.getString(columnIndexOrThrow50);
                horoscopeEntity2.piscesTomorrow = query.getString(columnIndexOrThrow51);
                horoscopeEntity2.piscesTomorrow02 = query.getString(columnIndexOrThrow52);
                horoscopeEntity = horoscopeEntity2;
            }
            // The caller must handle a null result. With an empty table, every call ends up here
            // with null.
            return horoscopeEntity;
        } finally {
            // The same close-then-release order as the other reads, and for the same reason: the
            // query object must not go back to the pool while its cursor is still open.
            query.close();
            acquire.release();
        }
    }

    /**
     * Looks a row up by the `dateTomorrow` column, with the same null-on-miss and single-row rules
     * as the other three lookups.
     */
    @Override // app.zodiac2.ZodiakDao
    public final app.zodiac.HoroscopeEntity findByDateTomorrow(String date) {
        // The only difference from the sibling methods is the column in this `WHERE` clause.
        // Passing the value as a bound argument, rather than joining it into the SQL text, keeps
        // quote characters in the date from changing the statement.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("select * from zodiak where dateTomorrow = ? limit 1", 1);
        acquire.bindString(1, date);
        this.__db.assertNotSuspendingTransaction();
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "dateYesterday");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "dateToday");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "dateTomorrow");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "dateTomorrow02");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "ariesYesterday");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "ariesToday");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "ariesTomorrow");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "ariesTomorrow02");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "taurusYesterday");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "taurusToday");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "taurusTomorrow");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "taurusTomorrow02");
            int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "geminiYesterday");
            int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(query, "geminiToday");
            int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(query, "geminiTomorrow");
            int columnIndexOrThrow16 = CursorUtil.getColumnIndexOrThrow(query, "geminiTomorrow02");
            int columnIndexOrThrow17 = CursorUtil.getColumnIndexOrThrow(query, "cancerYesterday");
            int columnIndexOrThrow18 = CursorUtil.getColumnIndexOrThrow(query, "cancerToday");
            int columnIndexOrThrow19 = CursorUtil.getColumnIndexOrThrow(query, "cancerTomorrow");
            int columnIndexOrThrow20 = CursorUtil.getColumnIndexOrThrow(query, "cancerTomorrow02");
            int columnIndexOrThrow21 = CursorUtil.getColumnIndexOrThrow(query, "leoYesterday");
            int columnIndexOrThrow22 = CursorUtil.getColumnIndexOrThrow(query, "leoToday");
            int columnIndexOrThrow23 = CursorUtil.getColumnIndexOrThrow(query, "leoTomorrow");
            int columnIndexOrThrow24 = CursorUtil.getColumnIndexOrThrow(query, "leoTomorrow02");
            int columnIndexOrThrow25 = CursorUtil.getColumnIndexOrThrow(query, "virgoYesterday");
            int columnIndexOrThrow26 = CursorUtil.getColumnIndexOrThrow(query, "virgoToday");
            int columnIndexOrThrow27 = CursorUtil.getColumnIndexOrThrow(query, "virgoTomorrow");
            int columnIndexOrThrow28 = CursorUtil.getColumnIndexOrThrow(query, "virgoTomorrow02");
            int columnIndexOrThrow29 = CursorUtil.getColumnIndexOrThrow(query, "libraYesterday");
            int columnIndexOrThrow30 = CursorUtil.getColumnIndexOrThrow(query, "libraToday");
            int columnIndexOrThrow31 = CursorUtil.getColumnIndexOrThrow(query, "libraTomorrow");
            int columnIndexOrThrow32 = CursorUtil.getColumnIndexOrThrow(query, "libraTomorrow02");
            int columnIndexOrThrow33 = CursorUtil.getColumnIndexOrThrow(query, "scorpioYesterday");
            int columnIndexOrThrow34 = CursorUtil.getColumnIndexOrThrow(query, "scorpioToday");
            int columnIndexOrThrow35 = CursorUtil.getColumnIndexOrThrow(query, "scorpioTomorrow");
            int columnIndexOrThrow36 = CursorUtil.getColumnIndexOrThrow(query, "scorpioTomorrow02");
            int columnIndexOrThrow37 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusYesterday");
            int columnIndexOrThrow38 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusToday");
            int columnIndexOrThrow39 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusTomorrow");
            int columnIndexOrThrow40 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusTomorrow02");
            int columnIndexOrThrow41 = CursorUtil.getColumnIndexOrThrow(query, "capricornYesterday");
            int columnIndexOrThrow42 = CursorUtil.getColumnIndexOrThrow(query, "capricornToday");
            int columnIndexOrThrow43 = CursorUtil.getColumnIndexOrThrow(query, "capricornTomorrow");
            int columnIndexOrThrow44 = CursorUtil.getColumnIndexOrThrow(query, "capricornTomorrow02");
            int columnIndexOrThrow45 = CursorUtil.getColumnIndexOrThrow(query, "aquariusYesterday");
            int columnIndexOrThrow46 = CursorUtil.getColumnIndexOrThrow(query, "aquariusToday");
            int columnIndexOrThrow47 = CursorUtil.getColumnIndexOrThrow(query, "aquariusTomorrow");
            int columnIndexOrThrow48 = CursorUtil.getColumnIndexOrThrow(query, "aquariusTomorrow02");
            int columnIndexOrThrow49 = CursorUtil.getColumnIndexOrThrow(query, "piscesYesterday");
            int columnIndexOrThrow50 = CursorUtil.getColumnIndexOrThrow(query, "piscesToday");
            int columnIndexOrThrow51 = CursorUtil.getColumnIndexOrThrow(query, "piscesTomorrow");
            int columnIndexOrThrow52 = CursorUtil.getColumnIndexOrThrow(query, "piscesTomorrow02");
            app.zodiac.HoroscopeEntity horoscopeEntity = null;
            // An empty result leaves the entity null. Otherwise the first row that `LIMIT 1`
            // produced is copied field by field.
            if (query.moveToFirst()) {
                app.zodiac.HoroscopeEntity horoscopeEntity2 = new app.zodiac.HoroscopeEntity();
                horoscopeEntity2.dateYesterday = query.getString(columnIndexOrThrow);
                horoscopeEntity2.dateToday = query.getString(columnIndexOrThrow2);
                horoscopeEntity2.dateTomorrow = query.getString(columnIndexOrThrow3);
                horoscopeEntity2.dateTomorrow02 = query.getString(columnIndexOrThrow4);
                horoscopeEntity2.ariesYesterday = query.getString(columnIndexOrThrow5);
                horoscopeEntity2.ariesToday = query.getString(columnIndexOrThrow6);
                horoscopeEntity2.ariesTomorrow = query.getString(columnIndexOrThrow7);
                horoscopeEntity2.ariesTomorrow02 = query.getString(columnIndexOrThrow8);
                horoscopeEntity2.taurusYesterday = query.getString(columnIndexOrThrow9);
                horoscopeEntity2.taurusToday = query.getString(columnIndexOrThrow10);
                horoscopeEntity2.taurusTomorrow = query.getString(columnIndexOrThrow11);
                horoscopeEntity2.taurusTomorrow02 = query.getString(columnIndexOrThrow12);
                horoscopeEntity2.geminiYesterday = query.getString(columnIndexOrThrow13);
                horoscopeEntity2.geminiToday = query.getString(columnIndexOrThrow14);
                horoscopeEntity2.geminiTomorrow = query.getString(columnIndexOrThrow15);
                horoscopeEntity2.geminiTomorrow02 = query.getString(columnIndexOrThrow16);
                horoscopeEntity2.cancerYesterday = query.getString(columnIndexOrThrow17);
                horoscopeEntity2.cancerToday = query.getString(columnIndexOrThrow18);
                horoscopeEntity2.cancerTomorrow = query.getString(columnIndexOrThrow19);
                horoscopeEntity2.cancerTomorrow02 = query.getString(columnIndexOrThrow20);
                horoscopeEntity2.leoYesterday = query.getString(columnIndexOrThrow21);
                horoscopeEntity2.leoToday = query.getString(columnIndexOrThrow22);
                horoscopeEntity2.leoTomorrow = query.getString(columnIndexOrThrow23);
                horoscopeEntity2.leoTomorrow02 = query.getString(columnIndexOrThrow24);
                horoscopeEntity2.virgoYesterday = query.getString(columnIndexOrThrow25);
                horoscopeEntity2.virgoToday = query.getString(columnIndexOrThrow26);
                horoscopeEntity2.virgoTomorrow = query.getString(columnIndexOrThrow27);
                horoscopeEntity2.virgoTomorrow02 = query.getString(columnIndexOrThrow28);
                horoscopeEntity2.libraYesterday = query.getString(columnIndexOrThrow29);
                horoscopeEntity2.libraToday = query.getString(columnIndexOrThrow30);
                horoscopeEntity2.libraTomorrow = query.getString(columnIndexOrThrow31);
                horoscopeEntity2.libraTomorrow02 = query.getString(columnIndexOrThrow32);
                horoscopeEntity2.scorpioYesterday = query.getString(columnIndexOrThrow33);
                horoscopeEntity2.scorpioToday = query.getString(columnIndexOrThrow34);
                horoscopeEntity2.scorpioTomorrow = query.getString(columnIndexOrThrow35);
                horoscopeEntity2.scorpioTomorrow02 = query.getString(columnIndexOrThrow36);
                horoscopeEntity2.sagittariusYesterday = query.getString(columnIndexOrThrow37);
                horoscopeEntity2.sagittariusToday = query.getString(columnIndexOrThrow38);
                horoscopeEntity2.sagittariusTomorrow = query.getString(columnIndexOrThrow39);
                horoscopeEntity2.sagittariusTomorrow02 = query.getString(columnIndexOrThrow40);
                horoscopeEntity2.capricornYesterday = query.getString(columnIndexOrThrow41);
                horoscopeEntity2.capricornToday = query.getString(columnIndexOrThrow42);
                horoscopeEntity2.capricornTomorrow = query.getString(columnIndexOrThrow43);
                horoscopeEntity2.capricornTomorrow02 = query.getString(columnIndexOrThrow44);
                horoscopeEntity2.aquariusYesterday = query.getString(columnIndexOrThrow45);
                horoscopeEntity2.aquariusToday = query.getString(columnIndexOrThrow46);
                horoscopeEntity2.aquariusTomorrow = query.getString(columnIndexOrThrow47);
                horoscopeEntity2.aquariusTomorrow02 = query.getString(columnIndexOrThrow48);
                horoscopeEntity2.piscesYesterday = query.getString(columnIndexOrThrow49);
                horoscopeEntity2.piscesToday = query.getString(columnIndexOrThrow50);
                horoscopeEntity2.piscesTomorrow = query.getString(columnIndexOrThrow51);
                horoscopeEntity2.piscesTomorrow02 = query.getString(columnIndexOrThrow52);
                horoscopeEntity = horoscopeEntity2;
            }
            return horoscopeEntity;
        } finally {
            query.close();
            acquire.release();
        }
    }

    /**
     * Looks a row up by the `dateTomorrow02` column. It behaves like the other lookups: exact text
     * match, at most one row, and null when nothing is found.
     */
    @Override // app.zodiac2.ZodiakDao
    public final app.zodiac.HoroscopeEntity findByDateTomorrow02(String date) {
        // One bind argument, as before. Again, which row comes back is not fixed if the same date
        // appears in `dateTomorrow02` on more than one row.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("select * from zodiak where dateTomorrow02 = ? limit 1", 1);
        acquire.bindString(1, date);
        this.__db.assertNotSuspendingTransaction();
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "dateYesterday");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "dateToday");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "dateTomorrow");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "dateTomorrow02");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "ariesYesterday");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "ariesToday");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "ariesTomorrow");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "ariesTomorrow02");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "taurusYesterday");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "taurusToday");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "taurusTomorrow");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "taurusTomorrow02");
            int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "geminiYesterday");
            int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(query, "geminiToday");
            int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(query, "geminiTomorrow");
            int columnIndexOrThrow16 = CursorUtil.getColumnIndexOrThrow(query, "geminiTomorrow02");
            int columnIndexOrThrow17 = CursorUtil.getColumnIndexOrThrow(query, "cancerYesterday");
            int columnIndexOrThrow18 = CursorUtil.getColumnIndexOrThrow(query, "cancerToday");
            int columnIndexOrThrow19 = CursorUtil.getColumnIndexOrThrow(query, "cancerTomorrow");
            int columnIndexOrThrow20 = CursorUtil.getColumnIndexOrThrow(query, "cancerTomorrow02");
            int columnIndexOrThrow21 = CursorUtil.getColumnIndexOrThrow(query, "leoYesterday");
            int columnIndexOrThrow22 = CursorUtil.getColumnIndexOrThrow(query, "leoToday");
            int columnIndexOrThrow23 = CursorUtil.getColumnIndexOrThrow(query, "leoTomorrow");
            int columnIndexOrThrow24 = CursorUtil.getColumnIndexOrThrow(query, "leoTomorrow02");
            int columnIndexOrThrow25 = CursorUtil.getColumnIndexOrThrow(query, "virgoYesterday");
            int columnIndexOrThrow26 = CursorUtil.getColumnIndexOrThrow(query, "virgoToday");
            int columnIndexOrThrow27 = CursorUtil.getColumnIndexOrThrow(query, "virgoTomorrow");
            int columnIndexOrThrow28 = CursorUtil.getColumnIndexOrThrow(query, "virgoTomorrow02");
            int columnIndexOrThrow29 = CursorUtil.getColumnIndexOrThrow(query, "libraYesterday");
            int columnIndexOrThrow30 = CursorUtil.getColumnIndexOrThrow(query, "libraToday");
            int columnIndexOrThrow31 = CursorUtil.getColumnIndexOrThrow(query, "libraTomorrow");
            int columnIndexOrThrow32 = CursorUtil.getColumnIndexOrThrow(query, "libraTomorrow02");
            int columnIndexOrThrow33 = CursorUtil.getColumnIndexOrThrow(query, "scorpioYesterday");
            int columnIndexOrThrow34 = CursorUtil.getColumnIndexOrThrow(query, "scorpioToday");
            int columnIndexOrThrow35 = CursorUtil.getColumnIndexOrThrow(query, "scorpioTomorrow");
            int columnIndexOrThrow36 = CursorUtil.getColumnIndexOrThrow(query, "scorpioTomorrow02");
            int columnIndexOrThrow37 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusYesterday");
            int columnIndexOrThrow38 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusToday");
            int columnIndexOrThrow39 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusTomorrow");
            int columnIndexOrThrow40 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusTomorrow02");
            int columnIndexOrThrow41 = CursorUtil.getColumnIndexOrThrow(query, "capricornYesterday");
            int columnIndexOrThrow42 = CursorUtil.getColumnIndexOrThrow(query, "capricornToday");
            int columnIndexOrThrow43 = CursorUtil.getColumnIndexOrThrow(query, "capricornTomorrow");
            int columnIndexOrThrow44 = CursorUtil.getColumnIndexOrThrow(query, "capricornTomorrow02");
            int columnIndexOrThrow45 = CursorUtil.getColumnIndexOrThrow(query, "aquariusYesterday");
            int columnIndexOrThrow46 = CursorUtil.getColumnIndexOrThrow(query, "aquariusToday");
            int columnIndexOrThrow47 = CursorUtil.getColumnIndexOrThrow(query, "aquariusTomorrow");
            int columnIndexOrThrow48 = CursorUtil.getColumnIndexOrThrow(query, "aquariusTomorrow02");
            int columnIndexOrThrow49 = CursorUtil.getColumnIndexOrThrow(query, "piscesYesterday");
            int columnIndexOrThrow50 = CursorUtil.getColumnIndexOrThrow(query, "piscesToday");
            int columnIndexOrThrow51 = CursorUtil.getColumnIndexOrThrow(query, "piscesTomorrow");
            int columnIndexOrThrow52 = CursorUtil.getColumnIndexOrThrow(query, "piscesTomorrow02");
            app.zodiac.HoroscopeEntity horoscopeEntity = null;
            // Same copy as the other lookups. Each field is filled from the column of the same
            // name, so the returned object mirrors the stored row exactly, including any NULL
            // fields.
            if (query.moveToFirst()) {
                app.zodiac.HoroscopeEntity horoscopeEntity2 = new app.zodiac.HoroscopeEntity();
                horoscopeEntity2.dateYesterday = query.getString(columnIndexOrThrow);
                horoscopeEntity2.dateToday = query.getString(columnIndexOrThrow2);
                horoscopeEntity2.dateTomorrow = query.getString(columnIndexOrThrow3);
                horoscopeEntity2.dateTomorrow02 = query.getString(columnIndexOrThrow4);
                horoscopeEntity2.ariesYesterday = query.getString(columnIndexOrThrow5);
                horoscopeEntity2.ariesToday = query.getString(columnIndexOrThrow6);
                horoscopeEntity2.ariesTomorrow = query.getString(columnIndexOrThrow7);
                horoscopeEntity2.ariesTomorrow02 = query.getString(columnIndexOrThrow8);
                horoscopeEntity2.taurusYesterday = query.getString(columnIndexOrThrow9);
                horoscopeEntity2.taurusToday = query.getString(columnIndexOrThrow10);
                horoscopeEntity2.taurusTomorrow = query.getString(columnIndexOrThrow11);
                horoscopeEntity2.taurusTomorrow02 = query.getString(columnIndexOrThrow12);
                horoscopeEntity2.geminiYesterday = query.getString(columnIndexOrThrow13);
                horoscopeEntity2.geminiToday = query.getString(columnIndexOrThrow14);
                horoscopeEntity2.geminiTomorrow = query.getString(columnIndexOrThrow15);
                horoscopeEntity2.geminiTomorrow02 = query.getString(columnIndexOrThrow16);
                horoscopeEntity2.cancerYesterday = query.getString(columnIndexOrThrow17);
                horoscopeEntity2.cancerToday = query.getString(columnIndexOrThrow18);
                horoscopeEntity2.cancerTomorrow = query.getString(columnIndexOrThrow19);
                horoscopeEntity2.cancerTomorrow02 = query.getString(columnIndexOrThrow20);
                horoscopeEntity2.leoYesterday = query.getString(columnIndexOrThrow21);
                horoscopeEntity2.leoToday = query.getString(columnIndexOrThrow22);
                horoscopeEntity2.leoTomorrow = query.getString(columnIndexOrThrow23);
                horoscopeEntity2.leoTomorrow02 = query.getString(columnIndexOrThrow24);
                horoscopeEntity2.virgoYesterday = query.getString(columnIndexOrThrow25);
                horoscopeEntity2.virgoToday = query.getString(columnIndexOrThrow26);
                horoscopeEntity2.virgoTomorrow = query.getString(columnIndexOrThrow27);
                horoscopeEntity2.virgoTomorrow02 = query.getString(columnIndexOrThrow28);
                horoscopeEntity2.libraYesterday = query.getString(columnIndexOrThrow29);
                horoscopeEntity2.libraToday = query.getString(columnIndexOrThrow30);
                horoscopeEntity2.libraTomorrow = query.getString(columnIndexOrThrow31);
                horoscopeEntity2.libraTomorrow02 = query.getString(columnIndexOrThrow32);
                horoscopeEntity2.scorpioYesterday = query.getString(columnIndexOrThrow33);
                horoscopeEntity2.scorpioToday = query.getString(columnIndexOrThrow34);
                horoscopeEntity2.scorpioTomorrow = query.getString(columnIndexOrThrow35);
                horoscopeEntity2.scorpioTomorrow02 = query.getString(columnIndexOrThrow36);
                horoscopeEntity2.sagittariusYesterday = query.getString(columnIndexOrThrow37);
                horoscopeEntity2.sagittariusToday = query.getString(columnIndexOrThrow38);
                horoscopeEntity2.sagittariusTomorrow = query.getString(columnIndexOrThrow39);
                horoscopeEntity2.sagittariusTomorrow02 = query.getString(columnIndexOrThrow40);
                horoscopeEntity2.capricornYesterday = query.getString(columnIndexOrThrow41);
                horoscopeEntity2.capricornToday = query.getString(columnIndexOrThrow42);
                horoscopeEntity2.capricornTomorrow = query.getString(columnIndexOrThrow43);
                horoscopeEntity2.capricornTomorrow02 = query.getString(columnIndexOrThrow44);
                horoscopeEntity2.aquariusYesterday = query.getString(columnIndexOrThrow45);
                horoscopeEntity2.aquariusToday = query.getString(columnIndexOrThrow46);
                horoscopeEntity2.aquariusTomorrow = query.getString(columnIndexOrThrow47);
                horoscopeEntity2.aquariusTomorrow02 = query.getString(columnIndexOrThrow48);
                horoscopeEntity2.piscesYesterday = query.getString(columnIndexOrThrow49);
                horoscopeEntity2.piscesToday = query.getString(columnIndexOrThrow50);
                horoscopeEntity2.piscesTomorrow = query.getString(columnIndexOrThrow51);
                horoscopeEntity2.piscesTomorrow02 = query.getString(columnIndexOrThrow52);
                horoscopeEntity = horoscopeEntity2;
            }
            // Either a complete entity or null. A partially filled object is never returned,
            // because the fields are set only after `moveToFirst` succeeds.
            return horoscopeEntity;
        } finally {
            query.close();
            acquire.release();
        }
    }

    /**
     * Returns every row of the table as a raw `ArrayList` of entities. An empty table gives an
     * empty list, never null. With no `ORDER BY`, the order of the rows is up to SQLite and should
     * not be relied on.
     */
    @Override // app.zodiac2.ZodiakDao
    public final ArrayList getAll() {
        // Zero bind arguments, because the query has no placeholders. The query object is still
        // pooled and is released in `finally`.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("select * from zodiak", 0);
        this.__db.assertNotSuspendingTransaction();
        // The cursor is read as it arrives, without a copy. The whole result is then walked into
        // the list before the method returns.
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            // Column positions are resolved once for the whole loop, not once per row, so the
            // per-row work is only the 52 `getString` calls.
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "dateYesterday");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "dateToday");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "dateTomorrow");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "dateTomorrow02");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "ariesYesterday");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "ariesToday");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "ariesTomorrow");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "ariesTomorrow02");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "taurusYesterday");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "taurusToday");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "taurusTomorrow");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "taurusTomorrow02");
            int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "geminiYesterday");
            int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(query, "geminiToday");
            int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(query, "geminiTomorrow");
            int columnIndexOrThrow16 = CursorUtil.getColumnIndexOrThrow(query, "geminiTomorrow02");
            int columnIndexOrThrow17 = CursorUtil.getColumnIndexOrThrow(query, "cancerYesterday");
            int columnIndexOrThrow18 = CursorUtil.getColumnIndexOrThrow(query, "cancerToday");
            int columnIndexOrThrow19 = CursorUtil.getColumnIndexOrThrow(query, "cancerTomorrow");
            int columnIndexOrThrow20 = CursorUtil.getColumnIndexOrThrow(query, "cancerTomorrow02");
            int columnIndexOrThrow21 = CursorUtil.getColumnIndexOrThrow(query, "leoYesterday");
            int columnIndexOrThrow22 = CursorUtil.getColumnIndexOrThrow(query, "leoToday");
            int columnIndexOrThrow23 = CursorUtil.getColumnIndexOrThrow(query, "leoTomorrow");
            int columnIndexOrThrow24 = CursorUtil.getColumnIndexOrThrow(query, "leoTomorrow02");
            int columnIndexOrThrow25 = CursorUtil.getColumnIndexOrThrow(query, "virgoYesterday");
            int columnIndexOrThrow26 = CursorUtil.getColumnIndexOrThrow(query, "virgoToday");
            int columnIndexOrThrow27 = CursorUtil.getColumnIndexOrThrow(query, "virgoTomorrow");
            int columnIndexOrThrow28 = CursorUtil.getColumnIndexOrThrow(query, "virgoTomorrow02");
            int columnIndexOrThrow29 = CursorUtil.getColumnIndexOrThrow(query, "libraYesterday");
            int columnIndexOrThrow30 = CursorUtil.getColumnIndexOrThrow(query, "libraToday");
            int columnIndexOrThrow31 = CursorUtil.getColumnIndexOrThrow(query, "libraTomorrow");
            int columnIndexOrThrow32 = CursorUtil.getColumnIndexOrThrow(query, "libraTomorrow02");
            int columnIndexOrThrow33 = CursorUtil.getColumnIndexOrThrow(query, "scorpioYesterday");
            int columnIndexOrThrow34 = CursorUtil.getColumnIndexOrThrow(query, "scorpioToday");
            int columnIndexOrThrow35 = CursorUtil.getColumnIndexOrThrow(query, "scorpioTomorrow");
            int columnIndexOrThrow36 = CursorUtil.getColumnIndexOrThrow(query, "scorpioTomorrow02");
            int columnIndexOrThrow37 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusYesterday");
            int columnIndexOrThrow38 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusToday");
            int columnIndexOrThrow39 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusTomorrow");
            int columnIndexOrThrow40 = CursorUtil.getColumnIndexOrThrow(query, "sagittariusTomorrow02");
            int columnIndexOrThrow41 = CursorUtil.getColumnIndexOrThrow(query, "capricornYesterday");
            int columnIndexOrThrow42 = CursorUtil.getColumnIndexOrThrow(query, "capricornToday");
            int columnIndexOrThrow43 = CursorUtil.getColumnIndexOrThrow(query, "capricornTomorrow");
            int columnIndexOrThrow44 = CursorUtil.getColumnIndexOrThrow(query, "capricornTomorrow02");
            int columnIndexOrThrow45 = CursorUtil.getColumnIndexOrThrow(query, "aquariusYesterday");
            int columnIndexOrThrow46 = CursorUtil.getColumnIndexOrThrow(query, "aquariusToday");
            int columnIndexOrThrow47 = CursorUtil.getColumnIndexOrThrow(query, "aquariusTomorrow");
            int columnIndexOrThrow48 = CursorUtil.getColumnIndexOrThrow(query, "aquariusTomorrow02");
            int columnIndexOrThrow49 = CursorUtil.getColumnIndexOrThrow(query, "piscesYesterday");
            int columnIndexOrThrow50 = CursorUtil.getColumnIndexOrThrow(query, "piscesToday");
            int columnIndexOrThrow51 = CursorUtil.getColumnIndexOrThrow(query, "piscesTomorrow");
            int columnIndexOrThrow52 = CursorUtil.getColumnIndexOrThrow(query, "piscesTomorrow02");
            // The list is sized up front from the cursor's row count. For example, a table of 3
            // rows gets a backing array of 3 and never grows while the loop adds entries.
            ArrayList arrayList = new ArrayList(query.getCount());
            // A new cursor starts before the first row, so the first `moveToNext` lands on row 0.
            // The loop ends when `moveToNext` returns false after the last row. With zero rows,
            // the body never runs.
            while (query.moveToNext()) {
                // A fresh entity is made for each row. No two list entries share an object, so
                // changing one entry does not affect the others.
                app.zodiac.HoroscopeEntity horoscopeEntity = new app.zodiac.HoroscopeEntity();
                horoscopeEntity.dateYesterday = query.getString(columnIndexOrThrow);
                horoscopeEntity.dateToday = query.getString(columnIndexOrThrow2);
                horoscopeEntity.dateTomorrow = query.getString(columnIndexOrThrow3);
                horoscopeEntity.dateTomorrow02 = query.getString(columnIndexOrThrow4);
                horoscopeEntity.ariesYesterday = query.getString(columnIndexOrThrow5);
                horoscopeEntity.ariesToday = query.getString(columnIndexOrThrow6);
                horoscopeEntity.ariesTomorrow = query.getString(columnIndexOrThrow7);
                horoscopeEntity.ariesTomorrow02 = query.getString(columnIndexOrThrow8);
                horoscopeEntity.taurusYesterday = query.getString(columnIndexOrThrow9);
                horoscopeEntity.taurusToday = query.getString(columnIndexOrThrow10);
                horoscopeEntity.taurusTomorrow = query.getString(columnIndexOrThrow11);
                horoscopeEntity.taurusTomorrow02 = query.getString(columnIndexOrThrow12);
                horoscopeEntity.geminiYesterday = query.getString(columnIndexOrThrow13);
                horoscopeEntity.geminiToday = query.getString(columnIndexOrThrow14);
                horoscopeEntity.geminiTomorrow = query.getString(columnIndexOrThrow15);
                horoscopeEntity.geminiTomorrow02 = query.getString(columnIndexOrThrow16);
                horoscopeEntity.cancerYesterday = query.getString(columnIndexOrThrow17);
                horoscopeEntity.cancerToday = query.getString(columnIndexOrThrow18);
                horoscopeEntity.cancerTomorrow = query.getString(columnIndexOrThrow19);
                horoscopeEntity.cancerTomorrow02 = query.getString(columnIndexOrThrow20);
                horoscopeEntity.leoYesterday = query.getString(columnIndexOrThrow21);
                horoscopeEntity.leoToday = query.getString(columnIndexOrThrow22);
                horoscopeEntity.leoTomorrow = query.getString(columnIndexOrThrow23);
                horoscopeEntity.leoTomorrow02 = query.getString(columnIndexOrThrow24);
                horoscopeEntity.virgoYesterday = query.getString(columnIndexOrThrow25);
                horoscopeEntity.virgoToday = query.getString(columnIndexOrThrow26);
                horoscopeEntity.virgoTomorrow = query.getString(columnIndexOrThrow27);
                horoscopeEntity.virgoTomorrow02 = query.getString(columnIndexOrThrow28);
                horoscopeEntity.libraYesterday = query.getString(columnIndexOrThrow29);
                horoscopeEntity.libraToday = query.getString(columnIndexOrThrow30);
                horoscopeEntity.libraTomorrow = query.getString(columnIndexOrThrow31);
                horoscopeEntity.libraTomorrow02 = query.getString(columnIndexOrThrow32);
                horoscopeEntity.scorpioYesterday = query.getString(columnIndexOrThrow33);
                horoscopeEntity.scorpioToday = query.getString(columnIndexOrThrow34);
                horoscopeEntity.scorpioTomorrow = query.getString(columnIndexOrThrow35);
                horoscopeEntity.scorpioTomorrow02 = query.getString(columnIndexOrThrow36);
                horoscopeEntity.sagittariusYesterday = query.getString(columnIndexOrThrow37);
                horoscopeEntity.sagittariusToday = query.getString(columnIndexOrThrow38);
                horoscopeEntity.sagittariusTomorrow = query.getString(columnIndexOrThrow39);
                horoscopeEntity.sagittariusTomorrow02 = query.getString(columnIndexOrThrow40);
                horoscopeEntity.capricornYesterday = query.getString(columnIndexOrThrow41);
                horoscopeEntity.capricornToday = query.getString(columnIndexOrThrow42);
                horoscopeEntity.capricornTomorrow = query.getString(columnIndexOrThrow43);
                horoscopeEntity.capricornTomorrow02 = query.getString(columnIndexOrThrow44);
                horoscopeEntity.aquariusYesterday = query.getString(columnIndexOrThrow45);
                horoscopeEntity.aquariusToday = query.getString(columnIndexOrThrow46);
                horoscopeEntity.aquariusTomorrow = query.getString(columnIndexOrThrow47);
                horoscopeEntity.aquariusTomorrow02 = query.getString(columnIndexOrThrow48);
                horoscopeEntity.piscesYesterday = query.getString(columnIndexOrThrow49);
                horoscopeEntity.piscesToday = query.getString(columnIndexOrThrow50);
                horoscopeEntity.piscesTomorrow = query.getString(columnIndexOrThrow51);
                horoscopeEntity.piscesTomorrow02 = query.getString(columnIndexOrThrow52);
                // Rows are added in the order the cursor returns them, and that order is the one
                // the caller sees.
                arrayList.add(horoscopeEntity);
            }
            // The list contains only plain strings copied out of the cursor, so it stays valid
            // after the cursor is closed in `finally`.
            return arrayList;
        } finally {
            // Closing the cursor and then releasing the query frees the database resources even if
            // a column lookup or a read throws partway through the loop.
            query.close();
            acquire.release();
        }
    }

    /**
     * Returns the number of rows in the table. It loads no row data, so it is cheaper than calling
     * `getAll` and taking the size.
     */
    @Override // app.zodiac2.ZodiakDao
    public final int count2() {
        // `count(*)` counts every row, including rows whose columns are all NULL. It always
        // produces exactly one result row, holding 0 for an empty table.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("select count(*) from zodiak", 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        // Defaults to 0, so the method still returns a number if the cursor unexpectedly has no
        // row.
        int i = 0;
        try {
            // For this query the guard should always pass. It exists so that an empty cursor gives
            // 0 instead of an exception from reading before the first row.
            if (query.moveToFirst()) {
                // Column 0 is the only column in the result. For example, a table holding two
                // stored days gives 2 here.
                i = query.getInt(0);
            }
            // The return value is captured before `finally` closes the cursor, so closing it
            // cannot change the result.
            return i;
        } finally {
            query.close();
            acquire.release();
        }
    }

    /**
     * Removes every row of the table inside a transaction. It leaves the table in place, so
     * `count2` returns 0 afterwards and `getAll` returns an empty list.
     */
    @Override // app.zodiac2.ZodiakDao
    public final void deleteAll() {
        // The same guard as the other methods. It runs before anything is acquired, so a wrongly
        // placed call fails without holding the shared statement.
        this.__db.assertNotSuspendingTransaction();
        // Takes the shared compiled statement and marks it as in use. It must be handed back with
        // `release` in `finally`. Otherwise later calls would keep compiling new statements
        // instead of reusing this one.
        SupportSQLiteStatement acquire = this.__preparedStmtOfDeleteAll.acquire();
        // The delete runs inside its own transaction, so a failure part of the way through rolls
        // back and leaves every row in place.
        this.__db.beginTransaction();
        try {
            // Runs the delete and returns the number of rows removed. That count is not used here,
            // and 0 for an already empty table is not an error.
            acquire.executeUpdateDelete();
            // Reached only when the delete did not throw. Without this mark, `endTransaction`
            // would roll the delete back.
            this.__db.setTransactionSuccessful();
        } finally {
            // Ends the transaction before the statement is released, so the statement is never
            // handed to another caller while this transaction is still open.
            this.__db.endTransaction();
            // Returns the statement to the shared slot so the next `deleteAll` can reuse it. This
            // runs even when the delete threw.
            this.__preparedStmtOfDeleteAll.release(acquire);
        }
    }
}
