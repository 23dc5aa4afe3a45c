/*
 * Downloads a file for a tour into the app's internal root and reports progress to the UI.
 * downloadFileAsync runs the transfer on the network executor and writes into a ".part" file,
 * which is renamed to the final name only after Api.downloadFile reports success.
 * downloadWithProgressAsync wraps that with a ProgressManager that moves to the UI thread, stores
 * each percentage in the shared downloadProgressMap under the task tag and sends a local
 * broadcast. Failures travel as short error codes inside ErrorException and are turned into toasts
 * by showDownloadErrorToast. The remaining helpers build file names and task tags and read stored
 * progress back.
 */
package app.project.providers;

import android.content.Intent;
import android.util.Pair;

import app.project.App;
import app.project.R;
import app.project.misc.TaskExt;
import app.project.utils.ObjUtils;
import app.project.utils.SysUtils;

import bolts.Continuation;
import bolts.Task;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executor;

public class BaseDownloadProvider extends BaseProvider {

	public static final String EXTRA_TOUR_ID = "EXTRA_TOUR_ID";
	public static final String EXTRA_PROGRESS = "EXTRA_PROGRESS";

	protected static final String FILE_PREFIX = "tour_";
	protected static final String PART_SUFFIX = ".part";

	/**
	 * Error codes raised by this class itself; showDownloadErrorToast maps each one to its own
	 * message.
	 */
	protected static final String ERROR_DIRECTORY = "!Directory";
	protected static final String ERROR_RENAME = "!Rename";

	/**
	 * Same as the five-argument form, with no progress reporting.
	 */
	protected static Task<Void> downloadFileAsync(final long tourId, final String fileTag, final String url, final Map<String, String> requestHeaders) {
		return downloadFileAsync(tourId, fileTag, url, requestHeaders, null);
	}

	protected static Task<Void> downloadFileAsync(final long tourId, final String fileTag, final String url, final Map<String, String> requestHeaders, final ProgressManager progressManager) {
		// The returned task completes only through this source, which the network runnable below
		// sets.
		final Task<Void>.TaskCompletionSource tcs = Task.create();

		// Turns the byte counts reported by Api.downloadFile into whole-percent progress; the
		// counters belong to this instance, so each download call has its own.
		final Api.DownloadManager downloadManager = new Api.DownloadManager() {

			protected long totalSize = 0;

			protected int progress = 0;
			protected long downloadedSize = 0;

			@Override
			public boolean isCancelled() {
				// Lets the downloader stop early once the returned task has been cancelled.
				return tcs.getTask().isCancelled();
			}

			@Override
			public void onDownloadStarted() {
				progress = 0;
				downloadedSize = totalSize = 0;
				// -1 is published while the total size is still unknown.
				publishProgress(-1);
			}

			@Override
			public void onTotalSizeRetrieved(long totalSize) {
				this.totalSize = totalSize;
				publishProgress(0);
			}

			@Override
			public void onPartDownloaded(long partSize) {
				downloadedSize += partSize;

				// Percent of bytes received, truncated: with totalSize 2000 and 500 bytes so far,
				// 500/2000*100 gives 25; an unknown or zero total keeps it at 0.
				final int newProgress = (totalSize > 0) ? (int) (((float) downloadedSize / (float) totalSize) * 100.f) : 0;

				// Only increases are published, so equal or lower values are not sent again, and
				// anything above 100 is clamped to 100.
				if (newProgress > progress) {
					progress = newProgress;
					publishProgress((progress <= 100) ? progress : 100);
				}
			}

			protected void publishProgress(int progress) {
				// Without a manager, progress is still counted but not reported.
				if (progressManager != null) {
					progressManager.publishProgress(progress);
				}
			}
		};

		// File system and network work run off the caller's thread; the pending task is returned
		// at once.
		TaskExt.NETWORK_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final File downloadDir = getDownloadDir();

				// A missing directory that cannot be created fails the task with ERROR_DIRECTORY
				// before any network work.
				if ((downloadDir == null) || (!downloadDir.isDirectory() && !downloadDir.mkdirs())) {
					tcs.setError(new ErrorException(ERROR_DIRECTORY));
					return;
				}

				final String resultName = getFileName(tourId, fileTag);
				final File resultFile = new File(downloadDir, resultName);
				final String resultPath = resultFile.getPath();

				// Any earlier file under the final name is deleted before new data is fetched; the
				// data itself goes to the .part path below.
				if (resultFile.exists()) {
					resultFile.delete();
				}

				final String partPath = resultPath + PART_SUFFIX;

				// Returns null on success, otherwise an error code that becomes the task's error.
				final String apiError = Api.downloadFile(partPath, url, downloadManager, requestHeaders);

				if (apiError == null) {
					// A failed rename fails the task with ERROR_RENAME even though the data was
					// fetched.
					if (!SysUtils.safeRename(partPath, resultPath)) {
						tcs.setError(new ErrorException(ERROR_RENAME));
					} else {
						tcs.setResult(null);
					}
				} else if (!tcs.getTask().isCancelled()) {
					tcs.setError(new ErrorException(apiError));
				}
			}
		});

		return tcs.getTask();
	}

	/**
	 * Same as the six-argument form, without extra request headers.
	 */
	protected static Task<Pair<String, Runnable>> downloadWithProgressAsync(final String taskTag, final String broadcastAction, final long tourId, final String fileTag, final String url) {
		return downloadWithProgressAsync(taskTag, broadcastAction, tourId, fileTag, url, null);
	}

	protected static Task<Pair<String, Runnable>> downloadWithProgressAsync(final String taskTag, final String broadcastAction, final long tourId, final String fileTag, final String url, final Map<String, String> requestHeaders) {
		// Callbacks run on the UI thread; each update is stored under taskTag so
		// getDownloadProgress can read it later, and broadcast with the tour id, the progress and
		// any error code.
		final ProgressManager progressManager = new ProgressManager(Task.UI_THREAD_EXECUTOR) {
			@Override
			public void onProgressUpdated(int progress) {
				// Plain progress updates carry a null error extra.
				onProgressUpdated(progress, null);
			}

			@Override
			public void onProgressUpdated(int progress, String apiError) {
				App.self.state.downloadProgressMap.put(taskTag, progress);

				getBroadcastManager().sendBroadcast(new Intent(broadcastAction)
						.putExtra(EXTRA_TOUR_ID, tourId)
						.putExtra("EXTRA_ERROR", apiError)
						.putExtra(EXTRA_PROGRESS, progress)
				);
			}
		};

		// The continuation turns a faulted or cancelled download into a code through getApiError,
		// so it yields a pair of that code (null on success) and a Runnable that applies the final
		// UI state when the caller runs it.
		return downloadFileAsync(tourId, fileTag, url, requestHeaders, progressManager)
				.continueWithTask(new Continuation<Void, Task<Pair<String, Runnable>>>() {
					@Override
					public Task<Pair<String, Runnable>> then(Task<Void> task) {
						final String apiError = getApiError(task);

						return Task.forResult(new Pair<>(apiError, new Runnable() {
							@Override
							public void run() {
								if (apiError != null) {
									showDownloadErrorToast(apiError);

									// On failure the stored progress goes back to 0 and the error is broadcast.
									progressManager.onProgressUpdated(0, apiError);
								} else {
									// 101 marks a finished download
									progressManager.onProgressUpdated(101);
								}
							}
						}));
					}
				}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Known codes get specific messages; any other code, including "!Cancelled", goes to
	 * Api.showErrorToast.
	 */
	protected static void showDownloadErrorToast(String apiError) {
		if (":NoConnection".equals(apiError)) {
			SysUtils.showToast(R.string.app_download_error_download);
		} else if (":Parse".equals(apiError)) {
			SysUtils.showToast(R.string.app_download_error_server);
		} else if (":Write".equals(apiError)) {
			SysUtils.showToast(R.string.app_download_error_write);
		} else if (ERROR_DIRECTORY.equals(apiError)) {
			SysUtils.showToast(R.string.app_download_error_directory);
		} else if (ERROR_RENAME.equals(apiError)) {
			SysUtils.showToast(R.string.app_download_error_rename);
		} else if ("!Internal".equals(apiError)) {
			SysUtils.showToast(R.string.app_download_error_internal);
		} else {
			Api.showErrorToast(apiError);
		}
	}

	/**
	 * Downloads live directly in the app's internal root, the same root the lookup helpers below
	 * build paths from.
	 */
	protected static File getDownloadDir() {
		return new File(App.self.internalRoot);
	}

	protected static String getFileName(long tourId, String tag) {
		// Tour 42 with tag "preview" gives "tour_42_preview"; a null or empty tag gives "tour_42".
		return ((tag == null) || (tag.length() == 0)) ? (FILE_PREFIX + String.valueOf(tourId)) : (FILE_PREFIX + String.valueOf(tourId) + "_" + tag);
	}

	protected static String getFilePartName(long tourId, String tag) {
		// For the same example this is "tour_42_preview.part", the name downloadFileAsync writes
		// into before renaming.
		return getFileName(tourId, tag) + PART_SUFFIX;
	}

	protected static boolean isFileDownloaded(long tourId, String tag) {
		return (new File(App.self.internalRoot, getFileName(tourId, tag))).exists();
	}

	protected static File getDownloadedFile(long tourId, String tag) {
		return new File(App.self.internalRoot, getFileName(tourId, tag));
	}

	protected static boolean isFilePartDownloaded(long tourId, String tag) {
		return (new File(App.self.internalRoot, getFilePartName(tourId, tag))).exists();
	}

	/**
	 * Tour id 42 and file tag "preview" give "42:preview".
	 */
	protected static String computeDownloadTaskTag(Object taskTag, String fileTag) {
		return taskTag + ":" + fileTag;
	}

	protected static void setDownloadProgress(String taskTag, int progress) {
		App.self.state.downloadProgressMap.put(taskTag, progress);
	}

	/**
	 * Stores progress under the key TaskExt.computeTaskTag builds for the class, the same key
	 * getDownloadProgress reads.
	 */
	protected static void setDownloadProgress(Class<? extends TaskExt> clazz, Object taskTag, int progress) {
		setDownloadProgress(TaskExt.computeTaskTag(clazz, taskTag), progress);
	}

	protected static int getDownloadProgress(Class<? extends TaskExt> clazz, Object taskTag) {
		// Returns 0 when no progress has been stored for that key.
		return ObjUtils.defInteger(App.self.state.downloadProgressMap.get(TaskExt.computeTaskTag(clazz, taskTag)), 0);
	}

	/**
	 * Subclasses receive each published value on the executor passed in here, not on the thread
	 * that published it.
	 */
	protected abstract static class ProgressManager {
		protected Executor executor;

		public ProgressManager(Executor executor) {
			this.executor = executor;
		}

		public void publishProgress(final int progress) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					onProgressUpdated(progress);
				}
			});
		}

		public abstract void onProgressUpdated(int progress);

		public abstract void onProgressUpdated(int progress, String apiError);
	}
}
