/*
 * Lists the items that have a local version, grouped as the server reader's groups, with an extra
 * group repeating hot items, and lets the user check rows and delete their files.
 * getDownloadedItems turns the reader's groups and the version checker's items into parallel group
 * and child lists, setAdapter binds them, and the buttons and ShowMenu read and edit the adapter's
 * lists through their "checked" values. Deleting clears an item's localVersion and refreshes the
 * tab registered as "undownloaded"; the update button rebuilds this list, then switches to tab 1
 * and refreshes the "downloading" activity.
 */
package com.brinorix.map;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yf.navi.R;

public class TabFirstActivity extends BaseTabActivity {
	private ExpandableListView expandableListView;
	private MapExpandableListAdapter adapter;
	private View bottomBar;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.tabmenu1);
        
        expandableListView = (ExpandableListView)findViewById(R.id.expandable_list);
        bottomBar = findViewById(R.id.bar);
        // ShowMenu makes the bar visible once at least one child row is checked.
        bottomBar.setVisibility(View.GONE);
        
        setButtonListeners();
        setAdapter();
    }
    
    @Override
    public void setAdapter() {
        Map<String, Object> datas = getDownloadedItems();
		
		// Group rows bind name, count and box; child rows bind name, size and box, where size is
		// then overwritten in getChildView.
		adapter = new MapExpandableListAdapter(
				this,  
				(List<Map<String, String>>)datas.get("group"), 
				R.layout.group,  
				new String[]{"name", "count", "box"},  
				new int[]{R.id.txt_name, R.id.txt_count, R.id.box_select},  
				(List<ArrayList<Map<String, String>>>)datas.get("child"),  
				R.layout.child,  
				new String[]{"name", "size", "box"},  
				new int[]{R.id.txt_name, R.id.txt_size, R.id.box_select}) {
					@Override
					public View getChildView(int groupPosition,
							int childPosition, boolean isLastChild,
							View convertView, ViewGroup parent) {
						View view = super.getChildView(groupPosition,
								childPosition, isLastChild, convertView,
								parent);
						
						Map<String, String> itemMap = child.get(groupPosition).get(childPosition);
						TextView updateStatusText = (TextView)view.findViewById(R.id.txt_size);
						updateStatusText.setTextSize(15);
						// The row's code is looked up again so the name and status reflect the
						// item's current localVersion and hasUpdate.
						UpdateItem item = CYNaviAppEnvironment.getVersionChecker().getUpdateItems().get(itemMap.get("code"));	
						TextView nameText = (TextView)view.findViewById(R.id.txt_name);
						nameText.setText(itemMap.get("name") + " " + item.localVersion);
						if (item.hasUpdate)
							updateStatusText.setText("有更新");
						else
							updateStatusText.setText("无更新");
						return view;
					}	 
				};
		expandableListView.setAdapter(adapter);
    }
    
    /**
     * Returns "group" and "child" lists that stay aligned by index: child.get(i) holds the rows
     * for group.get(i).
     */
    private Map<String, Object> getDownloadedItems() {
    	Map<String, Object> data = new HashMap<String, Object>();
		// The list is copied so removing empty groups does not shrink the reader's list. Each group
		// kept gets its own copy of its map below, so its count, box and checked stay this tab's.
		List<Map<String, String>> group = new ArrayList<Map<String, String>>(CYNaviAppEnvironment.getServerVersionReader().getGroupsCodeAndName());

		List<ArrayList<Map<String, String>>> child = new ArrayList<ArrayList<Map<String, String>>>();

		int i = 0;
		for (i = 0; i < group.size(); i++) {
			ArrayList<Map<String, String>> childListOfCurGroup = new ArrayList<Map<String, String>>();
			child.add(childListOfCurGroup);
		}
		
		// If no group has code "hot", getIndexOfCode returns -1 and child.get throws, so a nav
		// group must have been read.
		ArrayList<Map<String, String>> childListOfHotGroup = child.get(getIndexOfCode("hot", group));

		for (Map.Entry<String, UpdateItem> entry : CYNaviAppEnvironment.getVersionChecker().getUpdateItems().entrySet()) {
			UpdateItem item = entry.getValue();
			// Deleted items have localVersion set to "", which is what drops them on the next
			// rebuild.
			if (!"".equals(item.localVersion)) {
				// An item whose parentCode matches no group likewise gives -1 and makes child.get
				// throw.
				i = getIndexOfCode(item.parentCode, group);
				ArrayList<Map<String, String>> childListOfCurGroup = child.get(i);

				Map<String, String> itemMap = new HashMap<String, String>();
				itemMap.put("code", item.code);
				itemMap.put("name", item.name);
				itemMap.put("size", item.size);
				itemMap.put("box", "");
				itemMap.put("checked", "false");
				childListOfCurGroup.add(itemMap);
				
				// The same map object is added to both lists, so a hot city under province P
				// appears under P and under hot, and its checked value is shared by both rows.
				if (item.isHot)
					childListOfHotGroup.add(itemMap);
			}
		}

		// Walking backwards keeps unvisited indices valid while removing; e.g. groups A with 0
		// rows and B with 2 leave only B, with count "2".
		for (i = group.size() - 1; i >= 0; i--) {
			if (child.get(i).size() == 0) {
				group.remove(i);
				child.remove(i);
			} else {
				group.set(i, new HashMap<String, String>(group.get(i)));
				Map<String, String> curGroupMap = group.get(i);
				curGroupMap.put("count", child.get(i).size() + "");
				curGroupMap.put("box", "");
				curGroupMap.put("checked", "false");
			}
		}

		data.put("child", child);
		data.put("group", group);

		return data;
    }
    
    /**
     * Returns the first group whose code matches, or -1 when none does.
     */
    private int getIndexOfCode(String code, List<Map<String, String>> group) {
		for (int i = 0; i < group.size(); i++) {
			if (group.get(i).get("code").equals(code)) {
				return i;
			}
		}
		return -1;
	}
    
    private void setButtonListeners() {
    	Button btnSelect = (Button)findViewById(R.id.btn_select);
    	btnSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears every group and child check, so ShowMenu afterwards finds nothing
				// selected and hides the bar.
				for (Map<String, String> map : adapter.group) {
					map.put("checked", "false");
				}

				for (ArrayList<Map<String, String>> childListOfGroup : adapter.child) {
					for (Map<String, String> map : childListOfGroup) {
						map.put("checked", "false");
					}
				}

				adapter.notifyDataSetChanged();
				ShowMenu();
			}
		});
    	
    	Button btnDelete = (Button)findViewById(R.id.btn_delete);
    	btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.confirm(
					TabFirstActivity.this,
					"确认要删除吗？",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Groups and rows are walked from the end so removing entries does not
							// skip any not yet visited.
							for (int groupIndex = adapter.group.size() - 1; groupIndex >= 0; groupIndex--) {
								ArrayList<Map<String, String>> childListOfGroup = adapter.child.get(groupIndex);
								for (int i = childListOfGroup.size() - 1; i >= 0; i--) {
									Map<String, String> itemMap = childListOfGroup.get(i);
									if ("true".equals(itemMap.get("checked"))) {
										// A row whose code is "0" is never deleted, even when
										// checked.
										if (!"0".equals(itemMap.get("code"))) {
											String filename = CYNaviAppEnvironment.getCYNaviPaths().getLocalCityFileName(itemMap.get("code"));
											
											// The city file and the city folder are handled
											// independently; removing either one marks the item as
											// not installed and drops its rows from every group,
											// since hot rows share the same map.
											if (filename.length() > 0) {
												File cityFile = new File(CYNaviAppEnvironment.getCYNaviPaths().getMdbDirectory() + filename);
												if (cityFile.delete()) {
													UpdateItem item = CYNaviAppEnvironment.getVersionChecker().getUpdateItems().get(itemMap.get("code"));
													// Cleared localVersion keeps the item out of this
													// tab on the next rebuild; hasUpdate is set and
													// needToUpdate cleared.
													item.localVersion = "";
													item.hasUpdate = true;
													item.needToUpdate = false;
													
													for (ArrayList<Map<String, String>> rows : adapter.child)
														rows.remove(itemMap);
												}
											}
											
											File cityFolder = new File(CYNaviAppEnvironment.getCYNaviPaths().getMdbDirectory() + itemMap.get("code"));
											if (cityFolder.exists() && cityFolder.isDirectory()) {
												if (Utils.deleteDir(cityFolder)) {
													UpdateItem item = CYNaviAppEnvironment.getVersionChecker().getUpdateItems().get(itemMap.get("code"));
													item.localVersion = "";
													item.hasUpdate = true;
													item.needToUpdate = false;
													
													for (ArrayList<Map<String, String>> rows : adapter.child)
														rows.remove(itemMap);
												}
											}
										}
									}
								}
								
								// The count is refreshed after deletions, and an emptied group is
								// removed from both parallel lists at the same index.
								adapter.group.get(groupIndex).put("count", childListOfGroup.size() + "");
								
								if (childListOfGroup.size() == 0) {
									adapter.child.remove(groupIndex);
									adapter.group.remove(groupIndex);
								}
							}
	
							adapter.notifyDataSetChanged();
							
							MapActivity mapActivity = (MapActivity)getParent();
							// Refreshes the sibling tab registered as undownloaded so deleted
							// items show up there; it is null until that tab has been opened.
							BaseTabActivity tabActivity = (BaseTabActivity)mapActivity.getLocalActivityManager().getActivity("undownloaded");
							if (tabActivity != null)
								tabActivity.setAdapter();
							
							ShowMenu();
						}
					});
			}
		});
    	
    	Button btnUpdate = (Button)findViewById(R.id.btn_update);
    	btnUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        setAdapter();
				
				MapActivity mapActivity = (MapActivity)getParent();
				mapActivity.getTabHost().setCurrentTab(1);
				// The tab switch must come first so that the second tab's activity is started.
				TabSecondActivity tabSecondActivity = (TabSecondActivity)mapActivity.getLocalActivityManager().getActivity("downloading");
		        tabSecondActivity.setAdapter();
		        tabSecondActivity.ShowMenu();
				
				ShowMenu();
			}
		});
    	
    }
    
    @Override
    public void ShowMenu() {
	   	// Only child rows are counted; a checked group row adds nothing to selected.
	   	int selected = 0;
	   	boolean IsBottomSelected = false;
	   	
    	for (ArrayList<Map<String, String>> childListOfGroup : adapter.child) {
			for (Map<String, String> map : childListOfGroup) {
				if ("true".equals(map.get("checked"))) {
					selected++;
				}
			}
		}

		// With exactly one checked row, the bottom counts as selected only when that row is the
		// last child of the last group.
		if (selected == 1) {
			ArrayList<Map<String, String>> lastGroup = adapter.child.get(adapter.child.size() - 1);
			if ("true".equals(lastGroup.get(lastGroup.size() - 1).get("checked"))) {
				IsBottomSelected = true;
			}
		}
		
		else {
			// Otherwise, e.g. a collapsed last group of 3 rows that is checked with exactly 3 rows
			// checked overall, the bottom also counts as selected.
			if (adapter.group.size() > 0) {
				int lastGroupPosition = adapter.group.size() - 1;
				Map<String, String> lastGroupItemMap = adapter.group.get(lastGroupPosition);
				ArrayList<Map<String, String>>lastGroup = adapter.child.get(lastGroupPosition);
				if ("true".equals(lastGroupItemMap.get("checked")) && selected == lastGroup.size() && !expandableListView.isGroupExpanded(lastGroupPosition)) {
					IsBottomSelected = true;
				}
			}
		}
		
		// When the selection reaches the bottom, the list scrolls to its last position.
		if (selected >= 1) {
			bottomBar.setVisibility(View.VISIBLE);
			if (IsBottomSelected) {
				expandableListView.smoothScrollToPosition(expandableListView.getCount() - 1);
			}
		} else {
			bottomBar.setVisibility(View.GONE);
		}
    }
}
