/*
 * List adapter for downloadable items. Each row is a string map carrying at least "code" and
 * "checked". The row's progress and status come from the version checker's update items, looked up
 * by that code. Clicking a row's checkbox writes the new state back into the row map and asks the
 * hosting activity to show its menu.
 */
package com.brinorix.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import yf.navi.R;

public class DownloadAdapter extends BaseAdapter {

	private Context context; 
	private List<Map<String, String>> mDownloadItems;

	public DownloadAdapter(Context c, List<Map<String, String>> doItems) {
		this.context = c;
		mDownloadItems = doItems;
	}

	public List<Map<String, String>> getItemList() {
		return mDownloadItems;
	}

	/**
	 * Removes only the first row whose code matches. An unknown code leaves the list unchanged.
	 */
	public void remove(String code) {
	
		List<Map<String, String>> items = mDownloadItems;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).get("code").equals(code)) {
				items.remove(i);
				break;
			}
		}
	}

	/**
	@see android.widget.ListAdapter#getView(int, android.view.View,android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Recycled row views are reused, so every field below is reset for the current position.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.downloadlist, null);
		}
		List<Map<String, String>> items = mDownloadItems;
		Map<String, String> map = items.get(position);
		String visitcode = map.get("code");
		UpdateItem item = CYNaviAppEnvironment
				.getVersionChecker().getUpdateItems().get(visitcode);

		ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.progress);
		// Sizes are stored as strings. Example: size "2048000" and completeSize 512000 give
		// percent 0.25, a bar at 25 and the label "25%". A total of zero keeps the percent at 0.
		long totalSize = Long.parseLong(item.size);
		// Install and failed are measured against unzipSize instead of the download size.
		if(item.status==E.status.install||item.status==E.status.failed)
		{
			totalSize = Long.parseLong(item.unzipSize);
		}
		double percent = 0.0;
		if (totalSize > 0) {
			percent = (double)item.completeSize / totalSize;
		}
		pb.setProgress((int) (percent*100));
		TextView sizeTxt = (TextView) convertView.findViewById(R.id.txt_size);
		sizeTxt.setText(Utils.FormatFileSize(item.size));
		
		// Once there is any progress, the percentage replaces the formatted size, with ".00"
		// dropped, so 25.00 shows as "25" while 33.33 stays "33.33".
		if(percent>0)
		{
			DecimalFormat format=new DecimalFormat("0.00"); 
			String perStr=format.format(percent*100);
			sizeTxt.setText(perStr.replace(".00", "")+"%");
		}
		// The install and failed labels are set last, so they override the size or percent text.
		if(item.status==E.status.install)
		{
			sizeTxt.setText("安装中..");
		}
		if(item.status==E.status.failed)
		{
			sizeTxt.setText("安装失败");
		}
		CheckBox cb = (CheckBox) convertView.findViewById(R.id.box_select);
		// The position is stored on the checkbox so the listener reads the row it currently shows,
		// even after the view is recycled.
		cb.setTag(R.id.box_select, position);
		cb.setChecked(Boolean.parseBoolean(map.get("checked")));
		cb.setOnClickListener(new View.OnClickListener() {
           
			@Override
			public void onClick(View v) {

				int off = (Integer) v.getTag(R.id.box_select);
				String code = mDownloadItems.get(off).get("code");
				// The res, skin and apk rows are forced back to checked, so the user cannot
				// deselect them.
				if ("res".equals(code) || "skin".equals(code)
						|| "apk".equals(code)) {
                   ((CheckBox)v).setChecked(true);
				}
				mDownloadItems.get(off).put("checked", ((CheckBox) v).isChecked() + "");
				// The context passed to the constructor must be a BaseTabActivity, or this cast
				// throws.
				BaseTabActivity act= (BaseTabActivity)context;
				if(act != null)
				{
					act.ShowMenu();
				}
			}
		});
		
		return convertView;
	}

	@Override
	public int getCount() {
		return mDownloadItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mDownloadItems.get(position);
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

}
