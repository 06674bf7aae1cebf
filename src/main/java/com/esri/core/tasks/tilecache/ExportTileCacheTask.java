/*
 * Runs tile cache export jobs against a map service on a shared thread pool: it submits an export
 * request, polls the job until it ends, then downloads the result to a local path. The public
 * generateTileCache submits work that either reloads a saved job status from a recovery folder or
 * requests a new job, then fetches the server folder holding the cache and hands it to
 * downloadTileCacheInternal. Recovery files (status JSON, parameters JSON and target path) live in
 * a subfolder named after the parameters' hash code. They are deleted once the downloaded path
 * exists, so recoverAllJobs can resume unfinished jobs. Size estimates run a separate estimate job
 * and read totalSize from its JSON result.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.ags.MapServiceInfo;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerFile;
import com.esri.core.map.ServerFolder;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultParameters;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultTask;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.core.tasks.ags.geoprocessing.GPMessage;
import com.esri.core.tasks.ags.geoprocessing.GPString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import lombok.SneakyThrows;

/**
 * A geoprocessing task for generating tile caches from a map service.
 * 
 */
public class ExportTileCacheTask {
	String _serviceUrl = null;
	/**
	 * Root of the per-job recovery folders; when null, new File(null, child) resolves the
	 * hash-named folder against the working directory, and recoverAllJobs does nothing.
	 */
	String _recoveryDir = null;
	UserCredentials _credentials = null;
	/**
	 * Names of the files inside each job's recovery folder; recoverAllJobs only resumes a folder
	 * holding both the parameters file and the path file.
	 */
	private static final String TILE_CACHE_STATUS_RECOVERY_FILENAME = "ExportTileCacheStatus";
	private static final String REQUEST_PARAMETERS_RECOVERY_FILENAME = "RequestParameters";
	private static final String TILE_CACHE_PATH_RECOVERY_FILENAME = "ExportTileCachePath";

	/**
	 * A task for generation of offline tile caches
	 *
	 * @param url
	 *            URL of ArcGIS Map Service
	 * @param credentials
	 *            Credentials required for accessing secured ArcGIS Map Service
	 */
	public ExportTileCacheTask(String url, UserCredentials credentials) {
		_serviceUrl = url;
		_credentials = credentials;
	}

	/**
	 * Deletes only the files directly inside the folder, then the folder itself. It is skipped on
	 * an interrupted thread, so a cancelled job keeps its recovery info for a later resume.
	 */
	final void cleanupRecoveryInfo(File recoveryInfoDir) {
		if (recoveryInfoDir != null && recoveryInfoDir.exists() && !Thread.currentThread().isInterrupted()) {
			File[] files = recoveryInfoDir.listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}

			recoveryInfoDir.delete();
		}
	}

	/**
	 * Recursive delete that returns true when there is nothing to remove (missing path, not a
	 * directory, or an unlistable directory). It returns false if any nested file or folder could
	 * not be deleted; the final delete of dir itself does not change the result.
	 */
	private boolean deleteDir(File dir) {
		boolean result = true;

		if (!dir.exists() || !dir.isDirectory())
			return true;

		File files[] = dir.listFiles();

		if (files == null)
			return true;

		for (File f : files) {
			if (f.isDirectory()) {
				if (!deleteDir(f)) {
					result = false;
				}
			}
			else {
				if (!f.delete()) {
					result = false;
				}
			}
		}

		dir.delete();

		return result;
	}

	/**
	 * Downloads the cache to tileCachePath and returns the local path, or "" on a null folder, an
	 * interrupted thread or a reported error. When errorCallback is null, exceptions are dropped
	 * and the method falls through to "". Any existing target is cleared first. The server layout
	 * then picks one of two paths: a single file (the first one listed) or a folder found through
	 * its conf.cdi file.
	 */
	final String downloadTileCacheInternal(final TileCacheJobResource jobResource, String tileCachePath, ServerFolder serverFolder,
			final CallbackListener<ExportTileCacheStatus> statusCallback, CallbackListener<String> errorCallback) {
		String result = "";
		if (serverFolder == null || Thread.currentThread().isInterrupted())
			return result;

		// Stays true unless an existing target could not be removed; the single-file download
		// receives it as its overwrite flag.
		boolean shouldOverwriteFiles = true;

		File outputDir = new File(tileCachePath);

		if (outputDir.exists()) {
			if (outputDir.isDirectory()) {
				shouldOverwriteFiles = deleteDir(outputDir);
			}
			else {
				shouldOverwriteFiles = outputDir.delete();
			}

			if (!shouldOverwriteFiles && errorCallback != null) {
				errorCallback.onError(new RuntimeException("File/Directory " + tileCachePath
						+ " already exists and could not be deleted."));
			}
		}

		// a failure to open the folder is reported, the download is still attempted
		try {
			serverFolder.open(false);
		}
		catch (EsriSecurityException ex) {
			if (errorCallback != null) {
				errorCallback.onError(ex);
			}
		}
		catch (Exception ex) {
			if (errorCallback != null) {
				errorCallback.onError(ex);
			}
		}
		if (serverFolder.hasFiles()) {
			ServerFile serverFile = serverFolder.getFiles().get(0);
			try {
				if (statusCallback != null) {
					serverFile.setProgressListener(new ServerFile.ProgressListener() {
						@Override
						public void reportProgress(String bytesDownloaded, long totalKBytesRead, long totalKBytesSize) {
							// The single-file listener has no per-file counters, so it passes
							// fixed 1 and 1 where the folder listener passes its byte counts.
							statusCallback.onCallback(new ExportTileCacheStatus(jobResource,
									1, 1,
									bytesDownloaded,
									totalKBytesRead,
									totalKBytesSize));
						}
					});
				}
				// Returns the absolute path of the downloaded file, which is what
				// generateTileCache later checks for existence.
				return serverFile.download(new File(tileCachePath), shouldOverwriteFiles).getAbsolutePath();
			}
			catch (EsriSecurityException ex) {
				if (errorCallback != null) {
					errorCallback.onError(ex);
					// The return sits inside the null check, so with no errorCallback control
					// reaches the final return of "".
					return result;
				}
			}
			catch (Exception ex) {
				if (errorCallback != null) {
					errorCallback.onError(ex);
					return result;
				}
			}
		}
		else {
			try {
				// cache folder located by its conf.cdi file
				ServerFile file = serverFolder.findFile("conf.cdi");
				if (file != null) {
					ServerFolder folder = file.getParent();

					if (folder != null) {
						if (statusCallback != null) {
							folder.setProgressListener(new ServerFolder.ProgressListener() {
								@Override
								public void reportProgress(long bytesDownloaded, long bytesRead, String filename,
										long totalKBytesRead, long totalKBytesSize) {
									statusCallback.onCallback(new ExportTileCacheStatus(jobResource,
											bytesDownloaded, bytesRead, 
											filename,
											totalKBytesRead,
											totalKBytesSize));
								}
							});
						}
						folder.download(tileCachePath);
						// Returns the server folder's path value, not tileCachePath.
						return folder.getPath();
					}
				}
			}
			catch (EsriSecurityException ex) {
				if (errorCallback != null) {
					errorCallback.onError(ex);
					return result;
				}
			}
			catch (Exception ex) {
				if (errorCallback != null) {
					errorCallback.onError(ex);
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Adapts a TaskListener to a CallbackListener. After onError fires, later completions are
	 * suppressed so a listener never gets both outcomes, and completions with requestTypeId 0 are
	 * ignored. The raw listener type is why onCompletion needs the unchecked cast.
	 */
	final class TaskCallbackWrapper implements TaskListener {
		private final CallbackListener _listener;
		private boolean _errored = false;

		TaskCallbackWrapper(CallbackListener<?> listener) {
			_listener = listener;
		}

		@Override
		public final void onError(Throwable e) {
			_errored = true;
			if (_listener != null) {
				_listener.onError(e);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public final void onCompletion(short requestTypeId, Object responseTypeObj) {
			if (_listener != null && requestTypeId != 0) {
				if (!_errored) {
					_listener.onCallback(responseTypeObj);
				}
			}
		}
	}

	/**
	 * Runs the request-and-poll task synchronously on the calling thread with size estimation on
	 * and no listeners, and returns the job's final status.
	 */
	final ExportTileCacheStatus estimateTileCacheSize(ExportTileCacheParameters parms) {
		RequestAndPollTileCacheTask task = new RequestAndPollTileCacheTask(parms, _serviceUrl, _credentials, null, null);
		task.setEstimateSize(true);
		return task.call();
	}

	/**
	 * Creates the folder if needed and writes the status, parameters and target path as three
	 * files. It runs from requestTileCache's completion callback, so the files reflect the last
	 * status reported. IO failures are only printed, which leaves the job without recovery info.
	 */
	final void generateRecoveryInfo(File recoveryInfoDir, ExportTileCacheParameters parms, ExportTileCacheStatus status,
			String tileCachePath) {
		try {
			if (!recoveryInfoDir.exists()) {
				recoveryInfoDir.mkdirs();
			}
			writeRecoveryFile(recoveryInfoDir, status.toJson(), TILE_CACHE_STATUS_RECOVERY_FILENAME);
			writeRecoveryFile(recoveryInfoDir, parms.toJson(), REQUEST_PARAMETERS_RECOVERY_FILENAME);
			writeRecoveryFile(recoveryInfoDir, tileCachePath, TILE_CACHE_PATH_RECOVERY_FILENAME);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Submits the whole job to the shared pool. If a status file already exists, the saved status
	 * is reused and no new export request is sent. The job then blocks first on fetching the
	 * server folder and then on the download. downloadCompleteCallback receives the resulting path
	 * even when it is "".
	 */
	private Future<String> generateTileCache(final ExportTileCacheParameters parms,
			final CallbackListener<ExportTileCacheStatus> statusCallback, final CallbackListener<String> downloadCompleteCallback, final String savePath,
			final File recoveryInfoDir) {
		return SharedExecutors.fixedPool.submit(new Callable<String>() {
			@Override
			public String call() throws IOException {
				File recoveryInfoDirectory = recoveryInfoDir;
				if (recoveryInfoDirectory == null) {
					recoveryInfoDirectory = new File(_recoveryDir, Integer.valueOf(parms.hashCode()).toString());
				}
				// Re-declared as a final local, shadowing the parameter, so the anonymous
				// callbacks below capture the resolved folder rather than a possibly null
				// argument.
				final File recoveryInfoDir = recoveryInfoDirectory;
				// check for recovery if available
				ExportTileCacheStatus status = null;
				File statusFile = new File(recoveryInfoDirectory, TILE_CACHE_STATUS_RECOVERY_FILENAME);
				if (statusFile.exists()) {
					FileInputStream fis = new FileInputStream(statusFile);
					try {
						status = ExportTileCacheStatus.fromJson(JsonUtils.createParser(fis));
					}
					finally {
						fis.close();
					}
				}
				else {
					// Blocks until the export job ends. Each completion writes recovery info, and
					// errors from either listener go to downloadCompleteCallback.
					status = requestTileCache(parms, new CallbackListener<ExportTileCacheStatus>() {
						@Override
						public void onCallback(ExportTileCacheStatus status) {
							generateRecoveryInfo(recoveryInfoDir, parms, status, savePath);
						}

						@Override
						public void onError(Throwable e) {
							if (downloadCompleteCallback != null) {
								downloadCompleteCallback.onError(e);
							}
						}
					}, new ExportTileCacheStatusCallback<TileCacheJobResource>() {
						@Override
						public void statusUpdated(TileCacheJobResource jobResource) {
							if (statusCallback != null) {
								statusCallback.onCallback(new ExportTileCacheStatus(jobResource, _serviceUrl));
							}
						}
					}, new CallbackListener<ExportTileCacheStatus>() {
						@Override
						public void onCallback(ExportTileCacheStatus response) {
						}

						@Override
						public void onError(Throwable e) {
							if (downloadCompleteCallback != null) {
								downloadCompleteCallback.onError(e);
							}
						}
					});
				}
				// Polls the job referenced by status and blocks until its output folder is
				// available; errors reach downloadCompleteCallback.
				ServerFolder serverFolder = getTileCacheServerFolder(status, new ExportTileCacheStatusCallback<TileCacheJobResource>() {
					@Override
					public void statusUpdated(TileCacheJobResource jobResource) {
						if (statusCallback != null) {
							statusCallback.onCallback(new ExportTileCacheStatus(jobResource, _serviceUrl));
						}
					}
				}, new CallbackListener<ServerFolder>() {
					@Override
					public void onCallback(ServerFolder response) {
					}

					@Override
					public void onError(Throwable e) {
						if (downloadCompleteCallback != null) {
							downloadCompleteCallback.onError(e);
						}
					}
				});
				String tilePath = downloadTileCacheInternal(status.getTileCacheJobResource(), savePath, serverFolder,
						statusCallback, downloadCompleteCallback);
				// Recovery info is kept unless the returned path exists on disk, so a failed or
				// interrupted download can later be resumed by recoverAllJobs.
				if (new File(tilePath).exists()) {
					cleanupRecoveryInfo(recoveryInfoDir);
				}

				if (downloadCompleteCallback != null) {
					downloadCompleteCallback.onCallback(tilePath);
				}
				return tilePath;
			}
		});
	}

	/**
	 * Runs the poll-and-fetch task synchronously and returns its folder. The listener forwards the
	 * folder only if no error was seen earlier, the folder is non-null and the thread is not
	 * interrupted.
	 */
	final ServerFolder getTileCacheServerFolder(ExportTileCacheStatus status,
			ExportTileCacheStatusCallback poolStatusCallback, final CallbackListener<ServerFolder> downloadCompleteCallback) {
		PollAndFetchTileCacheTask fetchTask = new PollAndFetchTileCacheTask(status, _credentials,
				new TaskListener() {
					private boolean _errored = false;

					@Override
					public void onError(Throwable e) {
						_errored = true;
						if (downloadCompleteCallback != null) {
							downloadCompleteCallback.onError(e);
						}
					}

					@Override
					public void onCompletion(short requestTypeId, Object responseTypeObj) {
						ServerFolder serverFolder = (ServerFolder) responseTypeObj;
						if (!_errored && serverFolder != null && !Thread.currentThread().isInterrupted()) {
							if (downloadCompleteCallback != null) {
								downloadCompleteCallback.onCallback(serverFolder);
							}
						}
					}
				});
		fetchTask.setStatusCallback(poolStatusCallback, downloadCompleteCallback);
		return fetchTask.call();
	}

	@SneakyThrows
	final long getTileSizefromJson(String json) throws JsonParseException {
		long tileSize = -1;
		if (json == null || json.isEmpty())
			return tileSize;
		JsonParser parser = JsonUtils.createParserFromString(json);
		parser.nextToken();
		//this is the esriJSON object
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			return -1;
		}

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String token = parser.getCurrentName();
			// Moves onto the field's value; skipChildren then skips a whole nested object or array
			// and does nothing for a scalar.
			parser.nextToken();
			if ("totalSize".equals(token)) {
				tileSize = parser.getLongValue();
			}
			else {
				parser.skipChildren();
			}

		}
		return tileSize;
	}

	/**
	 * Runs the export request synchronously and returns the final status. Both listeners are
	 * wrapped so a completion after an error is not delivered, and errorCallback also receives
	 * errors from status polling.
	 */
	final ExportTileCacheStatus requestTileCache(ExportTileCacheParameters parms,
			final CallbackListener<ExportTileCacheStatus> downloadCompleteCallback, ExportTileCacheStatusCallback poolStatusCallback,
			final CallbackListener<ExportTileCacheStatus> errorCallback) {
		RequestAndPollTileCacheTask task = new RequestAndPollTileCacheTask(parms, _serviceUrl, _credentials, new TaskCallbackWrapper(
				downloadCompleteCallback), new TaskCallbackWrapper(errorCallback));
		task.setStatusCallback(poolStatusCallback, errorCallback);
		return task.call();
	}

	/**
	 * Overwrites the file with the text in the platform default charset. A missing folder is only
	 * printed, and the file is skipped.
	 */
	private void writeRecoveryFile(File recoveryInfoDir, String text, String fileName) {
		PrintStream out = null;
		try {
			out = new PrintStream(new File(recoveryInfoDir, fileName));
			out.print(text);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Estimates the size of the tile cache defined by the parameters
	 * 
	 * @param params
	 *            Parameters that define the area to encompass by the cache
	 * @param callback
	 *            Callback that receives the estimated size
	 */
	public Future<Long> estimateTileCacheSize(final ExportTileCacheParameters params, final CallbackListener<Long> callback) {
		// Resolves to -1 unless the estimate job SUCCEEDED, in which case the totalSize from the
		// job's JSON result is used. On another status, the callback first gets onError with the
		// job messages and then still gets onCallback(-1). A null status returns -1 without
		// calling the callback.
		return SharedExecutors.fixedPool.submit(new Callable<Long>() {

			@Override
			public Long call() throws IOException {
				Long result = -1L;
				ExportTileCacheStatus estimateStatus = estimateTileCacheSize(params);
				if (estimateStatus != null) {
					if (estimateStatus.getStatus() == GPJobResource.JobStatus.SUCCEEDED) {
						// Reads the job's out_service_url result from the estimateExportTilesSize
						// endpoint, expected to be a JSON string.
						GPGetJobResultParameters resultParams = new GPGetJobResultParameters(estimateStatus.getJobResource(),
								"out_service_url", false);
						GPGetJobResultTask resultTask = new GPGetJobResultTask(resultParams, ExportTileCacheTask.this._serviceUrl
								+ "/estimateExportTilesSize", ExportTileCacheTask.this._credentials);
						GPString jsonResult = (GPString) resultTask.execute();
						result = getTileSizefromJson(jsonResult.getValue());
					}
					else {
						if (callback != null) {
							StringBuilder errorMsgBuilder = new StringBuilder();
							GPMessage[] messages = estimateStatus.getJobResource().getMessages();
							for (GPMessage message : messages) {
								errorMsgBuilder.append(message.getDescription());
								errorMsgBuilder.append("\n\r");
							}
							// Example: a FAILED job with messages "x" and "y" gives "Estimate tile
							// cache size task failed: FAILED" followed by "x" and "y", each ending
							// with a line break.
							Throwable t = new Throwable("Estimate tile cache size task failed: " + estimateStatus.getStatus() + "\r\n"
									+ errorMsgBuilder.toString());
							callback.onError(t);
						}
					}
					if (callback != null) {
						callback.onCallback(result);
					}
				}
				return result;
			}
		});
	}

	/**
	 * Fetches the MapServiceInfo object for the Map Service
	 * 
	 * @return A MapServiceInfo instance
	 */
	public MapServiceInfo fetchMapServiceInfo() throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException {
		// Blocks the calling thread until the service info is returned.
		MapServiceInfoTask mapServiceInfoTask = new MapServiceInfoTask(_serviceUrl, _credentials);
		return mapServiceInfoTask.execute();
	}

	/**
	 * Fetches the MapServiceInfo object for the Map Service
	 * 
	 * @param callback
	 *            A callback to retrieve the MapServiceInfo instance
	 */
	public Future<?> fetchMapServiceInfo(final CallbackListener<MapServiceInfo> callback) {
		// Non-blocking variant: the task itself is submitted to the shared pool and reports
		// through callback.
		MapServiceInfoTask mapServiceInfoTask = new MapServiceInfoTask(_serviceUrl, _credentials, new TaskListener() {

			@Override
			public void onError(Throwable e) {
				if (callback != null) {
					callback.onError(e);
				}
			}

			@Override
			public void onCompletion(short requestTypeId, Object responseTypeObj) {
				if (callback != null) {
					callback.onCallback((MapServiceInfo) responseTypeObj);
				}
			}

		});
		return SharedExecutors.fixedPool.submit(mapServiceInfoTask);
	}

	/**
	 * Starts a task to generate a tile cache
	 * 
	 * @param params
	 *            Parameters that define the area to encompass by the cache
	 * @param poolStatusCallback
	 *            Callback that returns the status of the tile cache generation
	 *            task as well as information about the download like bytes
	 *            downloaded
	 * @param downloadCompleteCallback
	 *            Callback that provides the result of the task on completion -
	 *            the path of the generated cache
	 * @param savePath
	 *            The path to save the tile cache to
	 */
	public Future<String> generateTileCache(final ExportTileCacheParameters params,
			final CallbackListener<ExportTileCacheStatus> poolStatusCallback, final CallbackListener<String> downloadCompleteCallback, String savePath) {
		// The recovery folder is named from params.hashCode(), so parameters with the same hash
		// share one folder, and a status file already there is resumed instead of sending a new
		// request.
		return generateTileCache(
				params,
				poolStatusCallback,
				downloadCompleteCallback,
				savePath,
				new File(_recoveryDir, Integer.valueOf(params.hashCode()).toString()));
	}

	/**
	 * Recovers all tile cache jobs in the specified recovery directory
	 *
	 * @param poolStatusCallback
	 *            Callback that returns the status of the tile cache generation
	 *            task recovered tasks
	 * @param downloadCompleteCallback
	 *            Callback for when recovered tasks have completed
	 */
	public void recoverAllJobs(final CallbackListener<ExportTileCacheStatus> poolStatusCallback,
			final CallbackListener<String> downloadCompleteCallback) {
		// Each subfolder holding both the parameters file and the path file is resubmitted as a
		// job that reuses that folder; the status file is optional, and without it a new request
		// is sent. Failures in one folder are reported and the loop moves on. Jobs are only
		// submitted, not awaited.
		File[] dirs = _recoveryDir != null ? new File(_recoveryDir).listFiles() : null;
		if (dirs != null) {
			for (File dir : dirs) {
				File parmsFile = new File(dir, REQUEST_PARAMETERS_RECOVERY_FILENAME);
				File filePathFile = new File(dir, TILE_CACHE_PATH_RECOVERY_FILENAME);
				if (parmsFile.exists() && filePathFile.exists()) {
					FileInputStream fis = null;
					Scanner filePathScanner = null;
					try {
						fis = new FileInputStream(parmsFile);
						final ExportTileCacheParameters parms = ExportTileCacheParameters.fromJson(JsonUtils.createParser(fis));
						filePathScanner = new Scanner(filePathFile);
						// The "\A" delimiter makes the whole file one token, the path exactly as
						// writeRecoveryFile stored it; an empty file throws and is reported
						// through the generic catch.
						final String filePath = filePathScanner.useDelimiter("\\A").next();
						// Closed and set to null here so the finally block does not close it a
						// second time.
						filePathScanner.close();
						filePathScanner = null;
						generateTileCache(parms, poolStatusCallback, downloadCompleteCallback, filePath, dir);
					}
					catch (FileNotFoundException e) {
						if (downloadCompleteCallback != null) {
							downloadCompleteCallback.onError(e);
						}
					}
					catch (IOException e) {
						if (downloadCompleteCallback != null) {
							downloadCompleteCallback.onError(e);
						}
					}
					catch (Exception e) {
						if (downloadCompleteCallback != null) {
							downloadCompleteCallback.onError(e);
						}
					}
					finally {
						if (filePathScanner != null) {
							filePathScanner.close();
						}
						if (fis != null) {
							try {
								fis.close();
							}
							catch (IOException e) {
								if (downloadCompleteCallback != null) {
									downloadCompleteCallback.onError(e);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the recovery directory to save/recover tile cache generation jobs
	 * 
	 * @param recoveryDir
	 *            recovery directory to save/recover tile cache generation jobs
	 *            to
	 */
	public void setRecoveryDir(String recoveryDir) {
		// Read whenever a job starts and by recoverAllJobs, so it must be set before those calls
		// to take effect.
		_recoveryDir = recoveryDir;
	}
}
