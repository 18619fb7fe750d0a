/*
 * Drives the tick boxes of a two-level city list whose rows are String maps with a "checked"
 * entry. Ticking a group writes its state into every child map, and ticking a child writes only
 * that map. Both then call refresh, which recomputes each group's tick from its children and
 * redraws. Because hot-city rows share maps with their province rows, one change updates the
 * computed state of both groups.
 */
package com.brinorix.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import yf.navi.R;

/**
 * 按省份分组的城市列表，每行的复选框(box_select)对应行数据中的"checked"。
 * 热门城市中的行与所在省份的行是同一个Map，勾选一处两处都显示。
 */
public class MapExpandableListAdapter extends SimpleExpandableListAdapter {
	private Context context;
	/**
	 * These are package-private so callers can read the live row maps. They are the same list
	 * objects handed to the superclass, so changes show on the next redraw.
	 */
	List<Map<String, String>> group;
	List<ArrayList<Map<String, String>>> child;

	public MapExpandableListAdapter(Context context,
			List<Map<String, String>> groupData, int groupLayout,
			String[] groupFrom, int[] groupTo,
			List<ArrayList<Map<String, String>>> childData, int childLayout,
			String[] childFrom, int[] childTo) {
		super(context, groupData, groupLayout, groupFrom, groupTo, childData,
				childLayout, childFrom, childTo);
		this.context = context;
		this.group = groupData;
		this.child = childData;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view = super.getGroupView(groupPosition, isExpanded, convertView, parent);
		CheckBox box = (CheckBox) view.findViewById(R.id.box_select);
		// Rows are recycled, so the box state is reset from the data and the listener is replaced
		// on every bind.
		box.setChecked("true".equals(group.get(groupPosition).get("checked")));
		box.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 勾选分组时，组内所有城市一起勾选；分组的勾选由refresh按城市算出
				String checked = ((CheckBox) v).isChecked() + "";
				for (Map<String, String> map : child.get(groupPosition)) {
					map.put("checked", checked);
				}
				refresh();
			}
		});
		return view;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		CheckBox box = (CheckBox) view.findViewById(R.id.box_select);
		box.setChecked("true".equals(child.get(groupPosition).get(childPosition).get("checked")));
		box.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				child.get(groupPosition).get(childPosition).put("checked", ((CheckBox) v).isChecked() + "");
				refresh();
			}
		});
		return view;
	}

	/**
	 * 组内城市全部勾选时分组才算勾选，然后刷新列表和菜单。
	 */
	private void refresh() {
		for (int i = 0; i < group.size(); i++) {
			boolean all = true;
			for (Map<String, String> map : child.get(i)) {
				if (!"true".equals(map.get("checked")))
					all = false;
			}
			group.get(i).put("checked", all + "");
		}
		notifyDataSetChanged();
		((BaseTabActivity) context).ShowMenu();
	}
}
