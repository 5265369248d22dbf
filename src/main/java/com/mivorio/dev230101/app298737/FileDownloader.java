/*
 * Runs queued download requests one at a time on the IntentService worker thread. onHandleIntent
 * reads the request extras, downloadFile picks the target file, holds a Wi-Fi lock and hands the
 * transfer to DownloadUtils, and each outcome is sent as a local broadcast that carries the
 * request's extras. A CANCEL arrives through onStartCommand on the main thread. It sets the
 * volatile cancelled flags on the service and on the current ProgressListener, whose onProgress
 * returns that flag to DownloadUtils. fromUri and timestamp hold the current request so that a
 * CANCEL can be matched against it.
 */
package com.mivorio.dev230101.app298737;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Replaced for each download and read by onStartCommand and onDestroy on another thread, hence
	 * volatile.
	 */
	volatile ProgressListener downloadListener;
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by onHandleIntent for the request being handled and compared by onStartCommand to decide
	 * whether a CANCEL applies.
	 */
	private volatile long timestamp;
	private volatile String fromUri;
	/**
	 * Set by a matching CANCEL or by onDestroy, and cleared at the start of each request.
	 */
	private volatile boolean cancelled;


	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file on success, or the existing file when overwrite is false. Returns
	 * null when either argument is null, or after an IOException once ERROR has been sent. Throws
	 * IllegalArgumentException when no file name can be guessed.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
							  boolean overwrite, Intent originalIntent)
	{
		if ((fromUri == null) || (toPath == null)) {
			return null;
		}

		File toFile = new File(toPath);

		// A directory target gets a file name guessed from the URI: a URI whose path ends in
		// report.pdf saves to report.pdf inside that directory.
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);

			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			toFile = new File(toFile, filename);
		}

		// An existing file is returned with no DOWNLOADING broadcast, and onHandleIntent still
		// reports it as DOWNLOADED.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {
			if (wifiLock != null) {
				// With reference counting off, the single release in finally frees the lock
				// however often it was acquired. A failed acquire is only logged, and the download
				// goes on without the lock.
				wifiLock.setReferenceCounted(false);

				try {
					wifiLock.acquire();
				} catch(UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String toPathCanonical = toFile.getAbsolutePath();

			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev230101.app298737.FileDownloader.broadcast.DOWNLOADING");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			if (originalIntent != null) {
				broadcast.putExtras(originalIntent.getExtras());
			}

			broadcast.putExtra("com.mivorio.dev230101.app298737.extra.FROM_URI", fromUri);
			broadcast.putExtra("com.mivorio.dev230101.app298737.extra.TO_PATH", toPathCanonical);
			broadcastManager.sendBroadcast(broadcast);

			// The listener keeps its own copy of the request, so its PROGRESS broadcasts carry the
			// same extras.
			Intent originalIntentCopy = new Intent(originalIntent);
			downloadListener = new ProgressListener(fromUri, originalIntentCopy);
			// Blocks this worker thread until the transfer ends or is cancelled.
			DownloadUtils.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, downloadListener);

			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
		} finally {
			// Runs after success, after an IOException and after any other exception thrown here.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return null;
	}

	private void sendCancelledBroadcast(String fromUri, Intent originalIntent)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev230101.app298737.FileDownloader.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The request extras are copied first, so the FROM_URI put below overrides any value under
		// the same key.
		if (originalIntent != null) {
			broadcast.putExtras(originalIntent.getExtras());
		}

		broadcast.putExtra("com.mivorio.dev230101.app298737.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev230101.app298737.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			broadcast.putExtras(originalIntent.getExtras());
		}

		broadcast.putExtra("com.mivorio.dev230101.app298737.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev230101.app298737.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before onStartCommand and onHandleIntent, so every broadcast finds the
		// manager set.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stops a download still running on the worker thread when the service is destroyed.
		cancelled = true;

		if (downloadListener != null) {
			downloadListener.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A CANCEL was handled in onStartCommand; the queued copy is not a download request.
		if ("com.mivorio.dev230101.app298737.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}

		// A cancel of an earlier download leaves the service running for the queued ones.
		cancelled = false;
		fromUri = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.FROM_URI");
		// A missing TIMESTAMP gives 0, which lets any CANCEL for the same URI match. OVERWRITE
		// defaults to true.
		timestamp = intent.getLongExtra("com.mivorio.dev230101.app298737.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev230101.app298737.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app298737.extra.OVERWRITE", true);

		// A request without a source or a target reports ERROR and makes no download attempt.
		if ((fromUri == null) || (toPath == null)) {
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Checked before the success broadcast so a cancelled download never also reports
		// DOWNLOADED. This is the one CANCELLED broadcast of a download.
		if (cancelled) {
			sendCancelledBroadcast(fromUri, intent);
			return;
		}

		// toFile is null after an IOException, where ERROR was already sent, so no DOWNLOADED
		// follows.
		if (toFile != null) {
			String toPathCanonical = toFile.getAbsolutePath();

			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev230101.app298737.FileDownloader.broadcast.DOWNLOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			if (intent != null) {
				broadcast.putExtras(intent.getExtras());
			}

			broadcast.putExtra("com.mivorio.dev230101.app298737.extra.FROM_URI", fromUri);
			broadcast.putExtra("com.mivorio.dev230101.app298737.extra.TO_PATH", toPathCanonical);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL reaches a running
		// download at once instead of waiting behind it.
		if ((intent != null) && (intent.getAction() != null) && intent.getAction().equals("com.mivorio.dev230101.app298737.FileDownloader.action.CANCEL")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.FROM_URI");
			long timestamp = intent.getLongExtra("com.mivorio.dev230101.app298737.extra.TIMESTAMP", 0);
			// A zero on either side skips the check. Otherwise the CANCEL must be no older than
			// the current request: a CANCEL stamped 200 matches a current request stamped 150, and
			// one stamped 100 does not.
			boolean timestampCurrent = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

			// A CANCEL without FROM_URI cancels whatever is running, while an empty FROM_URI
			// cancels nothing.
			if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && timestampCurrent)) {
				cancelled = true;

				if (downloadListener != null) {
					downloadListener.cancelled = true;
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Listens for progress notifications from the downloading thread.
	 * Broadcasts said progress to all interested local parties.
	 */
	final class ProgressListener implements DownloadUtils.Listener
	{
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		/**
		 * Written on the main thread and read on the worker thread, hence volatile.
		 */
		volatile boolean cancelled;

		ProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize() {
			// Returns 5% of the total, with a floor of 2 MiB. A 100,000,000-byte total gives
			// 5,000,000 bytes. A 10,000,000-byte total gives 500,000, which is raised to
			// 2,097,152, as is a total of 0 before setTotalBytes runs.
			return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// No PROGRESS is sent after cancellation, and the returned flag tells the caller the
			// download was cancelled.
			if (!cancelled) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev230101.app298737.FileDownloader.broadcast.PROGRESS");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				if (originalIntent != null) {
					broadcast.putExtras(originalIntent.getExtras());
				}

				broadcast.putExtra("com.mivorio.dev230101.app298737.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.mivorio.dev230101.app298737.extra.PROGRESS_BYTES", progressBytes);
				broadcast.putExtra("com.mivorio.dev230101.app298737.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(broadcast);
			}

			return cancelled;
		}
	}
}
