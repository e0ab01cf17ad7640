/*
 * Checks the typed email and password, posts them to the server's login script on a worker thread,
 * and builds a User from the JSON reply. The outcome is handed back to the UI thread through a
 * Handler, which closes the progress dialog and either shows a failure toast or saves the user. A
 * successful login writes the user to the shared preferences, sets AppCore.currentUser and
 * finishes with RESULT_OK; leaving with back finishes with RESULT_CANCELED.
 */
package com.renbenia.fasttaxi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.obdavio.lib.AppCore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Logs a driver in for one district (1 city taxi, 2 New Territories taxi), keeps the user in the
 * preferences that MainActivity reads and hands it back as extra "currentUser".
 */
public class LoginActivity extends Activity {

	public static final int LOGIN_ACTIVITY_RESULT_SUCCEED = RESULT_OK;
	public static final int LOGIN_ACTIVITY_RESULT_FAIL = RESULT_CANCELED;
	private static final int REGISTER_INTENT_REQUEST_CODE = 101;

	/**
	 * Created with the activity on the UI thread, so runnables posted to it from the login thread
	 * run there and may touch views.
	 */
	private Handler loginDoneHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		// The preferences hold the email of the last successful login, saved by loginSucceeded,
		// which prefills the email field.
		SharedPreferences pre = getSharedPreferences(MainActivity.APP_KEY, MODE_PRIVATE);
		((EditText) findViewById(R.id.editTextEmail)).setText(pre.getString(MainActivity.LOGIN_PREVIOUS_USER_EMAIL, ""));

		findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login(v, 1);
			}
		});
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login(v, 2);
			}
		});
		// RegisterActivity answers RESULT_REGISTER_SUCCESS or RESULT_REGISTER_CANCEL: either way the driver logs in here.
		findViewById(R.id.imageButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(v.getContext(), RegisterActivity.class), REGISTER_INTENT_REQUEST_CODE);
			}
		});
	}

	private void login(final View v, final int orderDistrict) {
		final String email = ((EditText) findViewById(R.id.editTextEmail)).getText().toString();
		final String password = ((EditText) findViewById(R.id.editTextPassword)).getText().toString();
		// Empty fields fail at once with the same toast as a refused login, without any network
		// call.
		if (email.length() == 0 || password.length() == 0) {
			Toast.makeText(this, R.string.login_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!AppCore.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		// The dialog is cancelable, but cancelling it does not stop the request; its reply is
		// still handled.
		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.loading_wait), true, true);
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				parameterList.add(new BasicNameValuePair("email", email));
				parameterList.add(new BasicNameValuePair("password", password));
				// An error reply or failed call comes back as an empty string, which Jackson
				// cannot parse, so it lands in the catch below as a failed login.
				String result = AppCore.getHTTPPostContent(MainActivity.SERVER_PREFIX + "/app/login.php", parameterList);
				User user = null;
				try {
					@SuppressWarnings("unchecked")
					LinkedHashMap<String, Object> item = new ObjectMapper().readValue(result, LinkedHashMap.class);
					user = new User();
					user.userId = (String) item.get("user_id");
					user.sessionKey = (String) item.get("session_key");
					user.userName = (String) item.get("name");
					user.userTel = (String) item.get("tel");
					// The server's reply carries no password or district; they come from the form
					// and from the button pressed.
					user.userPassword = password;
					user.userOrderDistrict = orderDistrict;
				} catch (Exception e) {
					user = null;
				}
				final User loggedIn = user;
				loginDoneHandler.post(new Runnable() {
					public void run() {
						// Dismiss is guarded because the activity may have gone, leaving the
						// dialog's window detached, by the time the reply arrives.
						try {
							dialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (loggedIn == null) {
							Toast.makeText(v.getContext(), R.string.login_fail, Toast.LENGTH_SHORT).show();
						} else {
							loginSucceeded(loggedIn, email);
						}
					}
				});
			}
		}).start();
	}

	private void loginSucceeded(User user, String email) {
		SharedPreferences.Editor editor = getSharedPreferences(MainActivity.APP_KEY, MODE_PRIVATE).edit();
		editor.putString(MainActivity.LOGIN_USER_ID_KEY, user.userId);
		editor.putString(MainActivity.LOGIN_SESSION_KEY_KEY, user.sessionKey);
		editor.putString(MainActivity.LOGIN_USER_NAME_KEY, user.userName);
		editor.putString(MainActivity.LOGIN_USER_TEL_KEY, user.userTel);
		editor.putString(MainActivity.LOGIN_PASSWORD_KEY, user.userPassword);
		// The district is kept as a string, e.g. "2" for the second button.
		editor.putString(MainActivity.LOGIN_USER_ORDER_DISTRICT, String.valueOf(user.userOrderDistrict));
		editor.putString(MainActivity.LOGIN_PREVIOUS_USER_EMAIL, email);
		// commit writes synchronously, so the preferences hold the user before the activity
		// finishes.
		editor.commit();

		AppCore.currentUser = user;
		Toast.makeText(this, R.string.login_succeed, Toast.LENGTH_SHORT).show();
		Intent data = new Intent();
		data.putExtra("currentUser", user);
		setResult(LOGIN_ACTIVITY_RESULT_SUCCEED, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(LOGIN_ACTIVITY_RESULT_FAIL);
		finish();
	}
}
