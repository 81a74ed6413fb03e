/*
 * Tests OrganizationAdapterBase over a database of four organizations of three types. Before each
 * test the DataModel tables are emptied, the organizations are inserted, and a fresh adapter is
 * made. The filter helper starts a search and then runs the Robolectric main looper until the
 * results arrive. shown flattens the rows into header texts and organization names so they can be
 * compared with lists.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Filter;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.model.Organization;
import net.dorrilin.rowland.DataModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The searchable organization lists (directory, tip line, resources): PLArrayAdapter rows under
 * type headers, filtered by PLFilter.
 */
@RunWith(RobolectricTestRunner.class)
public class PLFilterTest {
	private OrganizationAdapterBase adapter;

	@After
	public void clear() {
		// the helper is static: rows would stay for later tests
		OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class).clearDB();
		OpenHelperManager.releaseHelper();
	}

	@Before
	public void organizations() throws Exception {
		// Emptying first means the test starts from no rows, even if an earlier run left some.
		clear();
		DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
		// org.json accepts these unquoted keys and single-quoted strings. The ids skip 3.
		for (String org : new String[] { "{id:1, name:'Rowland Public Schools', type:'District'}",
				"{id:2, name:'Rowland High School', type:'High School'}",
				"{id:4, name:'Prairie View Elementary School', type:'Elementary School'}",
				"{id:5, name:'Sandhills Elementary School', type:'Elementary School'}" }) {
			db.insertOrganization(new JSONObject(org));
		}
		// The helper is released before the adapter is built.
		OpenHelperManager.releaseHelper();
		adapter = new OrganizationAdapterBase(null, (PreparedQuery<Organization>) null);
	}

	@Test
	public void aHeaderStaysOnlyBeforeItsFirstMatch() throws Exception {
		// Type headers come in the order District, Elementary School, High School, and each is
		// followed by its organizations.
		assertEquals(Arrays.asList("District", "Rowland Public Schools", "Elementary School", "Prairie View Elementary School",
				"Sandhills Elementary School", "High School", "Rowland High School"), shown());

		// every query word starts a word of the name, in any case
		assertEquals(Arrays.asList("District", "Rowland Public Schools", "High School", "Rowland High School"), filter("ROW"));
		assertEquals(Arrays.asList("Elementary School", "Prairie View Elementary School", "Sandhills Elementary School"), filter("elem"));
		// Spaces around the query are ignored, and every word must match, so only Sandhills is
		// left under its header.
		assertEquals(Arrays.asList("Elementary School", "Sandhills Elementary School"), filter(" elem sand "));
		// "igh" starts no word, so nothing matches, yet the constraint is still recorded.
		assertEquals(Arrays.asList(), filter("igh"));
		assertEquals("igh", adapter.getFilter().getCurrentConstraint());
		// An empty query gives back all 7 rows: 3 headers and 4 organizations.
		assertEquals(7, filter("").size());
	}

	@Test
	public void headerRowsAreDisabledAndResetRestoresInsertedRows() throws Exception {
		assertFalse(adapter.areAllItemsEnabled());
		assertFalse(adapter.isEnabled(0));
		assertTrue(adapter.isEnabled(1));
		// DirectoryRecents' rows use the view types 0 to 2 without declaring a count
		assertTrue(adapter.getViewTypeCount() > 2);

		// Directory's "recently viewed" row: inserted first, kept through a search
		adapter.insert(null, 0);
		// The inserted null row stays at position 0 and disabled, and the first match follows it
		// at position 1.
		filter("high");
		assertFalse(adapter.isEnabled(0));
		assertEquals("Rowland High School", ((Organization) adapter.getItem(1)).getName());
		adapter.reset();
		assertNull(adapter.getItem(0));
		// After reset there are 8 rows: the 7 from the database plus the inserted null.
		assertEquals(8, adapter.getCount());
		assertNull(adapter.getFilter().getCurrentConstraint());

		// without a header class a subclass's view type 0 marks its headers (DirectoryRecents)
		PLArrayAdapter recents = new PLArrayAdapter(Arrays.asList("Schools", adapter.getItem(2))) {
			@Override
			public int getItemViewType(int i) {
				return getItem(i) instanceof String ? 0 : 1;
			}
		};
		assertFalse(recents.isEnabled(0));
		assertTrue(recents.isEnabled(1));
	}

	private List<String> filter(String query) throws Exception {
		// A one-element array lets the anonymous listener set a flag the loop below can read.
		final boolean[] done = { false };
		adapter.getFilter().filter(query, new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				done[0] = true;
			}
		});
		// Filtering runs off the main thread and posts its result to the main looper. Idling that
		// looper delivers it, and the wait is capped at 200 rounds of 10 ms, about 2 seconds.
		for (int i = 0; i < 200 && !done[0]; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("filtered", done[0]);
		return shown();
	}

	private List<String> shown() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object row = adapter.getItem(i);
			// Header rows are Strings. The inserted null row is not an Organization, and casting
			// null to String is allowed, so it shows as null.
			rows.add(row instanceof Organization ? ((Organization) row).getName() : (String) row);
		}
		return rows;
	}
}
