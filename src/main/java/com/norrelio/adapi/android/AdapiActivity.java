package com.norrelio.adapi.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.norrelio.adapi.client.AdapiClient;
import com.norrelio.adapi.client.AdapiContext;
import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.util.Countdown;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base activity for kiosk-style apps: holding a screen corner for 5 s finishes it, taps wake the
 * display, and a two-stage countdown and password dialog controls access. Every instance owns one
 * client, ia.
 */
public abstract class AdapiActivity extends Activity {

	public interface OnLoginDialogShowedListener {
		void onLoginDialogShowed();
	}

	public interface OnLoginDialogDismissedListener {
		void onLoginDialogDismissed(boolean isSucceed);
	}

	// Parameter for listener
	private OnLoginDialogShowedListener	m_onLoginDialogShowedListener;
	private OnLoginDialogDismissedListener m_onLoginDialogDismissedListener;

	/**
	 * Value to be given to showLoginDialog(int x).
	 * Will immediately show the login dialog, bypassing the countdown.<br>
	 * Value: <code>showLoginDialog(-1)</code>
	 */
	public static final int LOGIN_WAIT_BYPASS = -1;

	/**
	 * Value to be given to showLoginDialog(int x).
	 * Shows the countdown dialog without a timer, so it stays until the user
	 * opens the login dialog from it.<br>
	 * Value: <code>showLoginDialog(0)</code>
	 */
	public static final int LOGIN_WAIT_INFINITE = 0;
	/**
	 * Same value as LOGIN_WAIT_BYPASS, so a default wait opens the password dialog at once.
	 */
	public static final int DEFAULT_LOGIN_WAIT = -1;

	/**
	 * Value to be given to showLoginDialog(int x, int y).
	 * Will disable timeout feature of the Login dialog.<br>
	 * Value: <code>showLoginDialog(-1, 0)</code>
	 */
	public static final int LOGIN_TIMEOUT_INFINITE = 0;

	/**
	 * Value to be given to showLoginDialog(int x, int y).
	 * Skips the Login dialog and reports it as dismissed successfully.<br>
	 * Value: <code>showLoginDialog(-1, -1)</code>
	 */
	public static final int LOGIN_TIMEOUT_BYPASS = -1;
	/**
	 * In seconds; the password dialog receives it as 60 * 1000 = 60000 ms.
	 */
	public static final int DEFAULT_LOGIN_TIMEOUT = 60;

	/**
	 * Set by goHome() before the switch request and cleared again in onResume().
	 */
	protected boolean m_isGoingHome = false;

	private boolean m_touchLoginEnabled = true;
	private boolean m_hideSystemUiEnabled = true;

	private enum Corner {
		NOTIN, LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM
	}

	protected SystemUiHider m_systemUiHider = null;

	private Thread m_4CornerTimerThread;
	private AlertDialog m_countdownLoginDialog = null;
	private Thread m_loginTimerThread;

	LoginDialog				mLoginDialog = null;
	protected boolean		DEBUG = false;
	public final String		TAG = getClass().getSimpleName();
	private Point			m_size;

	/**
	 * A wrapper over the <code>AdapiClient</code> class. An <strong>instance</strong>
	 * of this wrapper is used in all communications, which must be done <strong>within
	 * an activity</strong>.
	 */
	public class AdapiActivityClient extends AdapiClient {
		public AdapiActivity getActivity() {
			return AdapiActivity.this;
		}
	};

	/** An instance used in all communications within an activity. */
	public final AdapiActivityClient ia;


	/**
	 * ia is created here, before onCreate(), so it is never null once the constructor returns.
	 */
	public AdapiActivity() {
		ia = new AdapiActivityClient();
	}

	/**
	 * Use login(username, password) to sign in with a username and password
	 * @param username The username to login
	 * @param password The password of the user
	 * @return Return if the Login was successful
	 */
	protected boolean login(String username, String password) {
		// Success is judged only by whether the client holds an access token afterwards; a
		// grant-type error is logged, not thrown.
		ia.setGrantType(AdapiContext.GrantType.PASSWORD);
		ia.setUserCredentials(username, password);
		try {
			ia.login();
		} catch (AdapiContext.GrantTypeNotResolvedException e) {
			loge("Error", "Grant Type Error");
		}
		return ia.getAccessToken() != null;
	}

	/**
	 * Use login() to sign in the APP with Client Credentials
	 * @return Return if the Login was successful
	 */
	protected boolean login() {
		ia.setGrantType(AdapiContext.GrantType.CLIENT_CREDENTIALS);
		try {
			ia.login();
		} catch (AdapiContext.GrantTypeNotResolvedException e) {
			loge("Grant Type Error");
		}
		return ia.getAccessToken() != null;
	}

	/**
	 * Switch display to HOME via ADAPI
	 */
	protected void goHome() {
		m_isGoingHome = true;
		ia.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
		try {
			// Both callbacks only log; callers learn nothing about the outcome.
			ia.start("v2/app/switch", "{'mode':'home'}", "POST", new RESTApiCallbackInterface() {
				@Override
				public void onSuccess(int statusCode, String response) {
					Log.d("Switch HOME OK:", response);
				}
				@Override
				public void onError(int statusCode, String response) {
					Log.e("Switch HOME Failed:", response);
				}
			});
		} catch (AdapiContext.GrantTypeNotResolvedException e) {
			Log.e("Error", "Grant Type Error");
		}
	}

	/**
	 * Any running corner timer is stopped first, so at most one exists. After 5000 ms without
	 * interruption the activity finishes with RESULT_OK on the UI thread.
	 */
	private synchronized void start4CornerTimer() {
		dismiss4CornerTimer();
		m_4CornerTimerThread = new Thread(new Countdown(5000, 1000, new Countdown.CountdownCallback() {
			@Override
			public void onTick(int passedInMilliseconds) {
			}
			@Override
			public void onCompleted() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setResult(RESULT_OK);
						finish();
					}
				});
			}
			@Override
			public void onInterrupted() {
			}
		}));
		m_4CornerTimerThread.start();
	}

	/**
	 * Interrupts the timer, then polls every 100 ms until its thread ends. Callers on the UI
	 * thread block for that time. If the waiting thread is itself interrupted, it stops waiting
	 * and still drops the reference.
	 */
	private synchronized void dismiss4CornerTimer() {
		if (m_4CornerTimerThread == null) {
			return;
		}
		m_4CornerTimerThread.interrupt();
		while (m_4CornerTimerThread.isAlive()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		m_4CornerTimerThread = null;
	}

	/**
	 * Runs on a new thread per touch. If there is no token yet, it first logs in with client
	 * credentials. The power-on request is sent only if a token exists afterwards, and no callback
	 * is given.
	 */
	private void turnOnScreen() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (ia.getAccessToken() == null) {
						ia.setGrantType(AdapiContext.GrantType.CLIENT_CREDENTIALS);
						ia.login();
					}
					if (ia.getAccessToken() != null) {
						ia.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
						ia.start("v2/hardware/display",
								"{\"id\":0, \"power\":\"on\"}",
								"POST", null);
					}
				} catch (AdapiContext.GrantTypeNotResolvedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Called from onCreate() and onNewIntent(). Client credentials are applied only when both id
	 * and secret are present; the refresh token may be null. An access token is applied
	 * independently of them.
	 */
	protected void initAuthInfo(Intent intent) {
		if (ia == null || intent == null) {
			return ;
		}

		String client_id = intent.getStringExtra("com.norrelio.adapi.android.extra.client_id");
		String client_secret = intent.getStringExtra("com.norrelio.adapi.android.extra.client_secret");
		String refresh_token = intent.getStringExtra("com.norrelio.adapi.android.extra.refresh_token");
		if (client_id != null && client_secret != null) {
			ia.setClientCredentials(client_id, client_secret, refresh_token);
		}
		String access_token = intent.getStringExtra("com.norrelio.adapi.android.extra.access_token");
		if (access_token != null) {
			ia.setAccessToken(access_token);
		}
	}

	private Corner isTouchChecked(float x, float y) {
		if (m_size != null) {
			// Square side is width / 15 in integer division, used for both axes: 1920 px wide
			// gives 128 px. m_size is null before onCreate(), so every touch counts as NOTIN.
			float CORNER_SIZE = m_size.x / 15;
			if (x <= CORNER_SIZE && y <= CORNER_SIZE) {
				// Top Left corner
				return Corner.LEFT_TOP;
			} else if (x <= CORNER_SIZE && (m_size.y - y) <= CORNER_SIZE) {
				// Bottom Left Corner
				return Corner.LEFT_BOTTOM;
			} else if ((m_size.x - x) <= CORNER_SIZE && y <= CORNER_SIZE) {
				// Top Right Corner
				return Corner.RIGHT_TOP;
			} else if ((m_size.x - x) <= CORNER_SIZE && (m_size.y - y) <= CORNER_SIZE) {
				// Bottom Right Corner
				return Corner.RIGHT_BOTTOM;
			}
		}
		return Corner.NOTIN;
	}

	/**
	 * Only the first pointer's coordinates and only DOWN/UP are examined. A finger that slides out
	 * of the corner keeps the timer running until UP.
	 */
	private void processTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (m_touchLoginEnabled) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// Turn on screen
					turnOnScreen();

					// Check Corner
					Corner checkResult = isTouchChecked(x, y);
					if (Corner.NOTIN != checkResult) {
						start4CornerTimer();
					} else {
						dismiss4CornerTimer();
					}
					break;
				case MotionEvent.ACTION_UP:
					dismiss4CornerTimer();
					break;
			}
		}
	}

	/**
	 * Call this method to Enable or Disable TouchLogin function.
	 * @param enabled true=enabled, false=disabled
	 */
	public final void switchTouchLogin(boolean enabled) {
		m_touchLoginEnabled = enabled;
	}

	/**
	 * Call this method to Enable or Disable Hiding System UI function.
	 * @param enabled true=enabled, false=disabled
	 */
	public final void switchHideSystemUi(boolean enabled) {
		m_hideSystemUiEnabled = enabled;
	}

	/**
	 * Set the listener for showing login dialog
	 * (This callback will be triggered from UI thread.)
	 */
	public final void setOnLoginDialogShowedListener(OnLoginDialogShowedListener listener) {
		m_onLoginDialogShowedListener = listener;
	}
	/**
	 * Set the listener for dismissing the login dialog
	 */
	public final void setOnLoginDialogDismissedListener(OnLoginDialogDismissedListener listener) {
		m_onLoginDialogDismissedListener = listener;
	}

	/**
	 * The work is posted to the UI thread; synchronized covers only the posting.
	 */
	public final synchronized void dismissLoginDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoginDialogTimer();
				if (m_countdownLoginDialog != null) {
					m_countdownLoginDialog.dismiss();
					m_countdownLoginDialog = null;
				}
				if (mLoginDialog != null) {
					mLoginDialog.dismiss();
					mLoginDialog = null;
				}
			}
		});

	}

	public final synchronized void showLoginDialog() {
		showCountdownDialog(LOGIN_WAIT_BYPASS, DEFAULT_LOGIN_TIMEOUT);
	}

	/**
	 * Show Login Dialog with countdown waiting for <code>wait_sec</code> seconds. If
	 * <code>wait_sec</code> is: <br>
	 * 1. a positive number, it shows a countdown dialog for <code>wait_sec</code>
	 * seconds, from which the login dialog can be opened. <br>
	 * 2. {@link #LOGIN_WAIT_INFINITE}, the countdown dialog stays without a timer. <br>
	 * 3. {@link #LOGIN_WAIT_BYPASS}, the login dialog is shown immediately.
	 * @param wait_sec Countdown time in seconds
	 */
	public final synchronized void showLoginDialog(int wait_sec) {
		showCountdownDialog(wait_sec, DEFAULT_LOGIN_TIMEOUT);
	}

	public final synchronized void showLoginDialog(int wait_sec, int timeout_sec) {
		showCountdownDialog(wait_sec, timeout_sec);
	}

	/**
	 * wait_sec <= -1 skips the countdown. Otherwise the dialog is 1/6 of the screen: 1920x1080
	 * gives 320x180. A width under 300 resets both sides to 300x200.
	 */
	private final synchronized void showCountdownDialog(final int wait_sec, final int timeout_sec) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (wait_sec <= LOGIN_WAIT_BYPASS) {
					showLoginPasswordDialog(timeout_sec);
				} else {
					final int DEFAULT_WIDTH = 300;
					final int DEFAULT_HEIGHT = 200;
					int width = DEFAULT_WIDTH;
					int height = DEFAULT_HEIGHT;
					if (m_size != null) {
						width = m_size.x / 6;
						height = m_size.y / 6;
					}
					if (width < DEFAULT_WIDTH) {
						width = DEFAULT_WIDTH;
						height = DEFAULT_HEIGHT;
					}

					// A countdown dialog already showing is only resized; its timer is not
					// restarted.
					if (m_countdownLoginDialog != null) {
						m_countdownLoginDialog.getWindow().setLayout(width, height);
						return;
					}

					m_countdownLoginDialog = new AlertDialog.Builder(AdapiActivity.this, AlertDialog.THEME_HOLO_DARK)
							.setTitle(MultiLangStrings.getString(AdapiActivity.this, "Welcome"))
							.setMessage("")
							.setCancelable(false)
							.setPositiveButton(MultiLangStrings.getString(AdapiActivity.this, "Basic settings"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The timer is stopped before the dialog closes, so its
									// completion cannot report a dismissal after the user chose to
									// log in.
									dismissLoginDialogTimer();
									dialog.dismiss();
									m_countdownLoginDialog = null;
									showLoginPasswordDialog(timeout_sec);
								}
							}).create();

					// Show and resize the dialog
					m_countdownLoginDialog.show();
					m_countdownLoginDialog.getWindow().setLayout(width, height);

					// wait_sec 0 starts no timer, so the dialog waits for the button indefinitely.
					startLoginDialogTimer(wait_sec);
				}
			}
		});
	}

	private synchronized void startLoginDialogTimer(final int waitSec) {
		dismissLoginDialogTimer();
		// A wait of zero or less leaves no timer running; any previous one was already stopped
		// above.
		if (waitSec <= 0) {
			return;
		}
		final int wait_msec = waitSec * 1000;
		m_loginTimerThread = new Thread(new Countdown(wait_msec, 1000, new Countdown.CountdownCallback() {
			@Override
			public void onTick(final int millisUntilFinished) {
				// Update countdown dialog message
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (m_countdownLoginDialog != null) {
							// The tick value is subtracted from the total: with wait 10 s and 3000
							// ms, it shows 7.
							int remainingSec = (wait_msec - millisUntilFinished) / 1000;
							if (remainingSec >= 0) {
								String message = String.format(
										MultiLangStrings.getString(AdapiActivity.this, "Start in %1$ds"),
										remainingSec);
								m_countdownLoginDialog.setMessage(message);
							}
						}
					}
				});
			}
			@Override
			public void onCompleted() {
				// Remove countdown dialog only if it is still active
				if (m_countdownLoginDialog!=null) {
					m_countdownLoginDialog.dismiss();
					m_countdownLoginDialog = null;
				}

				if (m_onLoginDialogDismissedListener != null) {
					m_onLoginDialogDismissedListener.onLoginDialogDismissed(false);
				}
			}
			@Override
			public void onInterrupted() {
			}
		}));
		m_loginTimerThread.start();
	}

	/**
	 * Same interrupt-and-poll wait as dismiss4CornerTimer(); it blocks the caller until the
	 * countdown thread has ended.
	 */
	private synchronized void dismissLoginDialogTimer() {
		if (m_loginTimerThread == null) {
			return ;
		}
		m_loginTimerThread.interrupt();
		// Wait for thread to finish
		while(m_loginTimerThread.isAlive()){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		m_loginTimerThread = null;
	}

	/**
	 * Shows the login dialog to the user. <br>
	 * If <code>timeout_sec</code> is: <br>
	 * 1. A positive number, Login dialog will timeout and disappear after
	 * timeout_sec seconds, or <br>
	 * 2. {@value #LOGIN_TIMEOUT_INFINITE} will disable timeout feature of Login dialog, or <br>
	 * 3. {@value #LOGIN_TIMEOUT_BYPASS} will skip the login dialog.
	 * @param timeout_sec Timeout value in seconds
	 */
	private final synchronized void showLoginPasswordDialog(final int timeout_sec) {
		// Any open password dialog is closed before another is created. timeout_sec <= -1 reports
		// success without showing anything.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only show 1 dialog at a time
				if (mLoginDialog!=null) {
					mLoginDialog.dismiss();
				}
				if (timeout_sec <= LOGIN_TIMEOUT_BYPASS) {
					if (m_onLoginDialogDismissedListener != null) {
						m_onLoginDialogDismissedListener.onLoginDialogDismissed(true);
					}
					return ;
				}

				mLoginDialog = new LoginDialog(AdapiActivity.this);
				mLoginDialog.setOnOkClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The username is fixed. Login runs off the UI thread, and LoginThread,
						// not this click, reports the result.
						LoginThread loginThread = new LoginThread(
								"admin",
								mLoginDialog.getPassword(),
								m_onLoginDialogDismissedListener);
						loginThread.start();
						mLoginDialog.dismiss();
					}
				});
				mLoginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the dialog reports failure.
						if (m_onLoginDialogDismissedListener != null) {
							m_onLoginDialogDismissedListener.onLoginDialogDismissed(false);
						}
					}
				});
				// Seconds converted to ms: 60 becomes 60000.
				mLoginDialog.show(timeout_sec * 1000);
				if (m_onLoginDialogShowedListener != null) {
					m_onLoginDialogShowedListener.onLoginDialogShowed();
				}
			}
		});
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initAuthInfo(getIntent());

		// Init SystemUiHider if required. It will be started in onStart() method.
		Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Display size, used for corner detection and dialog sizing.
		m_size = new Point();
		d.getSize(m_size);
		// The flag is read only here, so switchHideSystemUi() must be called before this method
		// runs.
		if (m_hideSystemUiEnabled) {
			m_systemUiHider = new SystemUiHider(getWindow());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (m_systemUiHider != null) {
			// Re-applied on every start, not only the first.
			m_systemUiHider.run();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_isGoingHome = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Close the dialog so that there will be no
		// leaked window when the user press Home button
		if (mLoginDialog != null) {
			mLoginDialog.dismiss();
			mLoginDialog = null;
		}
		dismiss4CornerTimer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// On the UI thread this runs at once: the countdown ends with its dialog.
		dismissLoginDialog();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		initAuthInfo(intent);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so Back never closes the activity.
		logi("Back dropped");
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches are inspected before normal dispatch, whatever view consumes them, and are
		// always passed on.
		processTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Inner class used to call <code>login(user, password)</code> off the UI thread.
	 */
	private class LoginThread extends Thread {
		String m_username;
		String m_password;
		String mOriginalToken = null;
		AlertDialog dlg = null;
		Timer m_closeTimer = new Timer();
		OnLoginDialogDismissedListener m_onDissmissed;

		public LoginThread(String username, String pass, OnLoginDialogDismissedListener onDissmissed) {
			m_username = username;
			m_password = pass;
			m_onDissmissed = onDissmissed;
		}

		@Override
		public void run() {
			// Kept so a failed password login can restore the prior token under the ACCESS_TOKEN
			// grant.
			mOriginalToken = ia.getAccessToken();	// save current access token before login
			if (login(m_username, m_password)) {
				// The failure dialog's Timer is not needed; cancelling ends its thread.
				m_closeTimer.cancel();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (m_onDissmissed != null) {
							m_onDissmissed.onLoginDialogDismissed(true);
						}
					}
				});
				// Success is reported before the switch to home is requested.
				goHome();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Show "OK" button of the message box and timer to automatically close it
						dlg = new AlertDialog.Builder(AdapiActivity.this, AlertDialog.THEME_HOLO_DARK)
								.setTitle(MultiLangStrings.getString(AdapiActivity.this, "Login failed"))
								.setMessage(MultiLangStrings.getString(AdapiActivity.this, "Password is not correct"))
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												// OK, cancel and the 60 s timer each restore the
												// token, report failure and cancel the Timer.
												ia.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
												ia.setAccessToken(mOriginalToken);
												if (m_onDissmissed != null) {
													m_onDissmissed.onLoginDialogDismissed(false);
												}
												m_closeTimer.cancel();
											}
										})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										ia.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
										ia.setAccessToken(mOriginalToken);
										if (m_onDissmissed != null) {
											m_onDissmissed.onLoginDialogDismissed(false);
										}
										m_closeTimer.cancel();
									}
								})
								.show();
						// The task runs on the Timer's own thread, not the UI thread.
						m_closeTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								if (dlg != null) {
									dlg.dismiss();
									ia.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
									ia.setAccessToken(mOriginalToken);
									if (m_onDissmissed != null) {
										m_onDissmissed.onLoginDialogDismissed(false);
									}
								}
								// Cancelling ends the Timer's thread after this one-shot task.
								m_closeTimer.cancel();
							}
						}, 60000);	// Stay for 60 seconds
					}
				});
			}
		}
	}

	// =====  Log in release mode =====
	protected final void logi(String tag, String msg) {
		Log.i(tag, msg);
	}
	protected final void logi(String msg) {	// Special case
		Log.i(TAG, msg);
	}

	protected final void loge(String tag, String msg) {
		Log.e(tag, msg);
	}
	protected final void loge(String msg) {	// Special case
		Log.e(TAG, msg);
	}

	protected final void loge(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
	protected final void loge(String msg, Throwable tr) {	// Special case
		Log.e(TAG, msg, tr);
	}

	// =====  Log in debug mode =====
	protected final void logd(String tag, String msg) {
		// Debug logs appear only while DEBUG is true; it starts false.
		if (DEBUG) {
			Log.d(tag, msg);
		}
	}
	protected final void logd(String msg) {	// Special case
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}

}
