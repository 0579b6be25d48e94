/*
 * Defines the Room database's fifteen data tables plus room_master_table, and hands out DAO
 * implementations. RoomOpenHelper drives the schema code in createOpenHelper: it creates tables in
 * a new file, drops them when it replaces the schema instead of migrating it, and checks each
 * table against its expected layout. It also records the open connection for the invalidation
 * tracker. The tracker from createInvalidationTracker watches the same fifteen table names, and
 * clearAllTables empties all of them in one transaction. The DAO accessors share this object's
 * monitor and volatile fields, so each DAO is built at most once per database object.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Warnings are suppressed for the whole class. The class is final and supplies NUDatabase's DAO
 * accessors and the RoomDatabase hooks that Room calls when it opens, validates, migrates and
 * clears the file.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NUDatabase_Impl extends NUDatabase {
  // Each DAO field starts null and is filled once by its accessor inside synchronized(this).
  // Because the field is volatile, the accessor's first null check can run without the lock and
  // still see a fully constructed instance written by another thread.
  private volatile AppConfigDao _appConfigDao;

  // The field is typed SyncSettingsStore but syncSettingsDao fills it with SyncSettingsDaoImpl.
  // getRequiredTypeConverters takes this key's converters from that same class.
  private volatile SyncSettingsStore _syncSettingsStore;

  private volatile MessageDao _messageDao;

  // syncSettingsDao-style lazy field filled with ValtaLorDaoImpl. onValidateSchema checks the
  // ValtaLor entity against the lock_schedule table.
  private volatile ValtaLorDao _valtaLorDao;

  private volatile ValtaLorAnalyticsDao _valtaLorAnalyticsDao;

  private volatile UsedCodesDao _usedCodesDao;

  private volatile BlockedUninstallPackagesDao _blockedUninstallPackagesDao;

  private volatile HiddenAppsDao _hiddenAppsDao;

  private volatile DevicePropertiesDao _devicePropertiesDao;

  private volatile PhaseLockingSettingsDao _phaseLockingSettingsDao;

  private volatile PhaseLockAppsDao _phaseLockAppsDao;

  private volatile PhaseLockAnalyticsDao _phaseLockAnalyticsDao;

  // Typed as DeviceLocationDao; deviceLocationDao fills it with LocationDaoImpl rather than a
  // class named after the interface.
  private volatile DeviceLocationDao _deviceLocationDao;

  private volatile SamplingLocationDao _samplingLocationDao;

  // Returned by downloadDao, whose name differs from this field's type name.
  private volatile NuovoDownloadDao _nuovoDownloadDao;

  // Empties every data table but keeps the schema. room_master_table is not touched, so the stored
  // hash still matches on the next open.
  @Override
  public void clearAllTables() {
    // The deletes, the checkpoint and the VACUUM below all do disk work, and VACUUM can rewrite
    // the whole file, so this call fails when made on the main thread.
    assertNotMainThread();
    // The handle is fetched before the transaction starts so the finally block can still use it
    // for the checkpoint and VACUUM after the transaction has ended.
    final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
    try {
      // All fifteen deletes share one transaction. If any statement throws,
      // setTransactionSuccessful is never reached and endTransaction rolls every table back, so no
      // half-cleared state is left behind.
      beginTransaction();
      // No table declares a foreign key, so the order of these deletes carries no constraint. A
      // new table must be added here and also in createAllTables, dropAllTables, the name list in
      // createInvalidationTracker and onValidateSchema.
      _db.execSQL("DELETE FROM `config`");
      _db.execSQL("DELETE FROM `settings`");
      _db.execSQL("DELETE FROM `messages`");
      _db.execSQL("DELETE FROM `lock_schedule`");
      _db.execSQL("DELETE FROM `lock_schedule_analytics`");
      _db.execSQL("DELETE FROM `used_codes`");
      _db.execSQL("DELETE FROM `blocked_uninstall_packages`");
      _db.execSQL("DELETE FROM `hidden_apps`");
      _db.execSQL("DELETE FROM `device_properties`");
      _db.execSQL("DELETE FROM `phase_lock_settings`");
      _db.execSQL("DELETE FROM `phase_lock_apps`");
      _db.execSQL("DELETE FROM `phase_lock_analytics`");
      _db.execSQL("DELETE FROM `location`");
      _db.execSQL("DELETE FROM `sampling_locations`");
      _db.execSQL("DELETE FROM `nuovo_download`");
      setTransactionSuccessful();
    } finally {
      // endTransaction runs on success and on failure alike: it commits when the success flag was
      // set and rolls back otherwise.
      endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If the caller already holds an outer
      // transaction, the endTransaction above only closes the nested one, inTransaction stays true
      // and VACUUM is skipped. Otherwise VACUUM rebuilds the file so the pages freed by the
      // deletes are returned.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Builds the tracker that tells observers which tables changed. The fifteen names passed must
  // match the table names used in the SQL; a table left out of this list would never notify its
  // observers.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Left empty because none of the tables here is backed by shadow tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // Left empty because the schema defines no views that would need mapping to their base tables.
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "config","settings","messages","lock_schedule","lock_schedule_analytics","used_codes","blocked_uninstall_packages","hidden_apps","device_properties","phase_lock_settings","phase_lock_apps","phase_lock_analytics","location","sampling_locations","nuovo_download");
  }

  // Wraps the schema logic in a RoomOpenHelper callback and hands it to the SQLite open helper
  // factory from the configuration. The helper returned here is the one Room uses to open the file
  // named in the configuration.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 15 is the schema version this delegate stands for; RoomOpenHelper compares it with the
    // version already stored in the file to decide whether migrations must run. The first hash
    // string passed after the delegate must equal the one written into room_master_table by
    // createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(15) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // config is keyed by a TEXT id that the caller supplies rather than one SQLite generates,
        // so a second row with the same id conflicts with the first. auto_enroll is the only NOT
        // NULL data column here.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `config` (`id` TEXT NOT NULL, `base_url` TEXT, `qr_code_key` TEXT, `raw` TEXT, `auto_enroll` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // disable_unknown_sources is the only column here with a DEFAULT, so an INSERT that omits
        // it stores 0, while every other NOT NULL column must be given a value. add_account is the
        // sole NOT NULL TEXT column in this table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `settings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_state` INTEGER NOT NULL, `hide_agent` INTEGER NOT NULL, `allow_outgoing_calls` INTEGER NOT NULL, `allow_messaging_app` INTEGER NOT NULL, `allow_factory_reset` INTEGER NOT NULL, `allow_usb_debugging` INTEGER NOT NULL, `allow_safe_mode` INTEGER NOT NULL, `ping_duration` INTEGER NOT NULL, `homepage_url` TEXT, `frp_ids` TEXT, `add_account` TEXT NOT NULL, `frp_id` TEXT, `mapped_imsi_numbers` TEXT, `lock_on_sim_swap` INTEGER NOT NULL, `device_state_reason` TEXT, `persist_do_state` INTEGER NOT NULL, `disable_unknown_sources` INTEGER NOT NULL DEFAULT 0, `lock_screen_message` TEXT, `block_message` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `content` TEXT, `sender_id` TEXT, `sender_name` TEXT, `sent_at` TEXT, `seen_at` TEXT, `ack` INTEGER NOT NULL, `schedule_id` INTEGER NOT NULL, `job_id` INTEGER NOT NULL, `message_type` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Apart from id, name, lock_time and lock_dates, every column is NOT NULL with no default,
        // so each insert must supply all of them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `lock_schedule` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `start_schedule` INTEGER NOT NULL, `end_schedule` INTEGER NOT NULL, `lock_date` INTEGER NOT NULL, `lock_time` TEXT, `unlock_after` INTEGER NOT NULL, `lock_even_online` INTEGER NOT NULL, `lock_only_offline` INTEGER NOT NULL, `lock_on_last_day_of_month` INTEGER NOT NULL, `first_lock_date_in_millis` INTEGER NOT NULL, `next_lock_date_in_millis` INTEGER NOT NULL, `lock_dates` TEXT)");
        // date_time and status both default to 0. An INSERT naming only schedule_unique_id and
        // name gets date_time 0, status 0 and an id from AUTOINCREMENT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `lock_schedule_analytics` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `schedule_unique_id` TEXT, `name` TEXT, `date_time` INTEGER NOT NULL DEFAULT 0, `status` INTEGER NOT NULL DEFAULT 0)");
        // A generated id plus one nullable TEXT value. code has no UNIQUE constraint, so the table
        // itself does not stop the same code from being stored twice.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `used_codes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `code` TEXT)");
        // Same shape as used_codes: package_name carries no UNIQUE constraint, so uniqueness is up
        // to the code that inserts.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `blocked_uninstall_packages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT)");
        // package_name is the primary key, so each package has at most one row here. policy_type
        // falls back to 1 when an INSERT omits it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `hidden_apps` (`package_name` TEXT NOT NULL, `policy_type` INTEGER NOT NULL DEFAULT 1, PRIMARY KEY(`package_name`))");
        // device_id is NOT NULL with no default and must always be given; uuid, meta_data and
        // custom_fields may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `device_properties` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_id` INTEGER NOT NULL, `uuid` TEXT, `meta_data` TEXT, `custom_fields` TEXT)");
        // phase_lock_type and phase_lock_mode default to -1, the two day counts to 0 and
        // skip_on_lock to 1, so an INSERT that omits them stores exactly those values.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `phase_lock_settings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 0, `phase_lock_type` INTEGER NOT NULL DEFAULT -1, `phase_lock_mode` INTEGER NOT NULL DEFAULT -1, `phase_one_days` INTEGER NOT NULL DEFAULT 0, `phase_two_days` INTEGER NOT NULL DEFAULT 0, `skip_on_lock` INTEGER NOT NULL DEFAULT 1)");
        // phase_number defaults to -1 when omitted. package_name may be null and is not unique, so
        // one package can appear in several rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `phase_lock_apps` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 0, `package_name` TEXT, `phase_number` INTEGER NOT NULL DEFAULT -1, `extra_field_one` TEXT)");
        // Unlike most integer keys in this schema, id is declared without AUTOINCREMENT. SQLite
        // may therefore hand out an id again after the row holding the largest id has been
        // deleted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `phase_lock_analytics` (`id` INTEGER NOT NULL, `phase_unique_id` TEXT, `date_time` INTEGER NOT NULL, `status` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))");
        // latitude and longitude are nullable REALs. accuracy defaults to 0.0 and has_accuracy to
        // 0, so a row written without accuracy reads back as 0.0 with has_accuracy 0.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `location` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 0, `latitude` REAL, `longitude` REAL, `address` TEXT, `date_time` TEXT, `uuid` TEXT, `status` INTEGER NOT NULL DEFAULT 0, `accuracy` REAL NOT NULL DEFAULT 0.0, `has_accuracy` INTEGER NOT NULL DEFAULT 0)");
        // Unlike in location, accuracy here is NOT NULL with no default, so every insert must
        // supply it. calculations_status and has_accuracy default to 0.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sampling_locations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 0, `latitude` REAL, `longitude` REAL, `date_time` TEXT, `uuid` TEXT, `calculations_status` INTEGER NOT NULL DEFAULT 0, `accuracy` REAL NOT NULL, `has_accuracy` INTEGER NOT NULL DEFAULT 0, `location_provider` TEXT)");
        // download_type defaults to -1, processed to 0 and download_attempt to 1. download_id,
        // version_code and updated_at are NOT NULL with no default and must always be supplied.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `nuovo_download` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `download_id` INTEGER NOT NULL, `download_type` INTEGER NOT NULL DEFAULT -1, `file_path` TEXT, `checksum` TEXT, `url` TEXT, `package_name` TEXT, `version_code` INTEGER NOT NULL, `version_name` TEXT, `processed` INTEGER NOT NULL DEFAULT 0, `label_name` TEXT, `icon_url` TEXT, `local_icon_path` TEXT, `updated_at` INTEGER NOT NULL, `download_attempt` INTEGER NOT NULL DEFAULT 1)");
        // Room's bookkeeping table, holding the identity hash that RoomOpenHelper reads back when
        // the file is opened.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single row however often this runs. The string
        // must equal the first hash passed to RoomOpenHelper at the end of createOpenHelper, or
        // the identity check on open fails.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '34a3703fe973a08b2cac9f8ee38e3a9b')");
      }

      // RoomOpenHelper calls this when it replaces the schema instead of migrating it. It drops
      // every data table but not room_master_table, then lets each registered callback react.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // IF EXISTS lets each drop succeed on a file where that table was never created.
        _db.execSQL("DROP TABLE IF EXISTS `config`");
        _db.execSQL("DROP TABLE IF EXISTS `settings`");
        _db.execSQL("DROP TABLE IF EXISTS `messages`");
        _db.execSQL("DROP TABLE IF EXISTS `lock_schedule`");
        _db.execSQL("DROP TABLE IF EXISTS `lock_schedule_analytics`");
        _db.execSQL("DROP TABLE IF EXISTS `used_codes`");
        _db.execSQL("DROP TABLE IF EXISTS `blocked_uninstall_packages`");
        _db.execSQL("DROP TABLE IF EXISTS `hidden_apps`");
        _db.execSQL("DROP TABLE IF EXISTS `device_properties`");
        _db.execSQL("DROP TABLE IF EXISTS `phase_lock_settings`");
        _db.execSQL("DROP TABLE IF EXISTS `phase_lock_apps`");
        _db.execSQL("DROP TABLE IF EXISTS `phase_lock_analytics`");
        _db.execSQL("DROP TABLE IF EXISTS `location`");
        _db.execSQL("DROP TABLE IF EXISTS `sampling_locations`");
        _db.execSQL("DROP TABLE IF EXISTS `nuovo_download`");
        // mCallbacks may be null, so it is checked before use. The callbacks run only after all
        // drops, so they see the tables already gone.
        if (mCallbacks != null) {
          // The size is read once and the list is walked by index, so callbacks run in list order.
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Called for a newly created file. The tables themselves are made in createAllTables, so
      // this only forwards the event to the registered callbacks.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs each time the file is opened, and is the point where this database object starts
      // using the connection.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the tracker is initialised and before callbacks run, so
        // both work against this open connection.
        mDatabase = _db;
        // Prepares the invalidation tracker on this connection for the tables named in
        // createInvalidationTracker.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs before RoomOpenHelper applies migrations. DBUtil.dropFtsSyncTriggers removes Room's
      // FTS sync triggers so that a migration can alter tables without those triggers firing.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // No step is needed once migrations finish; the resulting tables are checked in
      // onValidateSchema.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Compares each table's expected layout with what TableInfo.read finds in the file, in the
      // same order as createAllTables. It returns at the first difference with a message naming
      // the table, its entity class and both layouts, and reports valid only when all fifteen
      // match. Each TableInfo.Column gives name, SQL type, NOT NULL flag, primary-key position (0
      // for none) and default text.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The map capacity matches the column count. A column added to the CREATE statement must
        // also be added here, or the equality check fails.
        final HashMap<String, TableInfo.Column> _columnsConfig = new HashMap<String, TableInfo.Column>(5);
        // id is TEXT, NOT NULL and primary-key position 1, mirroring PRIMARY KEY(`id`) in
        // createAllTables.
        _columnsConfig.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfig.put("base_url", new TableInfo.Column("base_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfig.put("qr_code_key", new TableInfo.Column("qr_code_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfig.put("raw", new TableInfo.Column("raw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfig.put("auto_enroll", new TableInfo.Column("auto_enroll", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys or indices are expected. An index on this table that is not declared
        // here would show up when the live table is read and count as a difference.
        final HashSet<TableInfo.ForeignKey> _foreignKeysConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConfig = new TableInfo("config", _columnsConfig, _foreignKeysConfig, _indicesConfig);
        // Reads the table as it actually exists in the opened file, for comparison with the
        // expected layout.
        final TableInfo _existingConfig = TableInfo.read(_db, "config");
        // A mismatch ends validation here, so later tables are not checked and the message reports
        // only this first difference.
        if (!_infoConfig.equals(_existingConfig)) {
          return new RoomOpenHelper.ValidationResult(false, "config(com.fenvelia.mobilock.nuovo.sdk.internal.models.AppConfig).\n"
                  + " Expected:\n" + _infoConfig + "\n"
                  + " Found:\n" + _existingConfig);
        }
        // Twenty columns are expected. Only disable_unknown_sources carries a default, "0",
        // matching DEFAULT 0 in the CREATE statement; every other column expects a null default.
        final HashMap<String, TableInfo.Column> _columnsSettings = new HashMap<String, TableInfo.Column>(20);
        _columnsSettings.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("device_state", new TableInfo.Column("device_state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("hide_agent", new TableInfo.Column("hide_agent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("allow_outgoing_calls", new TableInfo.Column("allow_outgoing_calls", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("allow_messaging_app", new TableInfo.Column("allow_messaging_app", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("allow_factory_reset", new TableInfo.Column("allow_factory_reset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("allow_usb_debugging", new TableInfo.Column("allow_usb_debugging", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("allow_safe_mode", new TableInfo.Column("allow_safe_mode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("ping_duration", new TableInfo.Column("ping_duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("homepage_url", new TableInfo.Column("homepage_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("frp_ids", new TableInfo.Column("frp_ids", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // add_account is the only column in settings that is both TEXT and NOT NULL.
        _columnsSettings.put("add_account", new TableInfo.Column("add_account", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("frp_id", new TableInfo.Column("frp_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("mapped_imsi_numbers", new TableInfo.Column("mapped_imsi_numbers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("lock_on_sim_swap", new TableInfo.Column("lock_on_sim_swap", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("device_state_reason", new TableInfo.Column("device_state_reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("persist_do_state", new TableInfo.Column("persist_do_state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("disable_unknown_sources", new TableInfo.Column("disable_unknown_sources", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("lock_screen_message", new TableInfo.Column("lock_screen_message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("block_message", new TableInfo.Column("block_message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSettings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSettings = new TableInfo("settings", _columnsSettings, _foreignKeysSettings, _indicesSettings);
        final TableInfo _existingSettings = TableInfo.read(_db, "settings");
        if (!_infoSettings.equals(_existingSettings)) {
          return new RoomOpenHelper.ValidationResult(false, "settings(com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings).\n"
                  + " Expected:\n" + _infoSettings + "\n"
                  + " Found:\n" + _existingSettings);
        }
        // id is a TEXT primary key. ack, schedule_id, job_id and message_type are the NOT NULL
        // integer columns, and all others may be null.
        final HashMap<String, TableInfo.Column> _columnsMessages = new HashMap<String, TableInfo.Column>(10);
        _columnsMessages.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("sender_id", new TableInfo.Column("sender_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("sender_name", new TableInfo.Column("sender_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("sent_at", new TableInfo.Column("sent_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("seen_at", new TableInfo.Column("seen_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("ack", new TableInfo.Column("ack", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("schedule_id", new TableInfo.Column("schedule_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("job_id", new TableInfo.Column("job_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("message_type", new TableInfo.Column("message_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessages = new TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
        final TableInfo _existingMessages = TableInfo.read(_db, "messages");
        if (!_infoMessages.equals(_existingMessages)) {
          return new RoomOpenHelper.ValidationResult(false, "messages(com.fenvelia.mobilock.nuovo.sdk.internal.models.Message).\n"
                  + " Expected:\n" + _infoMessages + "\n"
                  + " Found:\n" + _existingMessages);
        }
        // The expected layout for lock_schedule is named after the ValtaLor entity, as the failure
        // message below shows, not after the table.
        final HashMap<String, TableInfo.Column> _columnsValtaLor = new HashMap<String, TableInfo.Column>(13);
        _columnsValtaLor.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValtaLor.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValtaLor.put("start_schedule", new TableInfo.Column("start_schedule", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValtaLor.put("end_schedule", new TableInfo.Column("end_schedule", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValtaLor.put("lock_date", new TableInfo.Column("lock_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValtaLor.put("lock_time", new TableInfo.Column("lock_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValtaLor.put("unlock_after", new TableInfo.Column("unlock_after", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValtaLor.put("lock_even_online", new TableInfo.Column("lock_even_online", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValtaLor.put("lock_only_offline", new TableInfo.Column("lock_only_offline", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValtaLor.put("lock_on_last_day_of_month", new TableInfo.Column("lock_on_last_day_of_month", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValtaLor.put("first_lock_date_in_millis", new TableInfo.Column("first_lock_date_in_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValtaLor.put("next_lock_date_in_millis", new TableInfo.Column("next_lock_date_in_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValtaLor.put("lock_dates", new TableInfo.Column("lock_dates", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysValtaLor = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesValtaLor = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoValtaLor = new TableInfo("lock_schedule", _columnsValtaLor, _foreignKeysValtaLor, _indicesValtaLor);
        final TableInfo _existingValtaLor = TableInfo.read(_db, "lock_schedule");
        if (!_infoValtaLor.equals(_existingValtaLor)) {
          return new RoomOpenHelper.ValidationResult(false, "lock_schedule(com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLor).\n"
                  + " Expected:\n" + _infoValtaLor + "\n"
                  + " Found:\n" + _existingValtaLor);
        }
        final HashMap<String, TableInfo.Column> _columnsValtaLorAnalytics = new HashMap<String, TableInfo.Column>(5);
        _columnsValtaLorAnalytics.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValtaLorAnalytics.put("schedule_unique_id", new TableInfo.Column("schedule_unique_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValtaLorAnalytics.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // date_time and status expect the default "0", matching DEFAULT 0 in createAllTables.
        // Removing the DEFAULT on only one side would make this comparison fail.
        _columnsValtaLorAnalytics.put("date_time", new TableInfo.Column("date_time", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsValtaLorAnalytics.put("status", new TableInfo.Column("status", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysValtaLorAnalytics = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesValtaLorAnalytics = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoValtaLorAnalytics = new TableInfo("lock_schedule_analytics", _columnsValtaLorAnalytics, _foreignKeysValtaLorAnalytics, _indicesValtaLorAnalytics);
        final TableInfo _existingValtaLorAnalytics = TableInfo.read(_db, "lock_schedule_analytics");
        if (!_infoValtaLorAnalytics.equals(_existingValtaLorAnalytics)) {
          return new RoomOpenHelper.ValidationResult(false, "lock_schedule_analytics(com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLorAnalytics).\n"
                  + " Expected:\n" + _infoValtaLorAnalytics + "\n"
                  + " Found:\n" + _existingValtaLorAnalytics);
        }
        // Two columns are expected: the generated id and a nullable code.
        final HashMap<String, TableInfo.Column> _columnsUsedCodes = new HashMap<String, TableInfo.Column>(2);
        _columnsUsedCodes.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsedCodes.put("code", new TableInfo.Column("code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUsedCodes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUsedCodes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUsedCodes = new TableInfo("used_codes", _columnsUsedCodes, _foreignKeysUsedCodes, _indicesUsedCodes);
        final TableInfo _existingUsedCodes = TableInfo.read(_db, "used_codes");
        if (!_infoUsedCodes.equals(_existingUsedCodes)) {
          return new RoomOpenHelper.ValidationResult(false, "used_codes(com.fenvelia.mobilock.nuovo.sdk.internal.models.UsedCodes).\n"
                  + " Expected:\n" + _infoUsedCodes + "\n"
                  + " Found:\n" + _existingUsedCodes);
        }
        // Two columns are expected: the generated id and a nullable package_name.
        final HashMap<String, TableInfo.Column> _columnsBlockedUninstallPackages = new HashMap<String, TableInfo.Column>(2);
        _columnsBlockedUninstallPackages.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlockedUninstallPackages.put("package_name", new TableInfo.Column("package_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlockedUninstallPackages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBlockedUninstallPackages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBlockedUninstallPackages = new TableInfo("blocked_uninstall_packages", _columnsBlockedUninstallPackages, _foreignKeysBlockedUninstallPackages, _indicesBlockedUninstallPackages);
        final TableInfo _existingBlockedUninstallPackages = TableInfo.read(_db, "blocked_uninstall_packages");
        if (!_infoBlockedUninstallPackages.equals(_existingBlockedUninstallPackages)) {
          return new RoomOpenHelper.ValidationResult(false, "blocked_uninstall_packages(com.fenvelia.mobilock.nuovo.sdk.internal.models.BlockedUninstallPackages).\n"
                  + " Expected:\n" + _infoBlockedUninstallPackages + "\n"
                  + " Found:\n" + _existingBlockedUninstallPackages);
        }
        final HashMap<String, TableInfo.Column> _columnsHiddenApps = new HashMap<String, TableInfo.Column>(2);
        // package_name expects NOT NULL and primary-key position 1, mirroring PRIMARY
        // KEY(`package_name`). policy_type expects the default "1".
        _columnsHiddenApps.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHiddenApps.put("policy_type", new TableInfo.Column("policy_type", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHiddenApps = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHiddenApps = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHiddenApps = new TableInfo("hidden_apps", _columnsHiddenApps, _foreignKeysHiddenApps, _indicesHiddenApps);
        final TableInfo _existingHiddenApps = TableInfo.read(_db, "hidden_apps");
        if (!_infoHiddenApps.equals(_existingHiddenApps)) {
          return new RoomOpenHelper.ValidationResult(false, "hidden_apps(com.fenvelia.mobilock.nuovo.sdk.internal.models.HiddenApps).\n"
                  + " Expected:\n" + _infoHiddenApps + "\n"
                  + " Found:\n" + _existingHiddenApps);
        }
        // device_id is the only NOT NULL data column expected here, and no column has a default.
        final HashMap<String, TableInfo.Column> _columnsDeviceProperties = new HashMap<String, TableInfo.Column>(5);
        _columnsDeviceProperties.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceProperties.put("device_id", new TableInfo.Column("device_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceProperties.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceProperties.put("meta_data", new TableInfo.Column("meta_data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceProperties.put("custom_fields", new TableInfo.Column("custom_fields", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceProperties = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceProperties = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeviceProperties = new TableInfo("device_properties", _columnsDeviceProperties, _foreignKeysDeviceProperties, _indicesDeviceProperties);
        final TableInfo _existingDeviceProperties = TableInfo.read(_db, "device_properties");
        if (!_infoDeviceProperties.equals(_existingDeviceProperties)) {
          return new RoomOpenHelper.ValidationResult(false, "device_properties(com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceProperties).\n"
                  + " Expected:\n" + _infoDeviceProperties + "\n"
                  + " Found:\n" + _existingDeviceProperties);
        }
        final HashMap<String, TableInfo.Column> _columnsPhaseLockSettings = new HashMap<String, TableInfo.Column>(6);
        // Even the key column expects the default "0", matching DEFAULT 0 on the AUTOINCREMENT id
        // in createAllTables.
        _columnsPhaseLockSettings.put("id", new TableInfo.Column("id", "INTEGER", true, 1, "0", TableInfo.CREATED_FROM_ENTITY));
        // The -1 defaults on phase_lock_type and phase_lock_mode are compared as the text "-1".
        _columnsPhaseLockSettings.put("phase_lock_type", new TableInfo.Column("phase_lock_type", "INTEGER", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhaseLockSettings.put("phase_lock_mode", new TableInfo.Column("phase_lock_mode", "INTEGER", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhaseLockSettings.put("phase_one_days", new TableInfo.Column("phase_one_days", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhaseLockSettings.put("phase_two_days", new TableInfo.Column("phase_two_days", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhaseLockSettings.put("skip_on_lock", new TableInfo.Column("skip_on_lock", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhaseLockSettings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhaseLockSettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPhaseLockSettings = new TableInfo("phase_lock_settings", _columnsPhaseLockSettings, _foreignKeysPhaseLockSettings, _indicesPhaseLockSettings);
        final TableInfo _existingPhaseLockSettings = TableInfo.read(_db, "phase_lock_settings");
        if (!_infoPhaseLockSettings.equals(_existingPhaseLockSettings)) {
          return new RoomOpenHelper.ValidationResult(false, "phase_lock_settings(com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockingSettings).\n"
                  + " Expected:\n" + _infoPhaseLockSettings + "\n"
                  + " Found:\n" + _existingPhaseLockSettings);
        }
        final HashMap<String, TableInfo.Column> _columnsPhaseLockApps = new HashMap<String, TableInfo.Column>(4);
        // As in phase_lock_settings, the key expects the default "0", and phase_number expects
        // "-1".
        _columnsPhaseLockApps.put("id", new TableInfo.Column("id", "INTEGER", true, 1, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhaseLockApps.put("package_name", new TableInfo.Column("package_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhaseLockApps.put("phase_number", new TableInfo.Column("phase_number", "INTEGER", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhaseLockApps.put("extra_field_one", new TableInfo.Column("extra_field_one", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhaseLockApps = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhaseLockApps = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPhaseLockApps = new TableInfo("phase_lock_apps", _columnsPhaseLockApps, _foreignKeysPhaseLockApps, _indicesPhaseLockApps);
        final TableInfo _existingPhaseLockApps = TableInfo.read(_db, "phase_lock_apps");
        if (!_infoPhaseLockApps.equals(_existingPhaseLockApps)) {
          return new RoomOpenHelper.ValidationResult(false, "phase_lock_apps(com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockApps).\n"
                  + " Expected:\n" + _infoPhaseLockApps + "\n"
                  + " Found:\n" + _existingPhaseLockApps);
        }
        final HashMap<String, TableInfo.Column> _columnsPhaseLockAnalytics = new HashMap<String, TableInfo.Column>(4);
        // This id expects no default, unlike the keys of phase_lock_settings and phase_lock_apps,
        // which matches its CREATE statement.
        _columnsPhaseLockAnalytics.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhaseLockAnalytics.put("phase_unique_id", new TableInfo.Column("phase_unique_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // date_time is NOT NULL with no default here, while status expects "0".
        _columnsPhaseLockAnalytics.put("date_time", new TableInfo.Column("date_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhaseLockAnalytics.put("status", new TableInfo.Column("status", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhaseLockAnalytics = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhaseLockAnalytics = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPhaseLockAnalytics = new TableInfo("phase_lock_analytics", _columnsPhaseLockAnalytics, _foreignKeysPhaseLockAnalytics, _indicesPhaseLockAnalytics);
        final TableInfo _existingPhaseLockAnalytics = TableInfo.read(_db, "phase_lock_analytics");
        if (!_infoPhaseLockAnalytics.equals(_existingPhaseLockAnalytics)) {
          return new RoomOpenHelper.ValidationResult(false, "phase_lock_analytics(com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockAnalytics).\n"
                  + " Expected:\n" + _infoPhaseLockAnalytics + "\n"
                  + " Found:\n" + _existingPhaseLockAnalytics);
        }
        final HashMap<String, TableInfo.Column> _columnsLocation = new HashMap<String, TableInfo.Column>(9);
        // The key expects the default "0", matching DEFAULT 0 on the AUTOINCREMENT id.
        _columnsLocation.put("id", new TableInfo.Column("id", "INTEGER", true, 1, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("date_time", new TableInfo.Column("date_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("status", new TableInfo.Column("status", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        // accuracy expects the default "0.0", written the same way as in the CREATE statement.
        _columnsLocation.put("accuracy", new TableInfo.Column("accuracy", "REAL", true, 0, "0.0", TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("has_accuracy", new TableInfo.Column("has_accuracy", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocation = new TableInfo("location", _columnsLocation, _foreignKeysLocation, _indicesLocation);
        final TableInfo _existingLocation = TableInfo.read(_db, "location");
        if (!_infoLocation.equals(_existingLocation)) {
          return new RoomOpenHelper.ValidationResult(false, "location(com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceLocation).\n"
                  + " Expected:\n" + _infoLocation + "\n"
                  + " Found:\n" + _existingLocation);
        }
        final HashMap<String, TableInfo.Column> _columnsSamplingLocations = new HashMap<String, TableInfo.Column>(9);
        _columnsSamplingLocations.put("id", new TableInfo.Column("id", "INTEGER", true, 1, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsSamplingLocations.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSamplingLocations.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSamplingLocations.put("date_time", new TableInfo.Column("date_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSamplingLocations.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSamplingLocations.put("calculations_status", new TableInfo.Column("calculations_status", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        // accuracy expects NOT NULL and no default. This differs from location, where the same
        // column name has DEFAULT 0.0.
        _columnsSamplingLocations.put("accuracy", new TableInfo.Column("accuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSamplingLocations.put("has_accuracy", new TableInfo.Column("has_accuracy", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsSamplingLocations.put("location_provider", new TableInfo.Column("location_provider", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSamplingLocations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSamplingLocations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSamplingLocations = new TableInfo("sampling_locations", _columnsSamplingLocations, _foreignKeysSamplingLocations, _indicesSamplingLocations);
        final TableInfo _existingSamplingLocations = TableInfo.read(_db, "sampling_locations");
        if (!_infoSamplingLocations.equals(_existingSamplingLocations)) {
          return new RoomOpenHelper.ValidationResult(false, "sampling_locations(com.fenvelia.mobilock.nuovo.sdk.internal.db.SamplingLocation).\n"
                  + " Expected:\n" + _infoSamplingLocations + "\n"
                  + " Found:\n" + _existingSamplingLocations);
        }
        // Fifteen columns are expected. download_type, processed and download_attempt expect the
        // defaults "-1", "0" and "1"; download_id, version_code and updated_at expect NOT NULL
        // without a default.
        final HashMap<String, TableInfo.Column> _columnsNuovoDownload = new HashMap<String, TableInfo.Column>(15);
        _columnsNuovoDownload.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuovoDownload.put("download_id", new TableInfo.Column("download_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuovoDownload.put("download_type", new TableInfo.Column("download_type", "INTEGER", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
        _columnsNuovoDownload.put("file_path", new TableInfo.Column("file_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuovoDownload.put("checksum", new TableInfo.Column("checksum", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuovoDownload.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuovoDownload.put("package_name", new TableInfo.Column("package_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuovoDownload.put("version_code", new TableInfo.Column("version_code", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuovoDownload.put("version_name", new TableInfo.Column("version_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuovoDownload.put("processed", new TableInfo.Column("processed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsNuovoDownload.put("label_name", new TableInfo.Column("label_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuovoDownload.put("icon_url", new TableInfo.Column("icon_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuovoDownload.put("local_icon_path", new TableInfo.Column("local_icon_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuovoDownload.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNuovoDownload.put("download_attempt", new TableInfo.Column("download_attempt", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNuovoDownload = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNuovoDownload = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNuovoDownload = new TableInfo("nuovo_download", _columnsNuovoDownload, _foreignKeysNuovoDownload, _indicesNuovoDownload);
        final TableInfo _existingNuovoDownload = TableInfo.read(_db, "nuovo_download");
        if (!_infoNuovoDownload.equals(_existingNuovoDownload)) {
          return new RoomOpenHelper.ValidationResult(false, "nuovo_download(com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoDownload).\n"
                  + " Expected:\n" + _infoNuovoDownload + "\n"
                  + " Found:\n" + _existingNuovoDownload);
        }
        // Reached only when all fifteen tables matched, so there is no message to report.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "34a3703fe973a08b2cac9f8ee38e3a9b", "9613604667f86a6b9362438eb58dbe1f");
    // The SQLite configuration carries the context, the file name and the RoomOpenHelper callback,
    // which is how the schema code above gets invoked.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so the helper implementation is chosen by whoever
    // built the database.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // No auto-migrations are declared, so the list is empty and the spec map passed in is not
  // consulted. Any version change depends on migrations supplied through the builder or on
  // destructive fallback.
  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  // Empty because no auto-migration needs a spec class; a new set is returned on each call.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Maps each DAO type returned by the accessors below to the converter classes its implementation
  // declares. Room uses this map to check that the required converters were provided. Each key is
  // the declared interface type, and each value must come from the class that the matching
  // accessor instantiates.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AppConfigDao.class, AppConfigDaoImpl.getRequiredConverters());
    // SyncSettingsStore is paired with SyncSettingsDaoImpl, the class that syncSettingsDao builds.
    _typeConvertersMap.put(SyncSettingsStore.class, SyncSettingsDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(MessageDao.class, MessageDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ValtaLorDao.class, ValtaLorDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ValtaLorAnalyticsDao.class, ValtaLorAnalyticsDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(UsedCodesDao.class, UsedCodesDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(BlockedUninstallPackagesDao.class, BlockedUninstallPackagesDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(HiddenAppsDao.class, HiddenAppsDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(DevicePropertiesDao.class, DevicePropertiesDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(PhaseLockingSettingsDao.class, PhaseLockingSettingsDaoImpl.getRequiredConverters());
    // PhaseLockAppsDao is built as PhaseLockAppsDaoImpl by phaseLockAppsDao, so its
    // converters come from that class.
    _typeConvertersMap.put(PhaseLockAppsDao.class, PhaseLockAppsDaoImpl.getRequiredConverters());
    // PhaseLockAnalyticsDao is built as PhaseLockAnalyticsDaoImpl by phaseLockAnalyticsDao. This
    // entry takes converters from the same class, keeping the pair consistent.
    _typeConvertersMap.put(PhaseLockAnalyticsDao.class, PhaseLockAnalyticsDaoImpl.getRequiredConverters());
    // DeviceLocationDao is built as LocationDaoImpl by deviceLocationDao, so its converters
    // come from that class.
    _typeConvertersMap.put(DeviceLocationDao.class, LocationDaoImpl.getRequiredConverters());
    // Paired with SamplingLocationDaoImpl, the class getSamplingLocationDao builds.
    _typeConvertersMap.put(SamplingLocationDao.class, SamplingLocationDaoImpl.getRequiredConverters());
    // Paired with NuovoDownloadDaoImpl, the class downloadDao builds.
    _typeConvertersMap.put(NuovoDownloadDao.class, NuovoDownloadDaoImpl.getRequiredConverters());
    // A fresh map is built on every call.
    return _typeConvertersMap;
  }

  // Double-checked lazy creation. The unsynchronized read serves every call after the first, and
  // the second check inside the lock stops two threads from each building an instance. Every
  // accessor locks on this, so first calls to different DAOs also wait on each other.
  @Override
  public NuovoDownloadDao downloadDao() {
    if (_nuovoDownloadDao != null) {
      return _nuovoDownloadDao;
    } else {
      synchronized(this) {
        if(_nuovoDownloadDao == null) {
          // The implementation receives this database and works through it.
          _nuovoDownloadDao = new NuovoDownloadDaoImpl(this);
        }
        // Returned inside the lock, so a thread that lost the race gets the instance the other
        // thread stored, not a second one.
        return _nuovoDownloadDao;
      }
    }
  }

  @Override
  public SyncSettingsStore syncSettingsDao() {
    if (_syncSettingsStore != null) {
      return _syncSettingsStore;
    } else {
      synchronized(this) {
        if(_syncSettingsStore == null) {
          _syncSettingsStore = new SyncSettingsDaoImpl(this);
        }
        return _syncSettingsStore;
      }
    }
  }

  // Returns the PhaseLockAppsDao instance, created as PhaseLockAppsDaoImpl.
  @Override
  public PhaseLockAppsDao phaseLockAppsDao() {
    if (_phaseLockAppsDao != null) {
      return _phaseLockAppsDao;
    } else {
      synchronized(this) {
        if(_phaseLockAppsDao == null) {
          _phaseLockAppsDao = new PhaseLockAppsDaoImpl(this);
        }
        return _phaseLockAppsDao;
      }
    }
  }

  // Same lazy pattern, building PhaseLockingSettingsDaoImpl once per database object.
  @Override
  public PhaseLockingSettingsDao phaseLockingSettingsDao() {
    if (_phaseLockingSettingsDao != null) {
      return _phaseLockingSettingsDao;
    } else {
      synchronized(this) {
        if(_phaseLockingSettingsDao == null) {
          _phaseLockingSettingsDao = new PhaseLockingSettingsDaoImpl(this);
        }
        return _phaseLockingSettingsDao;
      }
    }
  }

  // Same lazy pattern under a get-prefixed name, building SamplingLocationDaoImpl.
  @Override
  public SamplingLocationDao getSamplingLocationDao() {
    if (_samplingLocationDao != null) {
      return _samplingLocationDao;
    } else {
      synchronized(this) {
        if(_samplingLocationDao == null) {
          _samplingLocationDao = new SamplingLocationDaoImpl(this);
        }
        return _samplingLocationDao;
      }
    }
  }

  // Same lazy pattern, building UsedCodesDaoImpl once per database object.
  @Override
  public UsedCodesDao usedCodesDao() {
    if (_usedCodesDao != null) {
      return _usedCodesDao;
    } else {
      synchronized(this) {
        if(_usedCodesDao == null) {
          _usedCodesDao = new UsedCodesDaoImpl(this);
        }
        return _usedCodesDao;
      }
    }
  }

  // Same lazy pattern, building BlockedUninstallPackagesDaoImpl once per database object.
  @Override
  public BlockedUninstallPackagesDao blockedUninstallPackagesDao() {
    if (_blockedUninstallPackagesDao != null) {
      return _blockedUninstallPackagesDao;
    } else {
      synchronized(this) {
        if(_blockedUninstallPackagesDao == null) {
          _blockedUninstallPackagesDao = new BlockedUninstallPackagesDaoImpl(this);
        }
        return _blockedUninstallPackagesDao;
      }
    }
  }

  // Same lazy pattern. The interface is DeviceLocationDao, but the class built is LocationDaoImpl.
  @Override
  public DeviceLocationDao deviceLocationDao() {
    if (_deviceLocationDao != null) {
      return _deviceLocationDao;
    } else {
      synchronized(this) {
        if(_deviceLocationDao == null) {
          _deviceLocationDao = new LocationDaoImpl(this);
        }
        return _deviceLocationDao;
      }
    }
  }

  // Same lazy pattern, building DevicePropertiesDaoImpl once per database object.
  @Override
  public DevicePropertiesDao devicePropertiesDao() {
    if (_devicePropertiesDao != null) {
      return _devicePropertiesDao;
    } else {
      synchronized(this) {
        if(_devicePropertiesDao == null) {
          _devicePropertiesDao = new DevicePropertiesDaoImpl(this);
        }
        return _devicePropertiesDao;
      }
    }
  }

  // Same lazy pattern, building HiddenAppsDaoImpl once per database object.
  @Override
  public HiddenAppsDao hiddenAppsDao() {
    if (_hiddenAppsDao != null) {
      return _hiddenAppsDao;
    } else {
      synchronized(this) {
        if(_hiddenAppsDao == null) {
          _hiddenAppsDao = new HiddenAppsDaoImpl(this);
        }
        return _hiddenAppsDao;
      }
    }
  }

  // Same lazy pattern, building ValtaLorAnalyticsDaoImpl once per database object.
  @Override
  public ValtaLorAnalyticsDao valtaLorAnalyticsDao() {
    if (_valtaLorAnalyticsDao != null) {
      return _valtaLorAnalyticsDao;
    } else {
      synchronized(this) {
        if(_valtaLorAnalyticsDao == null) {
          _valtaLorAnalyticsDao = new ValtaLorAnalyticsDaoImpl(this);
        }
        return _valtaLorAnalyticsDao;
      }
    }
  }

  // Same lazy pattern, building ValtaLorDaoImpl once per database object.
  @Override
  public ValtaLorDao valtaLorDao() {
    if (_valtaLorDao != null) {
      return _valtaLorDao;
    } else {
      synchronized(this) {
        if(_valtaLorDao == null) {
          _valtaLorDao = new ValtaLorDaoImpl(this);
        }
        return _valtaLorDao;
      }
    }
  }

  // Same lazy pattern, building MessageDaoImpl once per database object.
  @Override
  public MessageDao messageDao() {
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDaoImpl(this);
        }
        return _messageDao;
      }
    }
  }

  // Returns the PhaseLockAnalyticsDao instance, created as PhaseLockAnalyticsDaoImpl.
  @Override
  public PhaseLockAnalyticsDao phaseLockAnalyticsDao() {
    if (_phaseLockAnalyticsDao != null) {
      return _phaseLockAnalyticsDao;
    } else {
      synchronized(this) {
        if(_phaseLockAnalyticsDao == null) {
          _phaseLockAnalyticsDao = new PhaseLockAnalyticsDaoImpl(this);
        }
        return _phaseLockAnalyticsDao;
      }
    }
  }

  // Same lazy pattern, building AppConfigDaoImpl once per database object.
  @Override
  public AppConfigDao appConfigDao() {
    if (_appConfigDao != null) {
      return _appConfigDao;
    } else {
      synchronized(this) {
        if(_appConfigDao == null) {
          _appConfigDao = new AppConfigDaoImpl(this);
        }
        return _appConfigDao;
      }
    }
  }
}
