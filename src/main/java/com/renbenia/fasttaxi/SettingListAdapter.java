/*
 * Supplies the rows of the settings list from the setting_options string array, each with the
 * drawable named "icon" plus its position. Row 4 adds the count given to the constructor, and row
 * 6 shows a toggle bound to AppCore.currentUser.isPushVoiceOn. Flipping the toggle updates the
 * flag at once, then a worker thread posts it to the server and stores it in preferences.
 */
package com.renbenia.fasttaxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obdavio.lib.AppCore;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SettingListAdapter extends BaseAdapter {
	// parent context
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<String> mStrArr;
	/**
	 * Shown on row 4 only when above zero; it does not change the row count.
	 */
	private int mCount;

	public SettingListAdapter(Context context, int count) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);

		mStrArr = new ArrayList<String>();
		mCount = count;

		// load the option labels
		String[] strArr = mContext.getResources().getStringArray(
				R.array.setting_options);

		for (String s : strArr) {
			mStrArr.add(s);
		}
	}

	@Override
	public int getCount() {
		// The row count is the number of labels in the array.
		return mStrArr.size();
	}

	@Override
	public Object getItem(int position) {
		return mStrArr.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View rowView = v;
		// Android may pass back a row used earlier, so the toggle's visibility is reset in every
		// branch below and its listener in the row 6 branch.
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.list_cell_setting_list, null);
		}
		
		TextView txt = (TextView) rowView.findViewById(R.id.textViewOutRecordDate);
		ToggleButton soundSwitch = (ToggleButton) rowView.findViewById(R.id.switchSound);
		
		if (rowView != null) {
			txt.setTextColor(mContext.getResources().getColor(R.color.white));
		}

		ImageView icon = (ImageView) rowView.findViewById(R.id.imageView1);

		// Position 3, for example, resolves the drawable named icon3 in this package.
		icon.setImageResource(mContext.getResources().getIdentifier("icon" + position, "drawable", mContext.getPackageName()));	

		// With mCount 5 the row reads "<label> (5)"; with 0 it falls to the plain branch below.
		if (position == 4 && mCount > 0) {
			txt.setText(mStrArr.get(position) + " (" + mCount + ")");
			soundSwitch.setVisibility(View.GONE);
		} else if (position == 6) {
			// Row 6 needs AppCore.currentUser set, as it reads and writes its flag.
			Log.d("testing now 2", "switch 2=" + AppCore.currentUser.isPushVoiceOn);
			txt.setText(mStrArr.get(position));
			soundSwitch.setVisibility(View.VISIBLE);
			// The old listener is removed first, so setting the state from the model does not fire
			// it and post a change.
			soundSwitch.setOnCheckedChangeListener(null);
			soundSwitch.setChecked(AppCore.currentUser.isPushVoiceOn != 0);
			soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			        AppCore.currentUser.isPushVoiceOn = isChecked ? 1 : 0;
			        Log.d("AppCore.currentUser.isPushVoiceOn", "AppCore.currentUser.isPushVoiceOn=" + AppCore.currentUser.isPushVoiceOn);
			        // the thread keeps its own reference: MainActivity.onDestroy clears the shared one
			        final User user = AppCore.currentUser;
	
					new Thread(new Runnable() {
						public void run() {
			
							List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
							parameterList.add(new BasicNameValuePair("user_id",
									user.userId));
							parameterList.add(new BasicNameValuePair("is_push_voice_on",
									String.valueOf(user.isPushVoiceOn)));
			
								// The reply is ignored; the preference is stored whether or not
								// the post succeeds.
								AppCore.getHTTPPostContent(
										"https://booking.example/app/voice_switch.php",
										parameterList);
								
								SharedPreferences pre = MainActivity.act.getSharedPreferences("com.renbenia.fasttaxi",
				    					Context.MODE_PRIVATE);
				    			SharedPreferences.Editor preEditor = pre.edit();
				    			// Stored as 1 or 0 in the same preference file the profile screen
				    			// and logout use.
				    			preEditor.putInt("isPushVoiceOn", user.isPushVoiceOn);
				    			preEditor.commit();
								
								Log.d("testing now", "switch=" + user.isPushVoiceOn);
						}
					}).start();
			    }
			});
		}
		else {
			txt.setText(mStrArr.get(position));
			soundSwitch.setVisibility(View.GONE);
		}
		
		return rowView;
	}
}
