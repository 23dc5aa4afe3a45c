/*
 * Fetches a tour's preview file through the shared download code, using the file tag "preview" for
 * both the stored file name and the task tag. download starts a DownloadPreviewTask through
 * TaskExt.runSingle with the tag computed from the tour id, and isDownloading and
 * getDownloadProgress look up the task and its stored progress with the same tag. The task returns
 * the Runnable that applies the final UI state, trying a second URL when the first reports the
 * preview missing.
 */
package app.project.providers;

import android.util.Pair;

import app.project.misc.TaskExt;
import app.project.models.Tour;

import bolts.Continuation;
import bolts.Task;

import java.io.File;

public class DownloadPreviewProvider extends BaseDownloadProvider {

	public static final String ACTION_BROADCAST = "local:DownloadPreviewProvider";

	protected static final String FILE_TAG = "preview";

	public static boolean isDownloaded(long tourId) {
		return isFileDownloaded(tourId, FILE_TAG);
	}

	public static File getDownloadedFile(long tourId) {
		return getDownloadedFile(tourId, FILE_TAG);
	}

	public static void download(Tour tour) {
		TaskExt.runSingle(DownloadPreviewTask.class, computeDownloadTaskTag(tour.id, FILE_TAG), tour.id, tour.sku);
	}

	public static boolean isDownloading(long tourId) {
		return TaskExt.isActive(DownloadPreviewTask.class, computeDownloadTaskTag(tourId, FILE_TAG));
	}

	public static int getDownloadProgress(long tourId) {
		return getDownloadProgress(DownloadPreviewTask.class, computeDownloadTaskTag(tourId, FILE_TAG));
	}

	//***** TASK

	public static class DownloadPreviewTask extends TaskExt {
		protected long tourId;
		protected String tourSku;

		public DownloadPreviewTask(long tourId, String tourSku) {
			this.tourId = tourId;
			this.tourSku = tourSku;
		}

		@Override
		public Task<Runnable> execute() {
			// Both attempts use the same taskTag, so they share one progress entry and one
			// broadcast action.
			return downloadWithProgressAsync(taskTag, ACTION_BROADCAST, tourId, FILE_TAG, Api.getPreviewUrl(tourSku))
					.continueWithTask(new Continuation<Pair<String, Runnable>, Task<Runnable>>() {
						@Override
						public Task<Runnable> then(Task<Pair<String, Runnable>> task) {
							// For SKU "TO_ABC" whose preview gives "!NotFound", the retry asks for
							// the preview of "ABC", and only the second attempt's Runnable is
							// returned, so the first attempt's error is neither shown nor
							// broadcast.
							final Pair<String, Runnable> p = task.getResult();

							// retry without the "TO_" prefix when the preview is not found
							return ((p.first != null) && (tourSku.startsWith("TO_")) && ("!NotFound".equals(p.first))) ?
									downloadWithProgressAsync(taskTag, ACTION_BROADCAST, tourId, FILE_TAG, Api.getPreviewUrl(tourSku.substring(3)))
											.continueWithTask(new Continuation<Pair<String, Runnable>, Task<Runnable>>() {
												@Override
												public Task<Runnable> then(Task<Pair<String, Runnable>> task) {
													return Task.forResult(task.getResult().second);
												}
											})
									:
									Task.forResult(p.second);
						}
					});
		}
	}

}
