/*
 * Hosts the main screen: a five-page ViewPager driven by a custom bottom tab bar, plus background
 * server calls that keep the shared AppCore user and a score and coin status bar up to date.
 * onCreate restores the user from saved state or SharedPreferences, or launches LoginActivity when
 * neither has one, and starts one-off background fetches for a promotion notice, order status
 * names and the latest version code. Worker threads do the HTTP and JSON work, then post results
 * to Handlers made on the main thread, which touch views and show dialogs. Pager fragments reach
 * each other only through this activity, which finds them by the pager's tag scheme and forwards
 * their callbacks. A self-reposting runnable polls the user record until onDestroy removes it and
 * clears the shared user.
 */
package com.renbenia.fasttaxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.lib.AppCore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class MainActivity extends FragmentActivity implements
		RegionOption2Fragment.OnOptionSelectedListener, RemarkFragment.OnRemarkConfirmedListener, InputFragment.OnOrderTakenListener {

	/**
	 * Name of the private SharedPreferences file; the login check and refreshLogin read user
	 * fields from it by the key constants that follow.
	 */
	public static final String APP_KEY = "com.renbenia.fasttaxi";
	public static final String LOGIN_USER_ID_KEY = "userId";
	public static final String LOGIN_SESSION_KEY_KEY = "sessionKey";
	public static final String LOGIN_USER_TEL_KEY = "tel";
	public static final String LOGIN_USER_NAME_KEY = "username";
	public static final String LOGIN_PASSWORD_KEY = "password";
	public static final String LOGIN_USER_ORDER_DISTRICT = "orderDistrict";
	public static final String LOGIN_IS_PUSH_VOICE_ON = "isPushVoiceOn";
	public static final String LOGIN_IS_JOB_STARTED = "isJobStarted";
	public static final String LOGIN_PREVIOUS_USER_EMAIL = "email";

	public static final String SERVER_PREFIX = "https://ride-booking.example";
	/**
	 * Lets onActivityResult tell the login result apart from the voice result that
	 * OrderFormFragment uses.
	 */
	public static final int LOGIN_INTENT_REQUEST_CODE = 100;

	/**
	 * Static handle on the running instance, set in onCreate; the page listener and worker threads
	 * use it to find views and open preferences.
	 */
	static MainActivity act;

	public Handler startLoginHandler = new Handler();

	/**
	 * Each Handler is built while the activity is constructed on the main thread, so it is bound
	 * to the main Looper and whatever a worker thread posts to it runs there, where views and
	 * dialogs may be touched.
	 */
	private Handler statusRefreshHandler = new Handler();
	private Handler mStatusRefreshRepeatHandler = new Handler();
	private Handler mVersionHandler = new Handler();
	private Handler dialogHandler = new Handler();
	private Handler mButtonRefreshHandler = new Handler();

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a {@link FragmentPagerAdapter}
	 * derivative, which will keep every loaded fragment in memory. If this
	 * becomes too memory intensive, it may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;

	/**
	 * True from launching LoginActivity until its result arrives; it is saved across recreation so
	 * a recreated activity refreshes from what it has instead of starting a second login screen.
	 */
	public static boolean isLoginPageShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android rejects the feature
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		act = this;

		// On recreation only the user and the login flag are restored; the push dialog, promotion
		// fetch, deep link and version check below run on a fresh start only.
		if (savedInstanceState != null) {
			AppCore.currentUser = savedInstanceState.getParcelable("user");
			isLoginPageShown = savedInstanceState.getBoolean("isLoginPageShown");
		} else {
			isLoginPageShown = false;
			final Intent mainIntent = this.getIntent();

			if (mainIntent.getExtras() != null) {
				String mainMessage = mainIntent.getExtras().getString("message");
				String subMessage = mainIntent.getExtras().getString("subMessage");
				String title = mainIntent.getExtras().getString("title");
				// The dialog shows title and subMessage, and is shown only when both message and
				// subMessage extras are present; message itself is not displayed.
				if (mainMessage != null && subMessage != null) {
					AlertDialog.Builder pushDialog = new AlertDialog.Builder(MainActivity.this);
					pushDialog.setTitle(title);
					pushDialog.setMessage(subMessage);
					pushDialog.setNeutralButton(R.string.ok, null);
					pushDialog.show();
				}
			} else {
				// Without extras, the promotion notice is fetched off the main thread, since
				// network calls are not allowed on it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
				            String result = AppCore.getHTTPPostContent(SERVER_PREFIX + "/app/promote_info.php", null);
				            ObjectMapper mapper = new ObjectMapper();
				            @SuppressWarnings("unchecked")
							final LinkedHashMap<String, Object> item = mapper.readValue(result, LinkedHashMap.class);
				            if (item != null && item.get("promote_open") != null) {
				            	String flag = (String) item.get("promote_open");
				            	final String message = (String) item.get("message");
				            	// Only the string "1" opens the dialog; any other value, or a
				            	// missing promote_open key, shows nothing. The message is rendered
				            	// as HTML.
				            	if (flag.equals("1")) {
				            		dialogHandler.post(new Runnable() {
										@Override
										public void run() {
											// The activity may have finished while the request
											// ran; a dialog built on a finishing activity can fail
											// with a bad window token, so the post is dropped.
											if (isFinishing())
												return;
											AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
								            dialog.setTitle(R.string.new_message);
								            dialog.setMessage(Html.fromHtml(message));

				    				        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				    				        	@Override
				    				            public void onClick(DialogInterface dialog, int which) {
				    				                if (dialog != null) {
				    				                    dialog.dismiss();
				    				                }
				    				            }
				    				        });
								            dialog.show();
										}
									});
				            	}
				            }
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}

		// Create the adapter that will return a fragment for each of the
		// primary sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				// Re-highlights the tab once a swipe settles, so the bottom bar follows swipes and
				// not only taps.
				if (state == ViewPager.SCROLL_STATE_SETTLING) {
					act.refreshTab(mViewPager.getCurrentItem());
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
			}
		});

		SharedPreferences pre = getSharedPreferences(APP_KEY,
				MODE_PRIVATE);
		// The user counts as known if a user id is stored, a user is already in memory, or a login
		// screen is already pending; only when all three fail is LoginActivity started.
		if (!pre.getString(LOGIN_USER_ID_KEY, "").equals("")
				|| AppCore.currentUser != null || isLoginPageShown) {
			// Refresh
			refreshLogin();
		} else { // User info invalid
			isLoginPageShown = true;
			Intent loginIntent = new Intent(this, LoginActivity.class);
			// The outcome comes back through onActivityResult with this request code.
			this.startActivityForResult(loginIntent, LOGIN_INTENT_REQUEST_CODE);
		}

		refreshStatusBar();

		// Refresh status bar in every 30 seconds
		mStatusRefreshRepeatHandler = new Handler();
		// The first status refresh runs after 3 s; mStatusRefreshRunnable then re-posts itself
		// every 30 s until onDestroy removes it.
		mStatusRefreshRepeatHandler.postDelayed(mStatusRefreshRunnable, 3000);

		DatabaseManager mgr = new DatabaseManager(this);
		mgr.openDatabase();
		mgr.closeDatabase();

		refreshOrderStatusName();

		Bundle mainBundle = getIntent().getExtras();

		// A fresh start whose extras carry both viewPager and order_id jumps to that page and
		// stores the order id under order_id in preferences; viewPager must be a numeric string
		// such as "2".
		if (savedInstanceState == null && mainBundle != null) {
			String pagerSelect = (String) mainBundle.get("viewPager");
			String theOrderId = (String) mainBundle.get("order_id");
			if (pagerSelect != null
					&& theOrderId != null) {
				int selectTo = Integer
						.valueOf(pagerSelect);
				SharedPreferences settings = getSharedPreferences(
						MainActivity.APP_KEY, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("order_id", theOrderId);
				editor.commit();
				mViewPager.setCurrentItem(selectTo);
				// The lookup returns null when the pager has not yet added page 2's fragment, in
				// which case only the stored order id carries over.
				CurrentFragment theFrag = (CurrentFragment) getSupportFragmentManager()
						.findFragmentByTag(
								makeFragmentName(R.id.pager, 2));
				if (theFrag != null) {
					theFrag.orderIdStr = theOrderId;
					// Passes no item map and the mode string read_only, so the fragment is told to
					// show the order given by orderIdStr.
					theFrag.takeOrder(null, "read_only");
				}
			}
		}

		// Version check, once per fresh start.
		if (savedInstanceState == null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String result = AppCore.getHTTPPostContent(
							SERVER_PREFIX + "/app/config.php", null);
					ObjectMapper mapper = new ObjectMapper();
					LinkedHashMap item;
					try {
						item = mapper.readValue(result, LinkedHashMap.class);
						int latestVersion = Integer
								.valueOf((String) item
										.get("lastest_version_code"));
						int currentVersion;
						final String theMessage = (String) item
								.get("version_message");
						currentVersion = getPackageManager().getPackageInfo(
								getPackageName(), 0).versionCode;
						// Example: a server value of "12" against an installed versionCode of 11
						// shows the update dialog; 11 or lower shows nothing. A non-numeric value
						// is not caught by the handlers below.
						if (latestVersion > currentVersion) {
							mVersionHandler.post(new Runnable() {

								@Override
								public void run() {
									if (isFinishing())
										return;
									AlertDialog.Builder versionDialog = new AlertDialog.Builder(
											MainActivity.this);

									versionDialog
											.setTitle(R.string.version_dialog_title);
									if ((theMessage != null)
											&& (theMessage.length() > 0)) {
										versionDialog
												.setMessage(theMessage);
									}
									versionDialog
											.setNeutralButton(
													R.string.version_dialog_cancel,
													null);

									versionDialog
											.setPositiveButton(
													R.string.version_dialog_confirm,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															Intent browserIntent = new Intent(
																	Intent.ACTION_VIEW,
																	Uri.parse(getString(R.string.download_link)));
															// Opens the download_link string resource in
															// whatever app handles ACTION_VIEW for it.
															startActivity(browserIntent);
														}
													});
									versionDialog.show();
								}

							});
						}
					} catch (JsonParseException e1) {
						e1.printStackTrace();
					} catch (JsonMappingException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-syncs the tab highlight and status bar visibility with the page the pager is on when
		// the activity comes back.
		this.refreshTab(mViewPager.getCurrentItem());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Rebuilds AppCore.currentUser from preferences: each non-empty stored string overwrites its
	 * field, and an empty string leaves the in-memory value as it is.
	 */
	private void refreshLogin() {
		SharedPreferences pre = getSharedPreferences(APP_KEY,
				MODE_PRIVATE);

		String userIdStr = pre.getString(LOGIN_USER_ID_KEY, "");
		String theOrderDistrict = pre.getString(LOGIN_USER_ORDER_DISTRICT, "");
		String theUserName = pre.getString(LOGIN_USER_NAME_KEY, "");
		String theTel = pre.getString(LOGIN_USER_TEL_KEY, "");
		String theSession = pre.getString(LOGIN_SESSION_KEY_KEY, "");

		// A new User is only made when none is in memory and a user id is stored.
		if (AppCore.currentUser == null && !userIdStr.equals("")) {
			AppCore.currentUser = new User();
		}

		if (!userIdStr.equals("")) {
			AppCore.currentUser.userId = userIdStr;
		}
		if (!theOrderDistrict.equals("")) {
			// The district is stored as a string and parsed here; for example "2" becomes 2, which
			// turns the status bar green below.
			AppCore.currentUser.userOrderDistrict = Integer
					.valueOf(theOrderDistrict);
		}
		if (!theUserName.equals("")) {
			AppCore.currentUser.userName = theUserName;
		}
		if (!theTel.equals("")) {
			AppCore.currentUser.userTel = theTel;
		}
		if (!theSession.equals("")) {
			AppCore.currentUser.sessionKey = theSession;
		}

		if (AppCore.currentUser != null) {
			AppCore.currentUser.isPushVoiceOn = pre.getInt(LOGIN_IS_PUSH_VOICE_ON,
					0);
			AppCore.currentUser.isJobStarted = pre.getInt(LOGIN_IS_JOB_STARTED, 0);
		}

		// User info valid
		if (AppCore.currentUser != null) {
			LinearLayout barLayout = (LinearLayout) act
					.findViewById(R.id.buttomTabStatusBar);
			// District 2 paints the status bar green and district 1 red; any other value keeps the
			// current background.
			if (AppCore.currentUser.userOrderDistrict == 2) {
				barLayout.setBackgroundResource(R.drawable.green);
			} else if (AppCore.currentUser.userOrderDistrict == 1) {
				barLayout.setBackgroundResource(R.drawable.red);
			}

			// Every refresh resets the job switch to off, both in memory and on the server, with
			// is_job_started sent as 0.
			AppCore.currentUser.isJobStarted = 0;
			// the thread keeps its own reference: onDestroy clears the shared one
			final User user = AppCore.currentUser;
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<NameValuePair> parameterList = new ArrayList<NameValuePair>();

					parameterList.add(new BasicNameValuePair("user_id",
							user.userId));
					parameterList.add(new BasicNameValuePair("is_job_started",
							String.valueOf(0)));
					AppCore.getHTTPPostContent(SERVER_PREFIX
							+ "/app/job_switch.php", parameterList);

					SharedPreferences pre = act.getSharedPreferences(
							APP_KEY, MODE_PRIVATE);
					// Writes the in-memory push-voice flag back to preferences after the server
					// call.
					SharedPreferences.Editor preEditor = pre.edit();
					preEditor.putInt(LOGIN_IS_PUSH_VOICE_ON,
							user.isPushVoiceOn);
					preEditor.commit();
				}
			}).start();
		}
	}

	/**
	 * Rebuilds the tag FragmentPagerAdapter gives each page's fragment, so pages can be found with
	 * findFragmentByTag; for example index 2 gives "android:switcher:" + the pager id + ":2". It
	 * only works while the pager id and adapter stay as they are.
	 */
	private static String makeFragmentName(int viewId, int index) {
		return "android:switcher:" + viewId + ":" + index;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LOGIN_INTENT_REQUEST_CODE) {
			// A failed login closes the main screen too, since nothing here works without a user.
			if (resultCode == LoginActivity.LOGIN_ACTIVITY_RESULT_FAIL) { // Login fail
				isLoginPageShown = false;
				this.finish();
			} else if (resultCode == LoginActivity.LOGIN_ACTIVITY_RESULT_SUCCEED) { // Login succeeded
				isLoginPageShown = false;
				// The user from the login result's currentUser extra is only used when none is
				// already in memory; refreshLogin then overlays any stored preference values on
				// it.
				if (AppCore.currentUser == null && data != null) {
					AppCore.currentUser = data.getExtras().getParcelable(
							"currentUser");
				}
				refreshLogin();
				refreshStatusBar();
			}
		} else if (requestCode == OrderFormFragment.VOICE_ACTIVITY_RESULT) {
			// The voice result arrives at the activity and is handed to the order form on page 1,
			// found by its pager tag.
			OrderFormFragment theFrag = (OrderFormFragment) getSupportFragmentManager()
					.findFragmentByTag(
							makeFragmentName(R.id.pager, 1));
			theFrag.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// Pops fragment back stack entries first; only with an empty stack does Back ask before
		// closing.
		if (fm.getBackStackEntryCount() > 0) {
			super.onBackPressed();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.exit_dialog_title)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		}
	}

	public void backTab5() {
		// Pops every entry back to and including the one named ORDER_ORDER_DETAIL_TAG at once; if
		// no entry has that name, nothing is popped.
		getSupportFragmentManager().popBackStackImmediate(
				"ORDER_ORDER_DETAIL_TAG", FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	// refresh the content scene
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Page order is fixed: 0 input, 1 order form, 2 current order, 3 records, 4 settings;
			// the tab methods, refreshTab(int) and the tag lookups all rely on these indexes.
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new InputFragment();
				break;
			case 1:
				fragment = new OrderFormFragment();
				break;
			case 2:
				fragment = new CurrentFragment();
				break;
			case 3:
				fragment = new RecordFragment();
				break;
			case 4:
				fragment = new SettingListFragment();
				break;

			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Must match the cases in getItem, because any other position yields a null fragment.
			return 5;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.title_section1).toUpperCase(l);
			case 1:
				return getString(R.string.title_section2).toUpperCase(l);
			case 2:
				return getString(R.string.title_section3).toUpperCase(l);
			case 3:
				return getString(R.string.title_section4).toUpperCase(l);
			case 4:
				return getString(R.string.title_section5).toUpperCase(l);
			}
			return null;
		}
	}

	// Switch to the tab's page and highlight the tab button
	public void tab1(View v) {

		// The tab methods are view click handlers, and the tab number does not equal the page
		// index: tab1 opens page 2, tab2 page 4, tab3 page 3, tab4 page 1 and tab5 page 0.
		mViewPager.setCurrentItem(2, true);
		refreshTab(v);

	}

	public void tab2(View v) {

		mViewPager.setCurrentItem(4, true);
		refreshTab(v);

	}

	public void tab3(View v) {

		mViewPager.setCurrentItem(3, true);
		refreshTab(v);
	}

	public void tab4(View v) {

		mViewPager.setCurrentItem(1, true);
		refreshTab(v);
	}

	public void tab5(View v) {

		mViewPager.setCurrentItem(0, true);
		refreshTab(v);
	}
	
	// refresh menu status bar
	public void refreshCommon(int index) {
		// The score and coin status bar is visible only on page 0 and hidden, taking no space, on
		// every other page.
		LinearLayout statusLayout = (LinearLayout) findViewById(R.id.buttomTabStatusBar);
		if (index == 0) {
			statusLayout.setVisibility(View.VISIBLE);
		} else {
			statusLayout.setVisibility(View.GONE);
		}
	}

	// refresh the background of the menu bottom icons
	public void refreshTab(View v) {

		// tabLayout1
		LinearLayout tab = (LinearLayout) findViewById(R.id.tabLayout1);
		tab.setBackgroundDrawable(null);

		// tabLayout2
		LinearLayout tab1 = (LinearLayout) findViewById(R.id.tabLayout2);
		tab1.setBackgroundDrawable(null);

		// tabLayout3
		LinearLayout tab2 = (LinearLayout) findViewById(R.id.tabLayout3);
		tab2.setBackgroundDrawable(null);

		// tabLayout4
		LinearLayout tab3 = (LinearLayout) findViewById(R.id.tabLayout4);
		tab3.setBackgroundDrawable(null);

		// tabLayout5
		LinearLayout tab4 = (LinearLayout) findViewById(R.id.tabLayout5);
		tab4.setBackgroundDrawable(null);

		// The clicked view must be one of the tab LinearLayouts, since it is cast and given the
		// highlight after all five are cleared.
		tab4 = (LinearLayout) v;
		// highlight the selected tab
		tab4.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.menu_on));
		
		refreshCommon(mViewPager.getCurrentItem());
	}

	/**
	 * Highlights the tab that belongs to a page index, mirroring the tab-to-page mapping of the
	 * click handlers: page 0 is tabLayout5, 1 tabLayout4, 2 tabLayout1, 3 tabLayout3, 4
	 * tabLayout2.
	 */
	public void refreshTab(int index) {

		// tabLayout5
		LinearLayout tab = (LinearLayout) findViewById(R.id.tabLayout5);

		tab.setBackgroundDrawable(index == 0 ? getResources()
				.getDrawable(R.drawable.menu_on) : null);

		// tabLayout4
		LinearLayout tab1 = (LinearLayout) findViewById(R.id.tabLayout4);

		tab1.setBackgroundDrawable(index == 1 ? getResources()
				.getDrawable(R.drawable.menu_on) : null);

		// tabLayout1
		LinearLayout tab2 = (LinearLayout) findViewById(R.id.tabLayout1);

		tab2.setBackgroundDrawable(index == 2 ? getResources()
				.getDrawable(R.drawable.menu_on) : null);

		// tabLayout3
		LinearLayout tab3 = (LinearLayout) findViewById(R.id.tabLayout3);

		tab3.setBackgroundDrawable(index == 3 ? getResources()
				.getDrawable(R.drawable.menu_on) : null);

		// tabLayout2
		LinearLayout tab4 = (LinearLayout) findViewById(R.id.tabLayout2);

		tab4.setBackgroundDrawable(index == 4 ? getResources()
				.getDrawable(R.drawable.menu_on) : null);

		refreshCommon(index);
	}

	/**
	 * Each run refreshes the status bar and schedules the next run, so exactly one callback stays
	 * queued on the handler while the activity lives.
	 */
	private Runnable mStatusRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshStatusBar();
			mStatusRefreshRepeatHandler.postDelayed(mStatusRefreshRunnable, 30000);
		}
	};

	@Override
	public void onDestroy() {
		// Removing the queued callback stops the polling chain; without it the runnable would keep
		// re-posting itself after the activity is gone.
		mStatusRefreshRepeatHandler.removeCallbacks(mStatusRefreshRunnable);
		// Clears the shared user so pending callbacks see null and skip their work, as the checks
		// in refreshStatusBar do.
		AppCore.currentUser = null;
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Read back in onCreate when the activity is recreated.
		outState.putParcelable("user", AppCore.currentUser);
		outState.putBoolean("isLoginPageShown", isLoginPageShown);

		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onOptionSelected(String option, String inputType) {

		// Region choices are forwarded to the order form on page 1, found by its pager tag.
		OrderFormFragment theFrag = (OrderFormFragment) getSupportFragmentManager()
				.findFragmentByTag(
						makeFragmentName(R.id.pager, 1));
		theFrag.onOptionSelectedResponse(option, inputType);

	}

	@Override
	public void onRegionTabOptionChanged(String option) {
		// The region fragment is found by the fixed tag RegionOption2Fragment0, not by the pager
		// tag scheme.
		RegionOption2Fragment theFrag = (RegionOption2Fragment) getSupportFragmentManager()
				.findFragmentByTag("RegionOptionFragment0");
		theFrag.setSelectedRegion(option);
	}

	@Override
	public void onRemarkConfirmed(ArrayList<String> optionSelectArr,
			ArrayList<String> optionStrArr, String keyPadStr) {
		// Remark choices go to the order form on page 1 along with the keypad text.
		OrderFormFragment theFrag = (OrderFormFragment) getSupportFragmentManager()
				.findFragmentByTag(
						makeFragmentName(R.id.pager, 1));
		theFrag.onRemarkConfirmedResponse(optionSelectArr, optionStrArr,
				keyPadStr);
	}

	/**
	 * Polls the user record on a worker thread and posts the results to the main thread; it does
	 * nothing while no user is in memory.
	 */
	public void refreshStatusBar() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (AppCore.currentUser != null) {
					List<NameValuePair> parameterList = new ArrayList<NameValuePair>();

					parameterList.add(new BasicNameValuePair("user_id",
							AppCore.currentUser.userId));
					parameterList.add(new BasicNameValuePair("session_key",
							AppCore.currentUser.sessionKey));
					parameterList.add(new BasicNameValuePair("api_version", "2"));
					// -1 marks a failed version lookup, in which case version_code is left out of
					// the request.
					int versionCode = -1;
					try {
						versionCode = getPackageManager().getPackageInfo(
								getPackageName(), 0).versionCode;
					} catch (NameNotFoundException e1) {
						e1.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (versionCode != -1) {
						parameterList.add(new BasicNameValuePair(
								"version_code", String.valueOf(versionCode)));
					}

					String result = AppCore.getHTTPPostContent(SERVER_PREFIX
							+ "/app/user_record.php", parameterList);
					// The reply session_not_match means the session key no longer matches, so the
					// user is logged out and told why on the main thread.
					if (result.equals("session_not_match")) {
						SettingFragment.logout(act);
						statusRefreshHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(act, R.string.concurrent_login,
										Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						ObjectMapper mapper = new ObjectMapper();
						@SuppressWarnings("unchecked")
						final ArrayList<Object> data;
						try {
							// Otherwise the reply is a JSON array: element 0 is coins, 1 is score,
							// and 2 an object with is_job_started as a string. Example: [12, 340,
							// {"is_job_started":"1"}] gives coin 12, score 340 and job started 1.
							data = mapper.readValue(result, ArrayList.class);
							Log.d("refreshStatusBar", "refreshStatusBar data="
									+ data);

							if (AppCore.currentUser != null) {
								// Each element is only used when present and not null, so a
								// shorter array updates just the leading fields.
								if ((data != null) && (data.size() > 0)
										&& (data.get(0) != null)) {
									AppCore.currentUser.coin = (Integer) data
											.get(0);
								}
								if ((data != null) && (data.size() > 1)
										&& (data.get(1) != null)) {
									AppCore.currentUser.score = (Integer) data
											.get(1);
								}
								if ((data != null) && (data.size() > 2)
										&& (data.get(2) != null)) {
									// The job state is applied on the main thread because it also
									// updates the job switch button on the input page.
									mButtonRefreshHandler.post(new Runnable() {

										@Override
										public void run() {
											if (AppCore.currentUser == null) // cleared by onDestroy meanwhile
												return;
											@SuppressWarnings("unchecked")
											Integer switchJobInt = Integer
													.valueOf((String) ((LinkedHashMap<String, String>) data
															.get(2))
															.get("is_job_started"));
											// Parses the string value, so "1" becomes 1; a missing
											// key would make valueOf fail on null.
											AppCore.currentUser.isJobStarted = switchJobInt;
											InputFragment inputFrag = (InputFragment) getSupportFragmentManager()
													.findFragmentByTag(
															makeFragmentName(
																	R.id.pager,
																	0));
											// The input page may not be created yet, and then only
											// the user field changes.
											if (inputFrag != null) {
												inputFrag
														.setJobSwitchButton();
											}
										}
									});
								}

								// Shows the score and coin counts on the two status bar labels;
								// any failure is caught and printed, so a missing view does not
								// stop the app.
								statusRefreshHandler.post(new Runnable() {

									@Override
									public void run() {

										try {
											TextView barText = (TextView) act
													.findViewById(R.id.textViewStatusBar);
											TextView barText2 = (TextView) act
													.findViewById(R.id.textViewStatusBar2);

											barText.setText(act.getResources()
													.getString(
															R.string.status_bar_score)
													+ AppCore.currentUser.score);
											barText2.setText(act
													.getResources()
													.getString(
															R.string.status_bar_icons)
													+ AppCore.currentUser.coin);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Loads the order status names once per call and replaces AppCore.statusNameArr with them.
	 */
	public void refreshOrderStatusName() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = AppCore.getHTTPPostContent(SERVER_PREFIX
						+ "/app/status_name.php", null);
				// An empty or null reply leaves the previous names untouched.
				if ((result != null) && (result.length() > 0)) {
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					ArrayList<String> data = new ArrayList<String>();
					try {
						data = mapper.readValue(result, ArrayList.class);
						if ((data != null) && (data.size() > 0)) {
							// The array is sized to the reply and filled in server order, so a
							// three-name reply gives a three-slot array.
							AppCore.statusNameArr = new String[data.size()];
							for (int i = 0; i < data.size(); i++) {
								AppCore.statusNameArr[i] = data.get(i);
							}
							return;
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	@Override
	public void orderTaken(LinkedHashMap<String, Object> item) {
		// The order id is set on page 2's fragment both before and after switching pages, so
		// whichever lookup finds the fragment passes on the id.
		CurrentFragment theFrag = (CurrentFragment) getSupportFragmentManager()
				.findFragmentByTag(
						makeFragmentName(R.id.pager, 2));
		if (theFrag != null) {
			theFrag.orderIdStr = (String) item.get("orderId");
		}

		// Jumps to the current order page without smooth scrolling.
		mViewPager.setCurrentItem(2);
		CurrentFragment theFrag2 = (CurrentFragment) getSupportFragmentManager()
				.findFragmentByTag(
						makeFragmentName(R.id.pager, 2));
		if (theFrag2 != null) {
			theFrag2.orderIdStr = (String) item.get("orderId");
			// Only the second lookup calls takeOrder with the full item map; the orderId value
			// must be a String or the cast fails.
			theFrag2.takeOrder(item);
		}
	}

	public void afterReorder() {
		// Returns to the input page and highlights its tab, which also shows the status bar again.
		mViewPager.setCurrentItem(0);
		refreshTab(0);
	}
}
