/*
 * Starts app screens, system screens and the browser through intents, and shows or hides the soft
 * keyboard. Every launch sets FLAG_ACTIVITY_NEW_TASK, which is required when starting from the
 * application context, and most helpers here start from it. The browser launch catches a failed
 * start and shows a toast instead.
 */
package com.veldetia.smpl.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.registration.IntroActivity;

import lk.digimore.fwd.smpl.R;

/**
 * Utility class that helps to open the common screens,
 * the browser and to show or hide the soft keyboard.
 */
public final class NavigationHelper {
	public static void openMainScreen(final Context appCtx) {
		Context ctx = appCtx.getApplicationContext();

		// The intent is built with the caller's context but started from the application context.
		// CLEAR_TOP reuses a MainActivity already in the task by finishing the activities above
		// it.
		Intent intent = new Intent(appCtx, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		ctx.startActivity(intent);
	}

	public static void openSettings(final Activity activity) {
		Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		activity.startActivity(intent);
	}

	public static void restartMainActivity(final Context appCtx) {
		Context ctx = appCtx.getApplicationContext();

		Intent intent = new Intent(ctx, MainActivity.class);
		// The new intent has no flags yet, so setting them gives the same launch as
		// openMainScreen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		ctx.startActivity(intent);
	}

	public static void openIntroScreen(final Context appCtx) {
		Context ctx = appCtx.getApplicationContext();

		Intent registrationIntent = new Intent(ctx, IntroActivity.class);
		// CLEAR_TASK together with NEW_TASK empties the task before IntroActivity starts, so Back
		// cannot return to earlier screens.
		registrationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		ctx.startActivity(registrationIntent);
	}

	public static void goHome(final Context appCtx) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// MAIN with the HOME category opens the launcher; the app is sent to the background rather
		// than finished.
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appCtx.getApplicationContext().startActivity(intent);
	}

	public static void openUrlInBrowser(final Context appCtx, final String url) {
		// An empty URL does nothing; a null URL throws here.
		if (!url.isEmpty()) { 
			Context ctx = appCtx.getApplicationContext();

			final String browserUrl = (url.startsWith("http://") || url.startsWith("https://"))? url : "http://" + url;
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl));
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				// When no activity can handle the intent, the exception lands in the catch and the
				// user sees a short toast.
				ctx.startActivity(browserIntent);
			} catch (Exception e) {
				Toast.makeText(appCtx, appCtx.getString(R.string.text_ui_helper_app_browser_not_found),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public static void showKeyboard(final View view) {
		// A null or unfocused view is ignored.
		if (view != null && view.isFocused()) {
			InputMethodManager mgr = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void hideKeyboard(final Activity activity) {
		if (activity != null) {
			View currentView = activity.getCurrentFocus();

			if (currentView != null) {
				InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
			} else {
				// With no focused view there is no window token to hide from, so the window's soft
				// input mode is set to always hidden instead.
				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		}
	}
}
