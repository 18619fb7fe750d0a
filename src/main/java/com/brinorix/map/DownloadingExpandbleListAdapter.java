/*
 * Backs the expandable list of active downloads. Each group is a map whose "code" entry is used by
 * getUpdateItem to fetch the shared UpdateItem from the version checker, so status, sizes and
 * progress come from that item and not from the map. A group is drawn with a collapsed or an
 * expanded layout; the expanded one adds buttons whose visibility depends on the status and on
 * needToUpdate. One shared click listener reads the group position from each button's tag, changes
 * the item's status, drives DownloadThread or the activity, then invalidates the list. Each group
 * has one child, a plain line view.
 */
package com.brinorix.map;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yf.navi.R;

public class DownloadingExpandbleListAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	private List<Map<String, String>> groupData;
	private Map<String, View> groupViews;
	private Activity activity;

	public DownloadingExpandbleListAdapter(Activity activity, List<Map<String, String>> groupData) {
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
		this.groupData = groupData;
		groupViews = new HashMap<String, View>();
	}

	public List<Map<String, String>> getItemList() {
		return groupData;
	}

	/**
	 * Removes only the first group whose code matches; an unknown code changes nothing.
	 */
	public void remove(String code) {
		List<Map<String, String>> items = groupData;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).get("code").equals(code)) {
				items.remove(i);
				break;
			}
		}
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		UpdateItem item = getUpdateItem(groupPosition);
		int layoutId = isExpanded ? R.layout.downloadlist_expanded : R.layout.downloadlist_collapsed;
		// The view id is set to the layout id, so a recycled view from the other layout is
		// re-inflated instead of reused.
		if (convertView == null || convertView.getId() != layoutId) {
			convertView = inflater.inflate(layoutId, parent, false);
			convertView.setId(layoutId);
		}
		setGroupViewStatus(convertView, item);
		if (isExpanded) {
			setButtons(convertView, item, groupPosition);
		}
		return convertView;
	}

	private void setGroupViewStatus(View groupView, UpdateItem item) {
		TextView statusTextView = (TextView) groupView.findViewById(R.id.txt_status);
		// Statuses without a case here, such as finish or pause, keep whatever text the recycled
		// view already had and are logged.
		switch (item.status) {
		case E.status.stop:
			statusTextView.setText("暂停中");
			break;
		case E.status.wait:
			statusTextView.setText("等待下载");
			break;
		case E.status.download:
			statusTextView.setText("下载中");
			break;
		case E.status.install:
			statusTextView.setText("安装中");
			break;
		case E.status.failed:
			statusTextView.setText("安装失败");
			break;
		default:
			Log.e("item.status", item.status + "");
		}

		TextView nameTextView = (TextView) groupView.findViewById(R.id.txt_name);
		nameTextView.setText(item.name);
		if (item.needToUpdate) {
			nameTextView.setTextColor(0xffff8800);
		} else {
			nameTextView.setTextColor(Color.WHITE);
		}

		ProgressBar progressBar = (ProgressBar) groupView.findViewById(R.id.progress);
		double progress = 0;
		// The total is the download size, or unzipSize while installing or failed, so progress
		// measures unpacking in those states.
		long totalSize = Long.parseLong(item.size);
		if (item.status == E.status.install || item.status == E.status.failed) {
			totalSize = Long.parseLong(item.unzipSize);
		}
		// A zero total leaves progress at 0 and avoids dividing by zero.
		if (totalSize > 0) {
			progress = (double) item.completeSize / totalSize;
		}
		// For example 2500000 of 10000000 bytes gives 0.25 and a bar at 25.
		progressBar.setProgress((int) (progress * 100));

		TextView sizeTextView = (TextView) groupView.findViewById(R.id.txt_size);
		sizeTextView.setText(Utils.FormatFileSize(item.size));
		if (progress > 0) {
			// 25.0 formats as "25.00" and becomes "25%", while 25.37 stays "25.37%"; until
			// progress is above zero the formatted file size shows instead.
			sizeTextView.setText(new DecimalFormat("0.00").format(progress * 100).replace(".00", "") + "%");
		}
		// Install and failed states show no size or percentage text.
		if (item.status == E.status.install || item.status == E.status.failed) {
			sizeTextView.setText("");
		}
	}

	/**
	 * Items with needToUpdate hide cancel, and stop while downloading, and show a hint in their
	 * place.
	 */
	private void setButtons(View groupView, UpdateItem item, int groupPosition) {
		Button startDownload = (Button) groupView.findViewById(R.id.start_download);
		Button stopDownload = (Button) groupView.findViewById(R.id.stop_download);
		Button cancelDownload = (Button) groupView.findViewById(R.id.cancel_download);
		Button reDownload = (Button) groupView.findViewById(R.id.re_download);
		TextView hintText = (TextView) groupView.findViewById(R.id.hint_text);
		hintText.setVisibility(View.GONE);
		switch (item.status) {
		case E.status.stop:
			startDownload.setVisibility(View.VISIBLE);
			stopDownload.setVisibility(View.GONE);
			if (item.needToUpdate) {
				hintText.setText("必须下载此项才能运行导航软件");
				hintText.setVisibility(View.VISIBLE);
				cancelDownload.setVisibility(View.GONE);
			} else {
				cancelDownload.setVisibility(View.VISIBLE);
			}
			reDownload.setVisibility(View.GONE);
			break;
		case E.status.wait:
			startDownload.setVisibility(View.GONE);
			stopDownload.setVisibility(View.GONE);
			if (item.needToUpdate) {
				hintText.setText("必须安装此项才能运行导航软件");
				hintText.setVisibility(View.VISIBLE);
				cancelDownload.setVisibility(View.GONE);
			} else {
				cancelDownload.setVisibility(View.VISIBLE);
			}
			reDownload.setVisibility(View.GONE);
			break;
		case E.status.download:
			startDownload.setVisibility(View.GONE);
			if (item.needToUpdate) {
				hintText.setText("必须安装此项才能运行导航软件");
				hintText.setVisibility(View.VISIBLE);
				stopDownload.setVisibility(View.GONE);
				cancelDownload.setVisibility(View.GONE);
			} else {
				stopDownload.setVisibility(View.VISIBLE);
				cancelDownload.setVisibility(View.VISIBLE);
			}
			reDownload.setVisibility(View.GONE);
			break;
		case E.status.install:
			startDownload.setVisibility(View.GONE);
			stopDownload.setVisibility(View.GONE);
			cancelDownload.setVisibility(View.GONE);
			reDownload.setVisibility(View.GONE);
			hintText.setText("此项安装中不可以操作");
			hintText.setVisibility(View.VISIBLE);
			break;
		case E.status.failed:
			startDownload.setVisibility(View.GONE);
			stopDownload.setVisibility(View.GONE);
			cancelDownload.setVisibility(View.GONE);
			reDownload.setVisibility(View.VISIBLE);
			break;
		default:
			Log.e("item.status", item.status + "");
		}

		startDownload.setOnClickListener(buttonListener);
		stopDownload.setOnClickListener(buttonListener);
		cancelDownload.setOnClickListener(buttonListener);
		reDownload.setOnClickListener(buttonListener);

		// The listener relies on this tag to find the item, so it must be the position at bind
		// time.
		startDownload.setTag(Integer.valueOf(groupPosition));
		stopDownload.setTag(Integer.valueOf(groupPosition));
		cancelDownload.setTag(Integer.valueOf(groupPosition));
		reDownload.setTag(Integer.valueOf(groupPosition));
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		// Every group has exactly one child and it carries no data, so a recycled view is returned
		// as is.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.line, parent, false);
		}
		return convertView;
	}

	public UpdateItem getUpdateItem(int groupPosition) {
		String itemCode = groupData.get(groupPosition).get("code");
		return CYNaviAppEnvironment.getVersionChecker().getUpdateItems().get(itemCode);
	}

	/**
	 * Returns -1 when no group has the code.
	 */
	public int getItemPosition(String code) {
		for (int i = 0; i < groupData.size(); i++) {
			if (groupData.get(i).get("code").equals(code)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Start and re-download both mark the item as waiting and let TabSecondActivity start the next
	 * download.
	 */
	View.OnClickListener buttonListener = new View.OnClickListener() {
		public void onClick(View v) {
			int groupPosition = ((Integer) v.getTag()).intValue();
			UpdateItem item = getUpdateItem(groupPosition);
			switch (v.getId()) {
			case R.id.start_download:
				item.status = E.status.wait;
				((TabSecondActivity) activity).startNewDownload();
				break;
			case R.id.stop_download:
				item.status = E.status.stop;
				// Status is set to stop first; the thread then ends and reports DowloadStop.
				DownloadThread.stopEx(item.code);
				break;
			case R.id.cancel_download:
				// Cancel stops the thread, drops the group at the tagged position and rebuilds the
				// "downloaded" and "undownloaded" tabs through the parent TabActivity, skipping a
				// tab not yet created.
				DownloadThread.stopEx(item.code);
				DownloadingExpandbleListAdapter.this.groupData.remove(groupPosition);
				LocalActivityManager localActivityManager = ((TabActivity) activity.getParent()).getLocalActivityManager();
				BaseTabActivity baseTabActivity = ((BaseTabActivity) localActivityManager.getActivity("downloaded"));
				if(baseTabActivity != null){
					baseTabActivity.setAdapter();
				}
				baseTabActivity = ((BaseTabActivity) localActivityManager.getActivity("undownloaded"));
				if(baseTabActivity != null){
					baseTabActivity.setAdapter();
				}
				break;
			case R.id.re_download:
				item.status = E.status.wait;
				((TabSecondActivity) activity).startNewDownload();
				break;
			}
			// Invalidating rebinds every group, so tags and button states match the changed list.
			DownloadingExpandbleListAdapter.this.notifyDataSetInvalidated();
		}
	};

	/**
	 * The code is ignored; every visible group is redrawn.
	 */
	public void refreshProgress(String code) {
		notifyDataSetChanged();
	}

	public int getGroupCount() {
		return groupData.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public Object getGroup(int groupPosition) {
		return groupData.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
