package com.dorvolin.data

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** One note. status is "PENDING", "OVERDUE", "DONE" or "IDEA"; channels and tags are comma-separated. */
@Entity(tableName = "notes")
data class Note(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val text: String,
    val createdAt: Long,
    val remindAt: Long? = null,
    val status: String = "PENDING",
    val channels: String = "toast",
    val tags: String = "",
    val source: String = "voice",
    val remoteId: Long? = null,
    val syncedAt: Long? = null,
)

@Dao
interface NoteDao {
    @Query("SELECT * FROM notes ORDER BY createdAt DESC, id DESC")
    fun all(): Flow<List<Note>>

    @Insert
    suspend fun insert(note: Note): Long

    @Update
    suspend fun update(note: Note)

    @Query("SELECT * FROM notes WHERE remoteId = :remoteId LIMIT 1")
    suspend fun byRemoteId(remoteId: Long): Note?
}

@Database(entities = [Note::class], version = 1, exportSchema = false)
abstract class NotesDatabase : RoomDatabase() {
    abstract fun noteDao(): NoteDao

    companion object {
        @Volatile private var inst: NotesDatabase? = null
        @Volatile private var owner: Context? = null

        /** One database per application context (a test's new application gets a new one). */
        fun get(ctx: Context): NotesDatabase = synchronized(this) {
            val app = ctx.applicationContext
            if (inst == null || owner !== app) {
                inst = Room.databaseBuilder(app, NotesDatabase::class.java, "notes.db").build()
                owner = app
            }
            inst!!
        }
    }
}
