/*
 * Reaches DBContentprovider through the application's ContentResolver, with the provider
 * registered under Database.AUTHORITY before each test. insert fills a row for user 7 and child 3
 * and returns the id parsed from the returned URI. count reads a cursor's size and closes it. The
 * first test checks rising ids, a GROUP BY appended to the selection, a LIMIT appended to the sort
 * order, and delete by id. The second checks that URI_HEIGHT and URI_WEIGHT store their own type
 * and confine query, update and delete to rows of that type, while URI_RECORD reaches every row.
 */
package cn.talsarel.neorecord.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DBContentprovider reached through a ContentResolver, with the selections its callers write. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
	/**
	 * Taken from the application context after the provider is registered, so its calls on
	 * provider URIs reach DBContentprovider.
	 */
	private ContentResolver resolver;

	@Before
	public void setUp() {
		// Must run before any resolver call, or the provider's URIs would resolve to no provider.
		Robolectric.setupContentProvider(DBContentprovider.class, Database.AUTHORITY);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * type is left out when null so the URI decides it; the height and weight URIs fill it in, as
	 * checked below. server_side_id -1 is the value that NetService's query below selects on.
	 */
	private long insert(Uri uri, String type, long time, int value) {
		ContentValues v = new ContentValues();
		v.put("user_id", 7);
		v.put("child_id", 3);
		v.put("record_time", time);
		v.put("value", value);
		v.put("server_side_id", -1);
		if (type != null) {
			v.put("type", type);
		}
		// The provider returns the new row's URI, and parseId reads its trailing number as the row
		// id.
		return ContentUris.parseId(resolver.insert(uri, v));
	}

	/**
	 * Closes the cursor after reading its size, so every query wrapped in count releases its
	 * cursor.
	 */
	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Insert gives the row id; GROUP BY in the selection, LIMIT in the sort order; delete. */
	@Test
	public void recordsThroughResolver() {
		// a and b share record_time 1000 and c has 2000, so grouping by record_time gives two
		// groups.
		long a = insert(DBContentprovider.URI_RECORD, "record", 1000, 0);
		long b = insert(DBContentprovider.URI_RECORD, "record", 1000, 0);
		long c = insert(DBContentprovider.URI_RECORD, "record", 2000, 0);
		Cursor one = resolver.query(DBContentprovider.URI_RECORD, new String[] { "record_time" },
				"_id=?", new String[] { String.valueOf(c) }, null);
		assertTrue(one.moveToFirst());
		assertEquals(2000, one.getLong(0));
		one.close();
		// Each insert returns a larger id than the one before.
		assertTrue(a > 0 && b > a && c > b);

		// RecordActivity's getSeals / CursorTask forms.
		String grouped = "user_id=? AND type<>?  GROUP BY record_time ";
		// All three rows have type "record", which is not "marker", so all pass the WHERE part.
		// GROUP BY record_time then folds them into the 1000 and 2000 groups, giving 2.
		String[] args = { "7", "marker" };
		assertEquals(2, count(resolver.query(DBContentprovider.URI_RECORD,
				new String[] { "_id" }, grouped, args, null)));
		Cursor limited = resolver.query(DBContentprovider.URI_RECORD, new String[] { "_id" },
				"user_id=?", new String[] { "7" }, "record_time DESC,_id DESC LIMIT " + 2);
		assertEquals(2, limited.getCount());
		limited.moveToFirst();
		assertEquals(c, limited.getLong(0));
		limited.moveToNext();
		assertEquals(b, limited.getLong(0));
		limited.close();
		// A lower-case limit in the sort order works the same way and leaves a single row.
		assertEquals(1, count(resolver.query(DBContentprovider.URI_RECORD, new String[] { "value" },
				"user_id=?", new String[] { "7" }, "record_time DESC limit 1")));

		// Deleting a by id removes one row, leaving b and c for user 7.
		assertEquals(1, resolver.delete(DBContentprovider.URI_RECORD, "_id=?",
				new String[] { String.valueOf(a) }));
		assertEquals(2, count(resolver.query(DBContentprovider.URI_RECORD, null, "user_id=7",
				null, null)));
	}

	/** URI_HEIGHT / URI_WEIGHT reach the t_record rows of their type only (NetService, BaseInfoProcessor). */
	@Test
	public void heightAndWeightUrisReachTheirRowsOnly() {
		// Values are 520 and 35 with no type given; the row inserted through the height URI is
		// read back below with type "height".
		long h = insert(DBContentprovider.URI_HEIGHT, null, 1000, 520);
		long w = insert(DBContentprovider.URI_WEIGHT, null, 1000, 35);
		insert(DBContentprovider.URI_RECORD, "record", 1000, 0);

		Cursor stored = resolver.query(DBContentprovider.URI_RECORD, new String[] { "type" },
				"_id=?", new String[] { String.valueOf(h) }, null);
		assertTrue(stored.moveToFirst());
		assertEquals("height", stored.getString(0));
		stored.close();
		// The insert notified URI_RECORD, so observers of the whole table also hear about height
		// and weight inserts.
		assertTrue(shadowOf(resolver).getNotifiedUris().stream()
				.anyMatch(n -> n.uri.equals(DBContentprovider.URI_RECORD)));

		// NetService.uploadMeasure's query.
		Cursor weights = resolver.query(DBContentprovider.URI_WEIGHT,
				new String[] { "_id", "value", "record_time", "server_side_id" },
				"server_side_id=-1 AND child_id=3", null, null);
		// Only the weight row matches, even though the height row also has server_side_id -1 and
		// child_id 3.
		assertEquals(1, weights.getCount());
		weights.moveToFirst();
		assertEquals(w, weights.getLong(0));
		assertEquals(35, weights.getInt(1));
		weights.close();
		// Only one height row exists, so GROUP BY and LIMIT 5 still give one row.
		assertEquals(1, count(resolver.query(DBContentprovider.URI_HEIGHT, null,
				"child_id=? GROUP BY record_time", new String[] { "3" }, "record_time DESC LIMIT 5")));

		// BaseInfoProcessor's update by local id: the weight URI does not reach the height row.
		ContentValues synced = new ContentValues();
		synced.put("server_side_id", 9);
		// An update through the weight URI with the height row's id matches nothing, and the same
		// update through the height URI matches that row.
		assertEquals(0, resolver.update(DBContentprovider.URI_WEIGHT, synced, "_id=" + h, null));
		assertEquals(1, resolver.update(DBContentprovider.URI_HEIGHT, synced, "_id=" + h, null));

		// Delete is confined the same way, so the height URI cannot remove the weight row.
		assertEquals(0, resolver.delete(DBContentprovider.URI_HEIGHT, "_id=" + w, null));
		assertEquals(1, resolver.delete(DBContentprovider.URI_WEIGHT, "_id=" + w, null));
		assertEquals(0, count(resolver.query(DBContentprovider.URI_WEIGHT, null, null, null, null)));
		// With the weight row gone, the height and record rows remain for user 7.
		assertEquals(2, count(resolver.query(DBContentprovider.URI_RECORD, null, "user_id=7",
				null, null)));
	}
}
