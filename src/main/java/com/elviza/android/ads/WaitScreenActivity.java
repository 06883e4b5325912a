/*
 * Full-screen, immersive wait screen that ignores the back button. It closes when any component
 * sends a local broadcast with closeAction, or by itself after 10 seconds. The receiver is
 * registered in onCreate and removed in onDestroy.
 */
package com.elviza.android.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;

public class WaitScreenActivity extends Activity
{
	/**
	 * Action other components broadcast through LocalBroadcastManager to close this screen.
	 */
	public static final String closeAction = "com.elviza.android.ads.CLOSE_WAIT_SCREEN";
	private static final String logTag = "WaitScreenActivity";
	private final BroadcastReceiver closeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			WaitScreenActivity.this.finish();
		}
	};

	/**
	 * Static entry point so a Runnable or caller holding the instance can check it before acting.
	 */
	public static boolean isActivityAlive(WaitScreenActivity activity)
	{
		return activity.isAlive();
	}

	/**
	 * Reports alive only when the activity is neither finishing nor destroyed. If either check
	 * throws, the exception is swallowed and false is returned.
	 */
	private boolean isAlive()
	{
		boolean alive = false;
		try
		{
			if (!this.isFinishing() && !this.isDestroyed())
			{
				alive = true;
			}
		}
		catch (Exception ignored)
		{

		}
		return alive;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Paired with the unregister in onDestroy, so the receiver never outlives the activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter(closeAction));


		setContentView(R.layout.elviza_app_open_wait_screen);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		applyImmersiveMode();

		// The delay is 10000 ms, that is 10 seconds. The alive check stops finish() being called
		// on a screen that has already closed through the broadcast.
		LVDOAdUtil.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (isActivityAlive(WaitScreenActivity.this))
				{
					ChocolateLogger.w(logTag, "Wait screen time limit reached. Closing now.");
					WaitScreenActivity.this.finish();
				}
			}
		}, 10000);
	}

	@Override
	public void onDestroy()
	{
		// Unregistered before super.onDestroy() so no close broadcast reaches a destroyed
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private void applyImmersiveMode()
	{
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
		);

	}

	@Override
	public void onBackPressed()
	{
		// Back presses are ignored while the wait screen is shown
	}

}
