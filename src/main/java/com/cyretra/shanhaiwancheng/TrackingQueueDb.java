/*
 * Keeps tracking points in a local SQLite table as a per-waybill first-in, first-out queue.
 * enqueue appends rows. peek first deletes points captured before a cutoff, then returns the
 * oldest batch for one waybill. A caller then passes that batch to remove, which deletes the rows
 * by id. Every public operation is synchronized on the helper, so pruning, reading and deleting
 * from different threads never interleave.
 */
package com.cyretra.shanhaiwancheng;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

final class TrackingQueueDb extends SQLiteOpenHelper {
    TrackingQueueDb(Context context) {
        super(context, "transport_tracking_queue.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE queue_points (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "waybill_id TEXT NOT NULL, " +
                "point_json TEXT NOT NULL, " +
                "captured_epoch INTEGER NOT NULL" +
                ")");
        // The composite index serves peek's waybill_id filter and its "id ASC" order together.
        db.execSQL("CREATE INDEX idx_queue_waybill_id ON queue_points(waybill_id, id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    synchronized void enqueue(String waybillId, String pointJson, long capturedEpoch) {
        ContentValues values = new ContentValues();
        values.put("waybill_id", waybillId);
        values.put("point_json", pointJson);
        values.put("captured_epoch", capturedEpoch);
        // insertOrThrow throws an SQLException on failure instead of returning -1. For example, a
        // null waybillId breaks the NOT NULL constraint and throws.
        getWritableDatabase().insertOrThrow("queue_points", null, values);
    }

    synchronized List<QueuedPoint> peek(String waybillId, int limit, long minimumEpoch) {
        SQLiteDatabase db = getWritableDatabase();
        // Pruning covers every waybill, not just the one being read. A row whose captured_epoch
        // equals minimumEpoch is kept.
        db.delete("queue_points", "captured_epoch<?", new String[]{String.valueOf(minimumEpoch)});
        List<QueuedPoint> points = new ArrayList<>();
        try (Cursor cursor = db.query(
                "queue_points",
                new String[]{"id", "waybill_id", "point_json"},
                "waybill_id=?",
                new String[]{waybillId},
                null,
                null,
                "id ASC",
                String.valueOf(Math.max(1, Math.min(200, limit)))
        )) {
            while (cursor.moveToNext()) {
                // The column indexes follow the projection order: id, waybill_id, point_json.
                points.add(new QueuedPoint(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
            }
        }
        return points;
    }

    /**
     * Deleting by id keeps points enqueued after the peek. An id that is already gone simply
     * deletes zero rows.
     */
    synchronized void remove(List<QueuedPoint> points) {
        if (points == null || points.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        // The transaction removes the whole batch, or nothing if any delete throws.
        db.beginTransaction();
        try {
            for (QueuedPoint point : points) {
                db.delete("queue_points", "id=?", new String[]{String.valueOf(point.id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A snapshot of one queued row. Its id is the key that remove deletes by.
     */
    static final class QueuedPoint {
        final long id;
        final String waybillId;
        final String json;

        QueuedPoint(long id, String waybillId, String json) {
            this.id = id;
            this.waybillId = waybillId;
            this.json = json;
        }
    }
}
