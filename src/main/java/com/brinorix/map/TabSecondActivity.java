/*
 * Shows the download queue as an expandable list and moves its items one at a time through
 * download, unzip or install, and finish. setAdapter builds the rows from three sources: items the
 * version checker marks needToUpdate, codes passed in by the caller, and rows already in the
 * current list. startNewDownload then launches a DownloadThread for the first waiting row.
 * Progress and completion come back as messages on the handler, which updates the shared
 * UpdateItem status and, after a download completes or stops, starts the next waiting row. The
 * queued codes are written to the download log on every pause and read back in onCreate.
 */
package com.brinorix.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TabSecondActivity extends BaseTabActivity {

    /**
     * Rebuilt on every setAdapter call; addSelectedUpdateItem reads the previous instance to carry
     * statuses over, so it is null only before the first build.
     */
    private DownloadingExpandbleListAdapter adapter;
    public ExpandableListView lvObj;
    /**
     * Rows of the list, each a map holding the item's "code" and a "checked" flag; the status
     * itself lives on the shared UpdateItem.
     */
    private List<Map<String, String>> downloadItems;
    /**
     * Position of the single group left expanded, or -1 when none is.
     */
    private int currentExpandedGroupId;

    /**
     * Set in onDestroy so that messages arriving late from background threads are ignored.
     */
    private boolean isOnDestroy;

    /**
     * Code-to-status map assembled by setAdapter; later puts replace earlier ones, which is how an
     * existing row keeps its status instead of being reset to wait.
     */
    Map<String, Integer> historyStatus = new HashMap<String, Integer>();

    /**
     * Runs on the main thread and receives messages from the DownloadThread and UnzipThread
     * instances it is passed to; msg.obj carries the item code used to look up the UpdateItem.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (!isOnDestroy) {
                String itemCode = (String) msg.obj;
                UpdateItem item = CYNaviAppEnvironment.getVersionChecker()
                        .getUpdateItems().get(itemCode);
                // Progress messages update a row only while the activity is visible; when paused
                // they fall into the final else, match none of its branches, and are dropped.
                if (isResumed
                        && (msg.what == E.what.Downloading || msg.what == E.what.Installing)) {

                    item.status = (msg.what == E.what.Downloading) ? E.status.download : E.status.install;
                    adapter.refreshProgress(item.code);

                } else if (msg.what == E.what.StoreFailed) {
                    // A storage failure halts every download, not only the one that reported it.
                    stop();

                } else {
                    if (msg.what == E.what.DowloadComplete) { // apk直接安装，其它数据开始解压

                        // An apk is handed to the system package installer at once and leaves the
                        // queue; any other item is unzipped on a new UnzipThread, which reports
                        // back through this same handler.
                        if ("apk".equals(item.code)) {
                            // The file name in item.object is appended directly to the download
                            // directory string, with no separator added.
                            File apkfile = new File(CYNaviAppEnvironment
                                    .getCYNaviPaths().getDownloadDirectory()
                                    + item.object);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(
                                    Uri.parse("file://" + apkfile.toString()),
                                    "application/vnd.android.package-archive");
                            startActivity(intent);
                            adapter.remove(itemCode);
                            item.needToUpdate = false;
                            item.hasUpdate = false;
                            item.status = E.status.finish;

                        } else {
                            new UnzipThread(TabSecondActivity.this, handler,
                                    itemCode).start();
                            item.status = E.status.install;
                        }
                        item.completeSize = 0;

                        // Only one download runs at a time, so a completed or stopped item frees
                        // the slot for the next waiting row.
                        startNewDownload();

                    } else if (msg.what == E.what.DowloadStop) {

                        item.status = E.status.stop;
                        startNewDownload();

                    } else if (msg.what == E.what.InstallFailed) {

                        item.status = E.status.failed;

                    } else if (msg.what == E.what.InstallComplete) {
                        item.status = E.status.finish;
                        item.hasUpdate = false;
                        item.needToUpdate = false;
                        item.localVersion = item.serverVersion;
                        item.completeSize = 0;
                        adapter.remove(itemCode);

                        if ("apk".equals(item.code) || "res".equals(item.code)
                                || "skin".equals(item.code)) // apk或res或skin被更新，强制重新读版本信息
                            CYNaviAppEnvironment.getLocalVersionReader().reset();

                        // Refreshes the sibling "downloaded" tab so the finished item shows there;
                        // the parent must be a MapActivity.
                        MapActivity mapActivity = (MapActivity) getParent();
                        BaseTabActivity act = (BaseTabActivity) mapActivity
                                .getLocalActivityManager().getActivity("downloaded");
                        if (act != null)
                            act.setAdapter();

                        // 提示是否现在启动导航
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        // The prompt to start navigation appears only when no download or unzip
                        // thread is still running and the version checker reports it can run.
                        if (!DownloadThread.hasRunningThread()
                                && UnzipThread.getRunningNumber() == 0
                                && CYNaviAppEnvironment.getVersionChecker()
                                        .canRun())
                        {
                            Utils.confirm(TabSecondActivity.this,
                                    "已经下载完成了！",
                                    "启动导航",
                                    "继续下载",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            CYNaviAppEnvironment.startNaviActivity(TabSecondActivity.this);
                                            finish();
                                        }
                                    },
                                    null);
                        }
                    }
                    // Every status change outside the progress branch redraws the whole list, but
                    // only while the activity is visible.
                    if (isResumed)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("TabSecondActivity", "onCreate()");
        isOnDestroy = false;

        // The list is built in code rather than from a layout and wrapped in the inherited
        // mainLayout.
        lvObj = new ExpandableListView(this);
        mainLayout = new LinearLayout(TabSecondActivity.this);
        mainLayout.addView(lvObj);
        setContentView(mainLayout);

        // Codes saved on the last pause are treated as user selections, so they are queued again
        // as wait only if they still have an update.
        Set<String> history = getDownloadListFromLocal(); // 之前下载的
        setAdapter(history);
        currentExpandedGroupId = -1;

        lvObj.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                /*
                 * It can help to avoid scrolling too much if there is only one
                 * group expanded at a time. So an expanded current group will
                 * collapse the previous expanded group automatically.
                 */
                int last = currentExpandedGroupId;
                currentExpandedGroupId = groupPosition;
                // The bounds check skips the collapse when the list has been rebuilt with fewer
                // groups since the last expand.
                if (last != -1 && last < adapter.getGroupCount()) {
                    lvObj.collapseGroup(last);
                    Log.e("OnGroupExpandListener",
                            "last=" + last + ",  current="
                                    + groupPosition);
                    Log.e("OnGroupExpandListener",
                            "last="
                                    + adapter.getItemList().get(last)
                                            .get("code"));
                    Log.e("OnGroupExpandListener",
                            "current="
                                    + adapter.getItemList()
                                            .get(groupPosition).get("code"));
                }

            }
        });

        lvObj.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // The collapse triggered from the expand listener fires here with the old
                // position, which no longer matches, so the newly expanded group stays recorded.
                if (currentExpandedGroupId == groupPosition) {
                    currentExpandedGroupId = -1;
                }
            }
        });

    }

    /**
     * The order of the three adds matters: historical updates are put as wait, new selections as
     * wait, and current rows last with their live status. Example: a row already downloading that
     * is also needToUpdate ends with status download, not wait. createDownloadItems writes these
     * statuses back onto the UpdateItems before the adapter is replaced, and startNewDownload then
     * starts the first waiting row if nothing is downloading.
     */
    public void setAdapter(Set<String> userSelected) {
        historyStatus.clear();

        addNeedUpdateItem(); // 增加历史需要更新的(更新的)
        addNewUpdateItem(userSelected); // 增加新选择的(下载)
        addSelectedUpdateItem(); // 保留已在列表中的项及其状态

        createDownloadItems();
        sortDownloadItems();

        adapter = new DownloadingExpandbleListAdapter(TabSecondActivity.this,
                downloadItems);
        lvObj.setAdapter(adapter);
        startNewDownload();
    }

    @Override
    public void setAdapter() {
        // With no selection, only needToUpdate items and the current rows are kept.
        setAdapter(null);
    }

    private void addNeedUpdateItem() {
        for (Map.Entry<String, UpdateItem> entry : CYNaviAppEnvironment
                .getVersionChecker().getUpdateItems().entrySet()) {
            UpdateItem item = entry.getValue();
            if (item.needToUpdate) {
                historyStatus.put(item.code, E.status.wait);
            }
        }
    }

    private void addSelectedUpdateItem() {
        // Reads the rows of the adapter about to be replaced; on the first build it is null and
        // nothing is added.
        if (adapter != null)
            for (Map<String, String> itemMap : adapter.getItemList()) {
                UpdateItem item = CYNaviAppEnvironment.getVersionChecker()
                        .getUpdateItems().get(itemMap.get("code"));
                historyStatus.put(item.code, item.status);
            }
    }

    private void addNewUpdateItem(Set<String> userSelected) {
        if (userSelected != null) {
            for (String code : userSelected) {
                UpdateItem item = CYNaviAppEnvironment.getVersionChecker()
                        .getUpdateItems().get(code);
                // Selected codes whose item has no pending update are skipped.
                if (item.hasUpdate)
                    historyStatus.put(item.code, E.status.wait);
            }
        }
    }

    private void createDownloadItems() {
        downloadItems = new ArrayList<Map<String, String>>();
        // Rows come out in HashMap iteration order, which sortDownloadItems then corrects for the
        // special codes.
        for (Map.Entry<String, Integer> entry : historyStatus.entrySet()) {
            UpdateItem item = CYNaviAppEnvironment.getVersionChecker()
                    .getUpdateItems().get(entry.getKey());
            Map<String, String> itemMap = new HashMap<String, String>();
            itemMap.put("code", item.code);
            itemMap.put("checked", "true");
            // Applies the merged status to the shared UpdateItem that the adapter, handler and
            // startNewDownload read.
            item.status = entry.getValue();
            downloadItems.add(itemMap);
        }
    }

    /**
     * Moves the apk, res, skin and "0" rows to the front in that order and keeps the others in
     * their relative order. Each i-- re-examines the index that the following row has shifted
     * into. Inserting at 0 in reverse order gives the final order; for example [a, skin, apk, b]
     * becomes [apk, skin, a, b].
     */
    private void sortDownloadItems() {
        Map<String, String> tmpApk = null;
        Map<String, String> tmpRes = null;
        Map<String, String> tmpSkin = null;
        Map<String, String> tmpZero = null;
        for (int i = 0; i < downloadItems.size(); i++) {
            Map<String, String> itemMap = downloadItems.get(i);
            if ("apk".equals(itemMap.get("code"))) {
                downloadItems.remove(i--);
                tmpApk = itemMap;
            } else if ("res".equals(itemMap.get("code"))) {
                downloadItems.remove(i--);
                tmpRes = itemMap;
            } else if ("skin".equals(itemMap.get("code"))) {
                downloadItems.remove(i--);
                tmpSkin = itemMap;
            } else if ("0".equals(itemMap.get("code"))) {
                downloadItems.remove(i--);
                tmpZero = itemMap;
            }
        }
        if (tmpZero != null)
            downloadItems.add(0, tmpZero);
        if (tmpSkin != null)
            downloadItems.add(0, tmpSkin);
        if (tmpRes != null)
            downloadItems.add(0, tmpRes);
        if (tmpApk != null)
            downloadItems.add(0, tmpApk);
    }

    @Override
    public void ShowMenu() {

    }

    /**
     * Stops every download thread and marks each row stopped, except rows being installed or
     * already failed, which keep their status.
     */
    private void stop() {
        DownloadThread.stopAll();
        for (Map<String, String> map : adapter.getItemList()) {
            String itemCode = map.get("code");
            UpdateItem item = CYNaviAppEnvironment.getVersionChecker()
                    .getUpdateItems().get(itemCode);
            int iStatus = item.status;
            if (E.status.install != iStatus && E.status.failed != iStatus) {
                item.status = E.status.stop;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts at most one download, for the first row in list order whose status is wait, so
     * sortDownloadItems decides what goes first. It does nothing while any download thread runs,
     * and marks the chosen row download at once so a later call skips it.
     */
    public void startNewDownload() {

        if (!DownloadThread.hasRunningThread()) {
            for (Map<String, String> map : adapter.getItemList()) {
                String itemCode = map.get("code");
                UpdateItem item = CYNaviAppEnvironment.getVersionChecker()
                        .getUpdateItems().get(itemCode);
                if (item.status == E.status.wait) {
                    DownloadThread.runNewDownloadThread(this, handler,
                            itemCode);
                    item.status = E.status.download;
                    break;
                }
            }
        }
    }

    /**
     * Replaces the log with each row's code written by writeUTF in list order, the format
     * getDownloadListFromLocal reads back; any exception is only printed.
     */
    private void saveDownloadListToLocal() {
        try {
            File file = new File(CYNaviAppEnvironment.getCYNaviPaths()
                    .getDownloadLogPath());
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists())
                file.createNewFile();

            FileOutputStream fstream = new FileOutputStream(file);
            DataOutputStream dstream = new DataOutputStream(fstream);
            for (Map<String, String> map : adapter.getItemList()) {
                String code = map.get("code");
                UpdateItem item = CYNaviAppEnvironment.getVersionChecker()
                        .getUpdateItems().get(code);
                dstream.writeUTF(item.code);
                dstream.flush();
            }
            fstream.close();
            dstream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads writeUTF strings while the stream reports bytes available; a missing file gives an
     * empty set, and a read error returns whatever codes were read before it.
     */
    private Set<String> getDownloadListFromLocal() {

        Set<String> downloadSet = new HashSet<String>();
        try {
            File file = new File(CYNaviAppEnvironment.getCYNaviPaths()
                    .getDownloadLogPath());
            if (file.exists()) {

                FileInputStream fstream = new FileInputStream(file);
                DataInputStream dstream = new DataInputStream(fstream);
                while (dstream.available() > 0) {
                    String code = dstream.readUTF();
                    downloadSet.add(code);
                }
                fstream.close();
                dstream.close();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return downloadSet;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.e("TabSecondActivity", "onRestart()");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("TabSecondActivity", "onStart()");
    }

    /**
     * True between onResume and onPause; the handler checks it before touching the list.
     */
    private boolean isResumed;

    @Override
    public void onResume() {
        super.onResume();
        Log.e("TabSecondActivity", "onResume()");
        isResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("TabSecondActivity", "onPause()");
        isResumed = false;
        // Saving here lets onCreate restore the queue the next time the activity is created.
        saveDownloadListToLocal();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("TabSecondActivity", "onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the threads are stopped so any message they post afterwards is ignored by the
        // handler.
        isOnDestroy = true;

        stopBackgroundThreads();

        Log.e("TabSecondActivity", "onDestroy()");
    }

    private void stopBackgroundThreads() {
        DownloadThread.stopAll();
        UnzipThread.stopAll();
        try {
            Thread.sleep(0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
