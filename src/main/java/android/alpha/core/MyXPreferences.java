/*
 * Activity that edits one Item from a serialized item list passed in the "MYX" extra, at the index
 * passed in "MYX_POS". It parses the list, hands the chosen item to a MyXPreferencesFragment and
 * wires a MapView into that fragment. On finish it reads the edited item back, replaces it at the
 * same index and returns the re-serialized list and index with result code 1502. The remaining
 * lifecycle methods forward events to the MapView.
 */
package android.alpha.core;

import alpha.core.model.Item;
import alpha.core.model.io.CategoryReader;
import alpha.core.model.io.CategoryWriter;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.MapView;

import java.io.IOException;
import java.util.List;

public class MyXPreferences extends Activity  {

	private List<Item> items;
	private int position;
	private MyXPreferencesFragment preferencesFragment;
	private com.google.android.gms.maps.MapView mapView;

	@Override
	public void finish() {
		// If building the result throws an IOException, it is logged, no result is set, and the
		// activity still finishes.
		try {
			Item item = preferencesFragment.readItem();
			items.set(position, item);
			Intent intent = new Intent();
			intent.putExtra("MYX", CategoryWriter.itemsToString(items));
			intent.putExtra("MYX_POS", position);
			setResult(1502, intent);
		} catch (IOException ioe) {
			Log.e("finish", "finish", ioe);
		}
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myx_preference);
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		preferencesFragment = new MyXPreferencesFragment();
		transaction.replace(ViewIdConstants.content, preferencesFragment).commit();
		mapView = (MapView) findViewById(ViewIdConstants.x_map);
		// The MapView must get onCreate with the saved state before the fragment asks it for a
		// map.
		mapView.onCreate(savedInstanceState);
		preferencesFragment.attachMapView(mapView);
		try {
			// The index must fall inside the parsed list; -1 is only the fallback when the extra
			// is absent, and only IOException from parsing is caught here.
			position = getIntent().getIntExtra("MYX_POS", -1);
			items = CategoryReader.readItems(getIntent().getStringExtra("MYX"), true);
			// commit() runs the transaction later, so the item is set here before the fragment's
			// onCreateView calls bindPreferences, which reads it.
			preferencesFragment.setItem(items.get(position));
		} catch (IOException ioe) {
			Log.e("onCreate", "onCreate", ioe);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}
}
