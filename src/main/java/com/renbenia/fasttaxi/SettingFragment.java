/*
 * Shows and edits the signed-in user's profile. refreshInfo fetches the profile on a worker thread
 * and posts the values into the form through processDoneHandler. The submit button sends the
 * edited name, password and phone with AppCore.currentUser.userId on another worker thread. On
 * success, changeDoneHandler copies those values into AppCore.currentUser and the saved
 * preferences, then reloads the form. The static logout notifies the server in the background
 * while it blanks the saved preferences and opens LoginActivity through MainActivity.act; network
 * calls run off the main thread and view updates are posted back through a handler.
 */
package com.renbenia.fasttaxi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.lib.AppCore;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;

public class SettingFragment extends Fragment {

	/**
	 * Created with the fragment, so it posts to the looper of the constructing thread; refreshInfo
	 * sends its form updates through it because views may only be touched on the thread that owns
	 * them.
	 */
	Handler processDoneHandler = new Handler();
	/**
	 * Bound the same way; it carries the submit reply back so the toasts, dialog and form are
	 * touched on that thread.
	 */
	Handler changeDoneHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_setting,
				container, false);
		
		// The fetch starts before the listeners are set, and when its reply arrives it overwrites
		// whatever the fields hold at that moment.
		refreshInfo(rootView);

		// consume touches so they don't reach the views below
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// submit button
		Button changeBtn = (Button) rootView.findViewById(R.id.imageButton1);
		changeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {


				// Looked up on each click and kept final so the worker thread and the reply
				// runnable can read them.
				final EditText userText = (EditText) rootView
						.findViewById(R.id.editText1);
				final EditText passwordText = (EditText) rootView
						.findViewById(R.id.editText2);
				final EditText confirmPasswordText = (EditText) rootView
						.findViewById(R.id.editTextPasswordConfirm);
				final EditText telText = (EditText) rootView
						.findViewById(R.id.editText3);
				
				// Exact string comparison, so "abc" against "abc " is rejected, while two empty
				// fields pass and an empty password is sent.
				if(!passwordText.getText().toString().equals(confirmPasswordText.getText().toString())) {
					Toast.makeText(v.getContext(),
							R.string.setting_password_not_confirm, Toast.LENGTH_SHORT).show();
				} else {
					// Indeterminate and cancelable by Back; it is dismissed only in the reply
					// runnable, on success and on failure alike.
					final ProgressDialog dialog = ProgressDialog
							.show(v.getContext(),
									v.getResources().getString(R.string.loading),
									v.getResources().getString(R.string.loading_wait),
									true, true);
	
					// Android forbids network access on the main thread, so the request runs here
					// and only the reply handling is posted back.
					new Thread(new Runnable() {
						@Override
						public void run() {
	
							List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
							parameterList.add(new BasicNameValuePair("user_id",
									AppCore.currentUser.userId));
							parameterList.add(new BasicNameValuePair("user_name",
									userText.getText().toString()));
							parameterList.add(new BasicNameValuePair("user_password",
									passwordText.getText().toString()));
							parameterList.add(new BasicNameValuePair("user_tel",
									telText.getText().toString()));
	
							final String result = AppCore.getHTTPPostContent(
									"https://booking.example/app/user_info_update.php",
									parameterList);
	
							changeDoneHandler.post(new Runnable() {
								public void run() {
									// Only the exact body "1" counts as success; null or any other
									// body, such as "0" or "1\n", shows the failure toast and
									// leaves currentUser unchanged.
									if (result != null && result.equals("1")) {
										// success
										AppCore.currentUser.userTel = telText.getText().toString();
										AppCore.currentUser.userName = userText.getText().toString();
										AppCore.currentUser.userPassword = passwordText.getText().toString();
										
										// Same preference file that logout clears and the list
										// adapter writes to.
										SharedPreferences pre = v.getContext().getSharedPreferences(
														"com.renbenia.fasttaxi",
														Context.MODE_PRIVATE);
										
										// Saved credentials are rewritten only when a non-empty
										// userId is stored; logout stores "" there, so after it
										// nothing is written.
										if(!pre.getString("userId", "").equals("")) {
											SharedPreferences.Editor preEditor = pre.edit();
				
											preEditor.putString("username", AppCore.currentUser.userName);
											preEditor.putString("password", AppCore.currentUser.userPassword);
											preEditor.putString("tel", AppCore.currentUser.userTel);
	
											preEditor.commit();
										}
	
										// Reloads from the server so the form shows the stored
										// values rather than the typed ones.
										refreshInfo(rootView);
	
										Toast.makeText(v.getContext(),
												R.string.change_setting_succeed,
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(v.getContext(),
												R.string.change_setting_fail,
												Toast.LENGTH_SHORT).show();
									}
									// Dismiss can throw when the dialog's window is no longer
									// attached, for example after the screen was left during the
									// request; the error is only printed.
									try {
										dialog.dismiss();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					}).start();
				}
			}
		});

		// logout button
		Button logoutBtn = (Button) rootView
				.findViewById(R.id.imageButtonLogout);
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingFragment.logout(v.getContext());
			}
		});

		return rootView;
	}
	
	/**
	 * Static so it can be called with any Context; the server call runs in the background, while
	 * clearing the preferences and opening the login screen happen at once on the calling thread
	 * without waiting for it.
	 */
	public static void logout(final Context context) {
		new Thread(new Runnable() {
			public void run() {

				// notify the server, then clear the current user
				if (AppCore.currentUser != null) {
					List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
					parameterList.add(new BasicNameValuePair("user_id",
							AppCore.currentUser.userId));
					AppCore.getHTTPPostContent(
							"https://booking.example/app/logout.php",
							parameterList);
				}

				// Cleared whether or not the post succeeded, and only after it, since the post
				// reads the user id.
				AppCore.currentUser = null;
			}
		}).start();

		// clean saved password
		SharedPreferences pre = context.getSharedPreferences("com.renbenia.fasttaxi",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor preEditor = pre.edit();

		// Blanked to "" rather than removed, which the submit code's getString("userId", "") check
		// treats the same as absent.
		preEditor
				.putString("username", "");
		preEditor
				.putString("password", "");
		preEditor
				.putString("userId", "");
		preEditor
				.putString("tel", "");
		preEditor
				.putString("orderDistrict", "");

		// commit writes synchronously, so the blanked values are stored before the login screen
		// starts.
		preEditor.commit();

		// goto login page
		MainActivity.isLoginPageShown = true;
		// Needs MainActivity.act set; the result comes back to that activity under
		// LOGIN_INTENT_REQUEST_CODE.
		Intent loginIntent = new Intent(MainActivity.act,
				LoginActivity.class);
		MainActivity.act.startActivityForResult(loginIntent,
				MainActivity.LOGIN_INTENT_REQUEST_CODE);
	}
	
	/**
	 * Takes the root view to find the form fields; does nothing when no user is set.
	 */
	public void refreshInfo(final View rootView) {
		new Thread(new Runnable() {
			public void run() {
				// load the user's info from the server
				if (AppCore.currentUser != null) {
					List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
					parameterList.add(new BasicNameValuePair("user_id",
							AppCore.currentUser.userId));
					String result = AppCore.getHTTPPostContent(
							"https://booking.example/app/user_info.php",
							parameterList);

					ObjectMapper mapper = new ObjectMapper();

					try {
						// The body must be a JSON array; a null body or other JSON throws, the
						// catch below only prints it, and the form keeps its values.
						final ArrayList<?> resultMap = mapper.readValue(result,
								ArrayList.class);

						// Needs at least four entries: 0 name, 1 email, 2 password, 3 phone.
						if (resultMap.size() >= 4) {
							processDoneHandler.post(new Runnable() {
								public void run() {
									final TextView memberNumberText = (TextView) rootView
											.findViewById(R.id.editTextMemberNum);
									// The member number is optional at index 6: a seven-entry
									// reply sets it, while one with four to six entries leaves the
									// field as it was.
									if (resultMap.size() > 6)
										memberNumberText.setText((String) resultMap
												.get(6));
									
									final EditText userText = (EditText) rootView
											.findViewById(R.id.editText1);
									userText.setText((String) resultMap
											.get(0));
									
									
									final TextView emailText = (TextView) rootView
											.findViewById(R.id.textView4);
									emailText.setText((String) resultMap
											.get(1));
									
									final EditText passwordText = (EditText) rootView
											.findViewById(R.id.editText2);
									passwordText.setText((String) resultMap
											.get(2));
									
									final EditText confirmPasswordText = (EditText) rootView
											.findViewById(R.id.editTextPasswordConfirm);
									// Filled with the same password so the match check passes when
									// only other fields are edited.
									confirmPasswordText.setText((String) resultMap
											.get(2));
									
									final EditText telText = (EditText) rootView
											.findViewById(R.id.editText3);
									telText.setText((String) resultMap
											.get(3));
								}
							});
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}).start();
	}
}
