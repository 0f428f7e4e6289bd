/*
 * Android foreground service that runs an update download or install through UpdateManager. It
 * shows a low-importance ongoing notification with percent progress and a Pause action while
 * downloading. DOWNLOAD or INSTALL intents start a transfer only when none is running, holding a
 * partial wake lock. The completion callback clears transferring and stops the service. PAUSE asks
 * the manager to pause and stops the service only when nothing is transferring.
 */
package com.calvinor.flat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public final class UpdateDownloadService extends Service implements UpdateManager.Listener {
	static final String DOWNLOAD = "com.calvinor.flat.UPDATE_DOWNLOAD";
	static final String INSTALL = "com.calvinor.flat.UPDATE_INSTALL";
	static final String PAUSE = "com.calvinor.flat.UPDATE_PAUSE";
	private static final String CHANNEL = "gdroid_updates";
	private static final int NOTIFICATION = 4201;
	private UpdateManager m;
	private PowerManager.WakeLock wake;
	/**
	 * True from a successful m.transfer start until its completion callback runs; it prevents a
	 * second transfer from starting.
	 */
	private boolean transferring;

	@Override public void onCreate() {
		super.onCreate();
		m = UpdateManager.get(this);
		NotificationChannel c = new NotificationChannel(CHANNEL,
			getString(R.string.updates_title), NotificationManager.IMPORTANCE_LOW);
		getSystemService(NotificationManager.class).createNotificationChannel(c);
		m.listen(this);
		wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
			"GDroid:UpdateDownload");
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Foreground is entered on every start command, before any branch, including the pause and
		// stop paths; from Q onward it is typed as data sync.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION,
			notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		else startForeground(NOTIFICATION, notification());
		if (intent != null && PAUSE.equals(intent.getAction())) {
			m.pause();
			if (!transferring) stopSelf();
			return START_NOT_STICKY;
		}
		if (!transferring && intent != null && (DOWNLOAD.equals(intent.getAction()) ||
			INSTALL.equals(intent.getAction()))) {
			// The timeout is 14,400,000 ms, four hours; onDestroy releases the lock if it is still
			// held.
			wake.acquire(4 * 60 * 60 * 1000L);
			boolean install = INSTALL.equals(intent.getAction());
			transferring = m.transfer(install, () -> { transferring = false; stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); });
		}
		// If no transfer started or none is running, the service leaves the foreground and stops
		// right away.
		if (!transferring) {
			stopForeground(STOP_FOREGROUND_REMOVE);
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	private Notification notification() {
		UpdateManager.Snapshot snapshot = m.snapshot();
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this,
			UpdateSettingsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT |
			PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder b = new Notification.Builder(this, CHANNEL)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle(getString(R.string.updates_title))
			.setContentText(UpdateSettingsActivity.status(this, snapshot))
			.setContentIntent(open).setOnlyAlertOnce(true).setOngoing(true);
		UpdateRelease.Candidate candidate = snapshot.candidate;
		if (candidate != null && snapshot.phase == UpdateManager.Phase.DOWNLOADING) {
			// The multiplication is done in long before the cast; for example 30 of 120 bytes
			// gives 25.
			b.setProgress(100, (int)(snapshot.downloaded * 100 / candidate.size), false);
			PendingIntent pause = PendingIntent.getService(this, 1, new Intent(this,
				UpdateDownloadService.class).setAction(PAUSE), PendingIntent.FLAG_UPDATE_CURRENT |
				PendingIntent.FLAG_IMMUTABLE);
			b.addAction(new Notification.Action.Builder(null,
				getString(R.string.updates_pause), pause).build());
		} else b.setProgress(0, 0, true);
		return b.build();
	}

	/**
	 * The notification is refreshed only while a transfer is active.
	 */
	@Override public void changed() {
		if (transferring) getSystemService(NotificationManager.class)
			.notify(NOTIFICATION, notification());
	}

	@Override public void onDestroy() {
		m.unlisten(this);
		if (wake != null && wake.isHeld()) wake.release();
		super.onDestroy();
	}

	@Override public IBinder onBind(Intent intent) { return null; }
}
