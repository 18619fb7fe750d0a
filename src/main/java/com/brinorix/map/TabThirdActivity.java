/*
 * Lists items that have a server update but are not yet queued, grouped by the server's groups,
 * with a "hot" group that repeats every item flagged isHot. getUndownloadedItems builds the group
 * and child lists that setAdapter hands to MapExpandableListAdapter, and ShowMenu sums the checked
 * sizes into the bottom bar. The download button removes checked rows and passes their codes to
 * the "downloading" tab, switching to it. When an item's major version differs from the installed
 * app's, the button instead prompts or reports and rebuilds the list.
 */
package com.brinorix.map;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import yf.navi.R;

public class TabThirdActivity extends BaseTabActivity {

    /**
     * Its group and child lists are changed in place by both buttons and read by ShowMenu, so
     * every change must be followed by notifyDataSetChanged.
     */
    private MapExpandableListAdapter adapter;
    /**
     * Hidden until ShowMenu counts at least one checked item.
     */
    private View bottomBar;
    public ExpandableListView expandableListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("TabThirdActivity", "onCreate()");

        setContentView(R.layout.tabmenu3);
        expandableListView = (ExpandableListView) findViewById(R.id.expandable_list);
        bottomBar = findViewById(R.id.bar);
        bottomBar.setVisibility(View.GONE);

        setButtonListeners();
        setAdapter();

        expandableListView
                .setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                    @Override
                    public boolean onGroupClick(ExpandableListView parent,
                            View v, int groupPosition, long id) {
                        // Syncs the row checkbox with the group's "checked" value; returning true
                        // consumes the click, so a group whose only child carries the group's own
                        // name never expands.
                        CheckBox box = (CheckBox) v.findViewById(R.id.box_select);
                        box.setChecked(Boolean.parseBoolean(adapter.group.get(
                                groupPosition).get("checked")));
                        return (adapter.child.get(groupPosition).size() == 1 && adapter.group
                                .get(groupPosition)
                                .get("name")
                                .equals(adapter.child.get(groupPosition).get(0)
                                        .get("name")));
                    }
                });
    }

    @Override
    public void setAdapter() {

        Map<String, Object> undownloadedItems = getUndownloadedItems();

        // Group rows bind "name", "count" and "box" and child rows bind "name", "size" and "box"
        // to the matching views in order.
        adapter = new MapExpandableListAdapter(
                TabThirdActivity.this,
                (List<Map<String, String>>) undownloadedItems.get("group"),
                R.layout.group, new String[] { "name", "count", "box" },
                new int[] { R.id.txt_name, R.id.txt_count, R.id.box_select },
                (List<ArrayList<Map<String, String>>>) undownloadedItems
                        .get("child"), R.layout.child, new String[] { "name",
                        "size", "box" }, new int[] { R.id.txt_name,
                        R.id.txt_size, R.id.box_select }) {
        };
        expandableListView.setAdapter(adapter);
    }

    /**
     * 获取有更新但尚未加入下载的项，按分组整理
     * 
     */
    private Map<String, Object> getUndownloadedItems() {
        // The server's group list is copied so the removals below leave the reader's list alone;
        // each surviving group map is copied too before it is changed.
        Map<String, Object> undownloadedItems = new HashMap<String, Object>();
        List<Map<String, String>> groupList = new ArrayList<Map<String, String>>(
                CYNaviAppEnvironment.getServerVersionReader()
                        .getGroupsCodeAndName());
        List<ArrayList<Map<String, String>>> childList = new ArrayList<ArrayList<Map<String, String>>>();
        for (int i = 0; i < groupList.size(); i++) {
            ArrayList<Map<String, String>> childListOfCurGroup = new ArrayList<Map<String, String>>();
            childList.add(childListOfCurGroup);
        }

        // The server's groups must include one with code "hot", since its index is used directly.
        ArrayList<Map<String, String>> childListOfHotGroup = childList
                .get(getIndexOfCode("hot", groupList));

        for (Map.Entry<String, UpdateItem> entry : CYNaviAppEnvironment
                .getVersionChecker().getUpdateItems().entrySet()) {
            UpdateItem item = entry.getValue();
            // needToUpdate items are queued by the downloading tab on its own, and items without
            // an update have nothing to fetch.
            if (item.needToUpdate)
                continue;
            if (!item.hasUpdate)
                continue;

            // Each item's parentCode must match one of the server's group codes.
            int i = getIndexOfCode(item.parentCode, groupList);
            ArrayList<Map<String, String>> childListOfCurGroup = childList
                    .get(i);
            Map<String, String> itemMap = new HashMap<String, String>();
            itemMap.put("code", item.code);
            itemMap.put("name", item.name);
            itemMap.put("size", item.size);
            itemMap.put("box", "");
            itemMap.put("checked", "false");

            childListOfCurGroup.add(itemMap);
            // A hot item shares the same map in both lists, so checking it in one place checks it
            // in the other; ShowMenu counts each code once for this reason.
            if (item.isHot)
                childListOfHotGroup.add(itemMap);
        }

        // Walks backward so that removing an empty group does not shift the indexes still to
        // visit. Example: groups [hot, A, B] with child counts [1, 0, 2] become [hot, B] with
        // "count" values "1" and "2".
        for (int i = groupList.size() - 1; i >= 0; i--) {
            if (childList.get(i).size() == 0) {
                groupList.remove(i);
                childList.remove(i);

            } else {
                groupList.set(i, new HashMap<String, String>(groupList.get(i)));
                Map<String, String> curGroupMap = groupList.get(i);
                curGroupMap.put("count", childList.get(i).size() + "");
                curGroupMap.put("box", "");
                curGroupMap.put("checked", "false");
            }
        }
        undownloadedItems.put("child", childList);
        undownloadedItems.put("group", groupList);

        return undownloadedItems;
    }

    /**
     * Linear search on "code"; returns -1 when no group matches.
     */
    private int getIndexOfCode(String code,
            List<Map<String, String>> groupList) {
        for (int i = 0; i < groupList.size(); i++) {
            if (groupList.get(i).get("code").equals(code))
                return i;
        }
        return -1;
    }

    private void setButtonListeners() {
        // “下载”按钮事件处理
        Button btnDownload = (Button) findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Groups and children are walked from the end so rows removed mid-loop do
                        // not shift those not yet visited. selectedCodes is a set, so an item
                        // taken through both its own group and the hot group is passed on once.
                        int selectedCount = 0;
                        Set<String> selectedCodes = new HashSet<String>();
                        int apkBigVersion = CYNaviAppEnvironment.getLocalVersionReader().getApkBigVersion();
                        for (int groupIndex = adapter.group.size() - 1; groupIndex >= 0; groupIndex--) {
                            ArrayList<Map<String, String>> childListOfGroup = adapter.child.get(groupIndex);
                            for (int i = childListOfGroup.size() - 1; i >= 0; i--) {
                                Map<String, String> itemMap = childListOfGroup.get(i);
                                UpdateItem item = CYNaviAppEnvironment
                                        .getVersionChecker().getUpdateItems()
                                        .get(itemMap.get("code"));
                                // The major version is the part of serverVersion before the first
                                // dot; for example "3.1.7" gives 3, which is compared with the
                                // installed app's major version.
                                int bigVersion = Integer.parseInt(item.serverVersion.split("\\.")[0]);
                                // Code "0" is taken whenever its size is positive, even if
                                // unchecked.
                                if (("true".equals(itemMap.get("checked")) || "0".equals(itemMap.get("code")))
                                        && Long.parseLong(item.size) > 0) {
                                    // When server data is newer than the app, the selection so far
                                    // is dropped and nothing is sent to the downloading tab.
                                    if (apkBigVersion<bigVersion){
                                        Utils.updateMsg(TabThirdActivity.this);//更新APK
                                        setAdapter();// 已取出的项放回列表
                                        ShowMenu();
                                        return;
                                    }
                                    // When server data is older than the app, the item's name
                                    // (URL-encoded) and the app's major version are sent through
                                    // Utils.accessUrl, and the list is rebuilt.
                                    if (apkBigVersion > bigVersion) {
                                        Toast.makeText(
                                                TabThirdActivity.this,
                                                itemMap.get("name")
                                                        + "的数据正在升级中，请稍后下载",
                                                Toast.LENGTH_LONG).show();
                                        itemMap.put("navi", apkBigVersion + "");
                                        itemMap.put("cityname",
                                                URLEncoder.encode(itemMap
                                                        .get("name")));
                                        Utils.accessUrl(itemMap);
                                        setAdapter();
                                        ShowMenu();
                                        return;
                                    }
                                    selectedCodes.add(item.code);
                                    childListOfGroup.remove(itemMap);
                                    selectedCount++;
                                }
                            }
                            // Keeps the group's count in step with its remaining children, and a
                            // group emptied here is removed.
                            adapter.group.get(groupIndex).put("count", childListOfGroup.size() + "");
                            if (childListOfGroup.size() == 0) {
                                adapter.child.remove(groupIndex);
                                adapter.group.remove(groupIndex);
                            }
                        }

                        // Switches to tab index 1 and hands the codes to the "downloading" tab,
                        // which queues each one as wait if it still has an update.
                        if (selectedCount != 0) {
                            ShowMenu();
                            adapter.notifyDataSetChanged();
                            MapActivity mapActivity = (MapActivity) getParent();
                            mapActivity.getTabHost().setCurrentTab(1);
                            TabSecondActivity tabSecondActivity = (TabSecondActivity) mapActivity
                                    .getLocalActivityManager().getActivity("downloading");
                            tabSecondActivity.setAdapter(selectedCodes);
                            tabSecondActivity.ShowMenu();
                        }
                    }
                });

        // “取消”按钮事件处理
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears every check mark without removing rows, then ShowMenu hides the bar since
                // nothing is selected.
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
    }

    @Override
    public void ShowMenu() {
        // Counts each checked child once per code by matching against a comma-joined string.
        // Example: with selectedCodes "12,34," the test looks for ",34," in ",12,34,", so a hot
        // duplicate of 34 is skipped.
        long filesize = 0;
        int selected = 0;
        boolean IsBottomSelected = false;
        String selectedCodes = "";
        for (ArrayList<Map<String, String>> childListOfGroup : adapter.child) {
            for (Map<String, String> itemMap : childListOfGroup) {
                if ("true".equals(itemMap.get("checked"))
                        && ("," + selectedCodes).indexOf("," + itemMap.get("code") + ",") == -1) {
                    filesize = filesize + Long.parseLong(itemMap.get("size"));
                    selected++;
                    selectedCodes += itemMap.get("code") + ",";
                }
            }
        }

        // Decides whether to scroll to the end of the list. With one selection, that happens when
        // the last child of the last group is checked. Otherwise it happens when the last group is
        // checked, is collapsed, and the selection count equals its child count.
        if (selected == 1) {
            List<Map<String, String>> lastGroup = adapter.child
                    .get(adapter.child.size() - 1);
            Map<String, String> lastItemMap = lastGroup
                    .get(lastGroup.size() - 1);
            if ("true".equals(lastItemMap.get("checked")))
                IsBottomSelected = true;
        } else if (adapter.group.size() > 0) {
            int lastGroupPosition = adapter.group.size() - 1;
            Map<String, String> lastGroupItemMap = adapter.group
                    .get(lastGroupPosition);
            List<Map<String, String>> lastGroup = adapter.child
                    .get(lastGroupPosition);
            if ("true".equals(lastGroupItemMap.get("checked"))
                    && selected == lastGroup.size()
                    && !expandableListView.isGroupExpanded(lastGroupPosition))
                IsBottomSelected = true;
        }
        TextView showText = (TextView) findViewById(R.id.txt_show);
        // The summed byte count is passed as a string to Utils.FormatFileSize for display.
        showText.setText(selected + "个城市 " + "共" + Utils.FormatFileSize(filesize + ""));

        if (selected > 0) {
            bottomBar.setVisibility(View.VISIBLE);
            if (IsBottomSelected)
                expandableListView.smoothScrollToPosition(expandableListView
                        .getCount() - 1);
        } else
            bottomBar.setVisibility(View.GONE);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.e("TabThirdActivity", "onRestart()");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("TabThirdActivity", "onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("TabThirdActivity", "onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("TabThirdActivity", "onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("TabThirdActivity", "onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("TabThirdActivity", "onDestroy()");
    }
}
