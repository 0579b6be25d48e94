/*
 * Supplies Room with schema upgrades from version 7 to 15 whose SQL lives in the app's assets
 * rather than in code. Each step's migrate turns its endVersion into an asset folder name,
 * executeMigrationsInDirectory lists that folder, and executeMigrationFile reads each file, strips
 * block comments and leading whitespace, and hands the text to execSQL. All steps share the
 * AssetManager taken from the constructor's Context. Failures are logged and rethrown at each
 * level, so an error in any file aborts the whole upgrade.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.db

import android.content.Context
import android.content.res.AssetManager
import android.text.TextUtils
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern

/**
 * Each migration runs every SQL file found in the assets folder of its target version ("db/v_NN").
 */
internal class AssetMigrationLoader constructor(context: Context) {
    /**
     * Taken once from the constructor's Context; every read uses !!, so it must stay non-null for
     * as long as migrations may run.
     */
    private var assets: AssetManager? = context.getAssets()
    /**
     * %02d zero-pads the version, so endVersion 9 gives db/v_09 and 15 gives db/v_15 with the
     * Android separator '/'.
     */
    private val directoryFormat = "db" + File.separator + "v_%02d"
    private val commentPattern =
        Pattern.compile("/\\*[^*]*\\*+(?:[^*/][^*]*\\*+)*/", Pattern.DOTALL)


    private val migration14To15 = object : Migration(14, 15) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Errors are logged and rethrown, so Room does not record the upgrade to the new
            // version.
            try {
                // endVersion comes from Migration, 15 here, so this step runs the scripts under
                // db/v_15.
                val versionDir = String.format(directoryFormat, endVersion)
                executeMigrationsInDirectory(database, versionDir)
            } catch (e: Exception) {
                AppLogger.error(e, "Exception on migration from version 14 to 15")
                throw e
            }
        }
    }

    /**
     * Same shape as the step above; each step differs only in its version pair and log text, and
     * runs the folder of its own endVersion.
     */
    private val migration13To14 = object : Migration(13, 14) {
        override fun migrate(database: SupportSQLiteDatabase) {
            try {
                val versionDir = String.format(directoryFormat, endVersion)
                executeMigrationsInDirectory(database, versionDir)
            } catch (e: Exception) {
                AppLogger.error(e, "Exception on migration from version 13 to 14")
                throw e
            }
        }
    }

    private val migration12To13 = object : Migration(12, 13) {
        override fun migrate(database: SupportSQLiteDatabase) {
            try {
                val versionDir = String.format(directoryFormat, endVersion)
                executeMigrationsInDirectory(database, versionDir)
            } catch (e: Exception) {
                AppLogger.error(e, "Exception on migration from version 12 to 13")
                throw e
            }
        }
    }

    private val migration11To12 = object : Migration(11, 12) {
        override fun migrate(database: SupportSQLiteDatabase) {
            try {
                val versionDir = String.format(directoryFormat, endVersion)
                executeMigrationsInDirectory(database, versionDir)
            } catch (e: Exception) {
                AppLogger.error(e, "Exception on migration from version 11 to 12")
                throw e
            }
        }
    }


    private val migration10To11 = object : Migration(10, 11) {
        override fun migrate(database: SupportSQLiteDatabase) {
            try {
                val versionDir = String.format(directoryFormat, endVersion)
                executeMigrationsInDirectory(database, versionDir)
            } catch (e: Exception) {
                AppLogger.error(e, "Exception on migration from version 10 to 11")
                throw e
            }
        }
    }

    private val migration9To10 = object : Migration(9, 10) {
        override fun migrate(database: SupportSQLiteDatabase) {
            try {
                val versionDir = String.format(directoryFormat, endVersion)
                executeMigrationsInDirectory(database, versionDir)
            } catch (e: Exception) {
                AppLogger.error(e, "Exception on migration from version 9 to 10")
                throw e
            }
        }
    }

    private val migration8To9 = object : Migration(8, 9) {
        override fun migrate(database: SupportSQLiteDatabase) {
            try {
                val versionDir = String.format(directoryFormat, endVersion)
                executeMigrationsInDirectory(database, versionDir)
            } catch (e: Exception) {
                AppLogger.error(e, "Exception on migration from version 8 to 9")
                throw e
            }
        }
    }

    private val migration7To8 = object : Migration(7, 8) {
        override fun migrate(database: SupportSQLiteDatabase) {
            try {
                val versionDir = String.format(directoryFormat, endVersion)
                executeMigrationsInDirectory(database, versionDir)
            } catch (e: Exception) {
                AppLogger.error(e, "Exception on migration from version 7 to 8")
                throw e
            }
        }
    }

    /**
     * Reads the asset as UTF-8 in 1024-character chunks until read returns -1, then cleans the
     * text and runs it.
     */
    fun executeMigrationFile(db: SupportSQLiteDatabase, file: String) {
        val migrationContents = try {
            val buf = CharArray(1024)
            val out = StringBuilder()
            val stream = assets!!.open(file)
            val `in` = InputStreamReader(stream, StandardCharsets.UTF_8)
            `in`.use {
                while (true) {
                    val rsz = `in`.read(buf, 0, 1024)
                    if (rsz < 0)
                        break
                    out.append(buf, 0, rsz)
                }
            }
            out.toString()
        } catch (e: Exception) {
            // A read error is not rethrown: the content becomes empty and the file is skipped
            // below.
            AppLogger.error(e, "Exception while read migration file content")
            e.printStackTrace()
            ""
        }

        // Empty files and unreadable ones end here without touching the database.
        if (TextUtils.isEmpty(migrationContents)) {
            return
        }

        /* Remove comments blocks */
        val noCommentsSql = commentPattern.matcher(migrationContents).replaceAll("")

        /* Remove leading whitespace */
        val singleLine =
            "(?m)^\\s+".toRegex().replace(noCommentsSql, "")

        // Trimming every character up to ' ' drops spaces, tabs, newlines and other control
        // characters at both ends.
        val safeSQL = singleLine.trim { it <= ' ' }


        // A failed statement is logged and rethrown, which stops the directory loop.
        try {
            // The whole cleaned file goes to execSQL as one string.
            db.execSQL(safeSQL)
            AppLogger.info("%s Migrated successfully: %s", file, safeSQL)
        } catch (e: Throwable) {
            AppLogger.error("%s Migration failed: %s", file, safeSQL)
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Runs the files in the order AssetManager.list returns them; an empty listing runs nothing
     * and the step counts as done.
     */
    fun executeMigrationsInDirectory(db: SupportSQLiteDatabase, directory: String) {
        try {
            val migrationFiles = assets!!.list(directory)!!

            for (migrationFile in migrationFiles) {
                val relativePath = directory + File.separator + migrationFile
                AppLogger.info(" File to migrate: $relativePath")
                // a failing file stops the remaining ones
                executeMigrationFile(db, relativePath)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // Rethrown to the step's migrate, which logs it again and rethrows to Room.
            throw e
        }
    }

    /**
     * Consecutive steps let Room chain them: a database at version 12 runs the scripts of v_13,
     * v_14 and v_15 in turn.
     */
    fun getMigrations(): Array<Migration> = arrayOf(
        migration7To8,
        migration8To9,
        migration9To10,
        migration10To11,
        migration11To12,
        migration12To13,
        migration13To14,
        migration14To15

    )
}
