package com.syvorio.android.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvorio.android.content.res.ResourceManager;
import com.syvorio.android.hardware.RotationManager;
import com.syvorio.android.widget.ActionSheet;
import com.syvorio.android.widget.TableAdapter;
import com.syvorio.android.widget.TableView;

import java.util.ArrayList;

/**
 * A table of numbered cells in three columns; clicking a cell shows an ActionSheet around it.
 */
public class ExampleActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResourceManager.init(this);
		RotationManager.init(this);

		TableView table = new TableView(this);
		table.setNumColumns(3);
		table.setAdapter(new NumberAdapter(30));
		table.setOnItemClickListener(new TableView.OnItemClickListener() {
			@Override
			public void onItemClick(TableView tableView, View view, int position) {
				TextView text = new TextView(ExampleActivity.this);
				text.setText("You clicked cell " + position);
				text.setTextColor(Color.BLACK);
				text.setPadding(16, 24, 16, 16);
				new ActionSheet(ExampleActivity.this, text).showAroundView(view);
			}
		});
		setContentView(table);
	}

	static class NumberAdapter extends TableAdapter {
		final ArrayList<Integer> mItems = new ArrayList<Integer>();

		NumberAdapter(int count) {
			for (int i = 0; i < count; i++) {
				mItems.add(i);
			}
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mItems.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView text = convertView instanceof TextView ? (TextView) convertView
					: new TextView(parent.getContext());
			text.setText(String.valueOf(mItems.get(position)));
			text.setGravity(Gravity.CENTER);
			text.setTextSize(24);
			text.setTextColor(Color.WHITE);
			text.setBackgroundColor(position % 2 == 0 ? 0xFF3366AA : 0xFF5588CC);
			return text;
		}

		@Override
		public void itemMoved(int fromPosition, int toPosition) {
			mItems.add(toPosition, mItems.remove(fromPosition));
			notifyDataSetChanged();
		}
	}
}
