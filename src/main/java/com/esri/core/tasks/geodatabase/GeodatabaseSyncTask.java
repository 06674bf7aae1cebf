package com.esri.core.tasks.geodatabase;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geodatabase.GeodatabaseEditError;
import com.esri.core.geodatabase.GeodatabaseFeatureTableEditErrors;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.FeatureServiceInfoTask;
import com.esri.core.internal.tasks.ags.UploadGeodatabaseTask;
import com.esri.core.internal.tasks.ags.UploadParameters;
import com.esri.core.internal.tasks.ags.UploadResult;
import com.esri.core.internal.tasks.geodatabase.GenerateGeodatabaseRequest;
import com.esri.core.internal.tasks.geodatabase.RegistrationResultTask;
import com.esri.core.internal.tasks.geodatabase.SynchronizeTask;
import com.esri.core.internal.tasks.geodatabase.UnregisterGeodatabaseTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerError;
import com.esri.core.map.ServerFile;
import com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The main purpose of the Geodatabase replication framework in the runtime is
 * to allow the user working in a disconnected environment to maintain a local
 * replica that is synchronized with the remote server geodatabase.
 * <p>
 * A local replica is described by an instance of {@link Geodatabase}, which can
 * then be synchronized using an instance of {@code GeodatabaseSyncTask} and
 * {@link SyncGeodatabaseParameters}. In the process of synchronizing the
 * replica, essentially two processes take place:
 * <ol>
 * <li>Take all local data edits performed by the user on the device and send
 * them to the server.</li>
 * <li>Request the changes made on the server and apply them to the local
 * replica.</li>
 * </ol>
 * The general workflow looks like this:
 * <ol>
 * <li>Use the {@code GeodatabaseSyncTask} and {@link GenerateGeodatabaseParameters}
 * to call {@link #generateGeodatabase(GenerateGeodatabaseParameters, String, boolean, GeodatabaseStatusCallback, CallbackListener)}
 * on the server and download the resulting local replica.</li>
 * <li>Call {@link #registerGeodatabase(Geodatabase, GeodatabaseStatusCallback, CallbackListener)}
 * to register a sync enabled geodatabase with the server.</li>
 * <li>Call {@link #syncGeodatabase(SyncGeodatabaseParameters, Geodatabase, GeodatabaseStatusCallback, CallbackListener)}
 * to push local edits to the server and retrieve the server changes.</li>
 * <li>Call {@link #unregisterGeodatabase(Geodatabase, CallbackListener)}
 * to unregister the local replica from further synchronization.</li>
 * </ol>
 * <p>
 * Each of the long-running operations
 * {@link #fetchFeatureServiceInfo(CallbackListener)},
 * {@link #generateGeodatabase(GenerateGeodatabaseParameters, String, boolean, GeodatabaseStatusCallback, CallbackListener)},
 * {@link #registerGeodatabase(Geodatabase, GeodatabaseStatusCallback, CallbackListener)}
 * and {@link #syncGeodatabase(SyncGeodatabaseParameters, Geodatabase, GeodatabaseStatusCallback, CallbackListener)}
 * runs asynchronously and returns a {@link Future} for the running job.
 */
public class GeodatabaseSyncTask {

    String _serviceUrl;
    UserCredentials _credentials;

    private String _recoveryDir;

    /**
     * These file names define where recovery state is read and written. Folders written under one
     * name are not found under another.
     */
    private static final String GEODATABASE_STATUS_RECOVERY_FILENAME = "GeodatabaseStatus";
    private static final String REQUEST_PARAMETERS_RECOVERY_FILENAME = "RequestParameters";
    private static final String GEODATABASE_PATH_RECOVERY_FILENAME = "GeodatbasePath";
    private static final String SYNC_PROCESS_RECOVERY_FILENAME = "SyncProcessRecoveryInfo";

    public static final String GENERATE_GDB_REQUEST_RECOVERY_INFO_DIR = "GenerateGdbRequest";
    public static final String SYNC_GDB_REQUEST_RECOVERY_INFO_DIR = "SyncGdbRequest";

    /**
     * Creates a new instance of {@code GeodatabaseSyncTask} for geodatabase
     * replication between a local {@link Geodatabase} and the remote version
     * hosted by ArcGIS server.
     *
     * @param url         ArcGIS server url.
     * @param credentials The credentials to use when accessing the REST
     *                    endpoints exposed on the ArcGIS server.
     */
    public GeodatabaseSyncTask(String url, UserCredentials credentials) {
        // The service URL also takes part in naming the generate recovery folders, so the same
        // parameters against another URL never share recovery state.
        _serviceUrl = url;
        _credentials = credentials;
    }

    /**
     * Retrieves information about a service such as the data layers and
     * tables in the geodatabase.
     *
     * @return FeatureServiceInfo out of ArcGIS
     */
    public FeatureServiceInfo fetchFeatureServiceInfo() throws IOException,
            ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        // Runs on the calling thread and blocks until the service answers. The exceptions come
        // from the task itself.
        FeatureServiceInfoTask fetchFeatureServiceInfoTask = new FeatureServiceInfoTask(
                _serviceUrl, _credentials);
        return fetchFeatureServiceInfoTask.execute();
    }

    /**
     * Retrieves information about a service such as the data layers and
     * tables in the geodatabase.
     *
     */
    public Future<?> fetchFeatureServiceInfo(
            final CallbackListener<FeatureServiceInfo> callback) {
        FeatureServiceInfoTask fetchFeatureServiceInfoTask = new FeatureServiceInfoTask(
                _serviceUrl, _credentials, new TaskListener<FeatureServiceInfo>() {

                    @Override
                    public void onCompletion(short id, FeatureServiceInfo result) {
                        if (callback != null) {
                            callback.onCallback(result);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                });
        // Runs on the shared fixed pool. A null callback is allowed, and the result is then only
        // available through the Future.
        return SharedExecutors.fixedPool.submit(fetchFeatureServiceInfoTask);
    }

    /**
     * Generates a local replica based on specified Generate Geodatabase
     * parameters and downloads it to the specified output location. Note that
     * if the server responds with an error, this error will be passed to
     * {@code responseCallback.onError(exception)}.
     * <p>
     * Information needed to resume the job is kept in a recovery folder next
     * to <tt>localGdbLocation</tt>.
     *
     * @param generateParameters  Object to be posted to the server and represents
     *                            the extent and the requested layers to generate the
     *                            geodatabase.
     * @param localGdbLocation    Location where the downloaded .geodatabse file will be
     *                            saved (e.g.: /sdcard/data/elk_ranch.geodatabase). An
     *                            existing file at this location is replaced.
     * @param useCachedJob        If true and recovery information of an earlier request
     *                            with the same parameters exists, that job is resumed
     *                            instead of submitting a new one, unless it failed or
     *                            completed with errors.
     * @param statusCallback      Callback used to report the job status.
     * @param downloadedGdbOrItem Callback with the path of the downloaded geodatabase. When operation fails the error is passed to the callback.
     * @return A handle to the submitted job.
     */
    public Future<?> generateGeodatabase(
            GenerateGeodatabaseParameters generateParameters,
            String localGdbLocation, boolean useCachedJob,
            GeodatabaseStatusCallback statusCallback, CallbackListener<String> downloadedGdbOrItem) {
        // The recovery root is fixed by the first call on this instance. Later calls reuse it even
        // if their geodatabase lives in another folder.
        if (_recoveryDir == null) {
            _recoveryDir = new File(localGdbLocation).getParent();
        }

        return generateGeodatabase(generateParameters, localGdbLocation,
                useCachedJob, statusCallback, downloadedGdbOrItem,
                generateRecoveryDirectoryName(generateParameters));
    }

    /**
     * Registers the passed in geodatabase with ArcGIS server and returns a
     * status update for whether the registration was successful. The passed in
     * {@link Geodatabase} instance will be updated to represent the replica
     * registered on the server. Nothing is done if the geodatabase is not sync
     * enabled.
     *
     * @param geodatabase      Geodatabase to be registered.
     * @param statusCallback   Callback used to report the job status.
     * @param responseCallback An instance of {@link GeodatabaseStatusInfo}
     *                         reporting the results of the registration job.
     *                         If the registration fails, the error is passed
     *                         to the callback.
     * @return A handle to the submitted job.
     * @see #unregisterGeodatabase(Geodatabase, CallbackListener)
     */
    public Future<?> registerGeodatabase(final Geodatabase geodatabase,
                                         final GeodatabaseStatusCallback statusCallback,
                                         final CallbackListener<GeodatabaseStatusInfo> responseCallback) {
        return SharedExecutors.fixedPool.submit(new Callable<GeodatabaseStatusInfo>() {
            @Override
            public GeodatabaseStatusInfo call() {
                GeodatabaseStatusInfo status = null;
                // A geodatabase that is not sync enabled is left alone. The future then yields
                // null and neither callback is called.
                if (geodatabase.isSyncEnabled()) {
                    GenerateGeodatabaseParameters registerParameters = geodatabase.getRegisterParameters();

                    CallbackListener<GeodatabaseStatusInfo> submitCallback = new CallbackListener<GeodatabaseStatusInfo>() {

                        @Override
                        public void onCallback(GeodatabaseStatusInfo info) {
                            if (statusCallback != null) {
                                statusCallback.statusUpdated(info);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    };
                    // Submission errors are not forwarded here. The outcome is taken from the
                    // polled status below.
                    GeodatabaseStatusInfo submitted = submitGenerateGeodatabaseJobInternal(
                            registerParameters, submitCallback);

                    PollAndFetchGeodatabaseTask registerGdb =
                            new PollAndFetchGeodatabaseTask(submitted, _credentials);
                    registerGdb.setStatusCallback(statusCallback, responseCallback);
                    registerGdb.call();

                    status = registerGdb.getStatus();
                    if (status.succeeded()) {
                        // The job's status is replaced by the registration result, which carries
                        // the server-assigned geodatabase id.
                        status = new RegistrationResultTask(status.getResultUrl(), _credentials).execute();
                        String geodatabaseId = status.getGeodatabaseId();
                        // A missing or empty id is treated as a failed registration and reported
                        // through onError below.
                        if (geodatabaseId != null && geodatabaseId.length() > 0) {
                            SyncGeodatabaseParameters syncParameters = geodatabase.getSyncParameters();
                            syncParameters.setGeodatabaseId(geodatabaseId);
                            geodatabase.setSyncParameters(syncParameters);
                            // Without credentials the replica is re-registered with an empty user
                            // name.
                            String userName = _credentials == null ? "" : _credentials.getUserName();
                            geodatabase.reRegister(geodatabaseId, userName);
                            if (responseCallback != null) {
                                responseCallback.onCallback(status);
                            }
                            return status;
                        }
                    }
                    if (responseCallback != null) {
                        responseCallback.onError(status.getError() != null ? status.getError().getThrowable() : new Throwable("Unknown error"));
                    }
                }
                return status;
            }
        });
    }

    /**
     * Initiates the synchronization of a geodatabase, and downloads updates from
     * the server.
     * <p>
     * The <tt>geodatabase</tt> must be registered with the server for
     * synchronization prior to submitting the job, see
     * {@link #registerGeodatabase(Geodatabase, GeodatabaseStatusCallback, CallbackListener)}.
     * Note that if the server responds with an error, this error will be
     * passed to responseCallback.onError(exception).
     *
     * @param syncParameters   Object to be posted to the server and represents the
     *                         parameters used to perform the synchronization.
     * @param geodatabase      Geodatabase object to synchronize. The
     *                         geodatabase will be updated when the result is
     *                         returned via the {@code Callback}.
     * @param statusCallback   Callback used to report the job status.
     * @param responseCallback Callback with the result ({@link Map}
     *                         mapping between dataset id and a list of edit errors.). If the operation
     *                         fails, the error is passed to the callback.
     * @return A handle to the submitted job.
     */
    public Future<?> syncGeodatabase(
            final SyncGeodatabaseParameters syncParameters,
            final Geodatabase geodatabase,
            final GeodatabaseStatusCallback statusCallback,
            final CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>> responseCallback) {
        // The recovery root is fixed by the first call on this instance. Later calls reuse it even
        // if their geodatabase lives in another folder.
        if (_recoveryDir == null) {
            _recoveryDir = new File(geodatabase.getPath()).getParent();
        }

        return submitSyncJobAndApplyResults(syncParameters, geodatabase,
                statusCallback, responseCallback,
                generateRecoveryDirectoryName(syncParameters));
    }

    /**
     * Unregisters the supplied geodatabase on the server, using the
     * geodatabase id of its sync parameters.
     *
     * @param geodatabase           Geodatabase to be unregistered.
     * @param unregisterResponseCallback Callback with the {@link GeodatabaseTaskResult} result. If the
     *                              operation fails the error is passed to the
     *                              callback.
     * @return A handle to the submitted job.
     * @see #registerGeodatabase(Geodatabase, GeodatabaseStatusCallback, CallbackListener)
     */
    public Future<?> unregisterGeodatabase(
            final Geodatabase geodatabase,
            final CallbackListener<GeodatabaseTaskResult> unregisterResponseCallback) {
        // The id comes from the geodatabase's current sync parameters, so it must be read after
        // registration has set it.
        String syncId = geodatabase.getSyncParameters().getGeodatabaseId();
        return unregisterGeodatabase(syncId, unregisterResponseCallback);
    }

    /**
     * Unregisters the supplied server generated sync id from ArcGIS server.
     *
     * @param id                    The sync id associated with an active geodatabase replica on
     *                              ArcGIS server.
     * @param unregisterResponseCallback Callback with the {@link GeodatabaseTaskResult} result. If the
     *                              operation fails the error is passed to the
     *                              callback.
     * @return A handle to the submitted job.
     * @see #registerGeodatabase(Geodatabase, GeodatabaseStatusCallback, CallbackListener)
     */
    public Future<?> unregisterGeodatabase(
            final String id,
            final CallbackListener<GeodatabaseTaskResult> unregisterResponseCallback) {
        return SharedExecutors.fixedPool.submit(new Callable<GeodatabaseTaskResult>() {
            @Override
            public GeodatabaseTaskResult call() {
                UnregisterGeodatabaseParams unregisterParams = new UnregisterGeodatabaseParams(
                        id);
                UnregisterGeodatabaseTask unregisterTask = new UnregisterGeodatabaseTask(
                        unregisterParams, _serviceUrl, _credentials,
                        new TaskListener<GeodatabaseTaskResult>() {

                            @Override
                            public void onCompletion(short taskId, GeodatabaseTaskResult result) {
                                if (unregisterResponseCallback != null) {
                                    unregisterResponseCallback.onCallback(result);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (unregisterResponseCallback != null) {
                                    unregisterResponseCallback.onError(e);
                                }
                            }
                        });
                // The result reaches both the callback and the returned Future.
                return (GeodatabaseTaskResult) unregisterTask.call();
            }
        });
    }

    private Future<?> generateGeodatabase(
            final GenerateGeodatabaseParameters params,
            final String localGdbLocation, final boolean useCachedJob,
            final GeodatabaseStatusCallback statusCallback,
            final CallbackListener<String> responseCallback,
            final File recoveryInfoFilesDir) {
        Future<?> f = SharedExecutors.fixedPool
                .submit(new Callable<String>() {
                    @Override
                    public String call() throws IOException {
                        File recoveryFolder = recoveryInfoFilesDir;
                        if (recoveryFolder == null) {
                            recoveryFolder = generateRecoveryDirectoryName(params);
                        }

                        File recoveryInfoFile = new File(recoveryFolder, GEODATABASE_STATUS_RECOVERY_FILENAME);

                        GeodatabaseStatusInfo status = null;

                        // A cached job is only submitted again if it failed or completed with errors.
                        boolean doSubmit = true;
                        if (recoveryInfoFile.exists()) {
                            if (useCachedJob) {
                                FileInputStream fis = new FileInputStream(recoveryInfoFile);
                                JsonParser parser = null;
                                try {
                                    parser = JsonUtils.createParser(fis);
                                    status = GeodatabaseStatusInfo
                                            .fromJson(parser, null);
                                } finally {
                                    if (parser != null) {
                                        parser.close();
                                    }
                                    fis.close();
                                }

                                Status st = status.getStatus();
                                // A cached job is resumed only while it is still pending or has
                                // completed cleanly. For example, a stored status of FAILED or
                                // COMPLETED_WITH_ERRORS sets doSubmit to true and a fresh job is
                                // submitted, while any other stored status leads straight to
                                // polling the old job.
                                doSubmit = (Status.FAILED == st || Status.COMPLETED_WITH_ERRORS == st);
                            } else {
                                status = null;
                                cleanupRecoveryInfo(recoveryInfoFilesDir);
                            }

                        }

                        if (doSubmit) {
                            final File internalRecoveryInfoFilesDir = recoveryFolder;
                            CallbackListener<GeodatabaseStatusInfo> internalCallback = new CallbackListener<GeodatabaseStatusInfo>() {

                                @Override
                                public void onError(Throwable e) {
                                    if (responseCallback != null) {
                                        responseCallback.onError(e);
                                    }
                                }

                                @Override
                                public void onCallback(GeodatabaseStatusInfo status) {
                                    // Recovery info is written as soon as the server accepts the
                                    // job, so an interrupted run can find the job id on the next
                                    // call with useCachedJob set.
                                    generateGdbRequestRecoveryInfo(internalRecoveryInfoFilesDir, params, status, localGdbLocation);
                                }
                            };

                            status = submitGenerateGeodatabaseJobInternal(params,
                                    internalCallback);
                        }

                        PollAndFetchGeodatabaseTask generateGdb =
                                new PollAndFetchGeodatabaseTask(status, _credentials);

                        generateGdb.setStatusCallback(statusCallback,
                                responseCallback);

                        String path = null;
                        if (!Thread.currentThread().isInterrupted()) {
                            ServerFile file = (ServerFile) generateGdb.call();
                            GeodatabaseStatusInfo pollStatus = generateGdb.getStatus();
                            if (pollStatus.succeeded()) {

                                String jobId = null;
                                if (status != null) {
                                    jobId = status.getJobId();
                                }

                                path = downloadGeodatabase(localGdbLocation,
                                        jobId, statusCallback, responseCallback,
                                        file);

                                if (new File(path).exists()) {
                                    // The recovery folder is removed only once the geodatabase
                                    // exists at the returned path. Otherwise it stays, so the
                                    // finished job can be fetched again later.
                                    cleanupRecoveryInfo(recoveryFolder);
                                }
                            } else {
                                // A failed poll is written back to the recovery folder, so the
                                // next call with useCachedJob sees FAILED and submits again
                                // instead of polling a dead job.
                                writeRecoveryFile(recoveryInfoFilesDir, pollStatus.toJson(), GEODATABASE_STATUS_RECOVERY_FILENAME);
                                if (responseCallback != null) {
                                    responseCallback.onError(pollStatus.getError()
                                            .getThrowable());
                                }
                            }
                        }
                        return path;
                    }
                });
        return f;
    }

    private Future<?> submitSyncJobAndApplyResults(
            final SyncGeodatabaseParameters syncParameters,
            final Geodatabase geodatabase,
            final GeodatabaseStatusCallback statusCallback,
            final CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>> responseCallback,
            final File recoveryInfoFilesDir) {
        Future<?> f = SharedExecutors.fixedPool
                .submit(new Callable<Map<Integer, GeodatabaseFeatureTableEditErrors>>() {
                    @Override
                    public Map<Integer, GeodatabaseFeatureTableEditErrors> call()
                            throws IOException {
                        // The recovery state keeps an interrupted sync from repeating
                        // finished steps on the server.
                        File recoveryFolder = recoveryInfoFilesDir;
                        if (recoveryFolder == null) {
                            recoveryFolder = generateRecoveryDirectoryName(syncParameters);
                        }

                        File recoveryInfoFile = new File(recoveryFolder, SYNC_PROCESS_RECOVERY_FILENAME);
                        // The recovery folder is created only for a new sync. An existing recovery
                        // file means a previous run is being resumed.
                        if (!recoveryInfoFile.exists()) {
                            generateGdbSyncRecoveryInfo(recoveryFolder, syncParameters, geodatabase.getPath());
                        }

                        final SyncProcessRecoveryInfo recoveryInfo = new SyncProcessRecoveryInfo(recoveryInfoFile);

                        if (!Thread.currentThread().isInterrupted()) {
                            String uploadId = null;
                            if (isNotDownloadOnly(syncParameters)) {
                                CallbackListener<String> syncIdCallback = new CallbackListener<String>() {

                                    @Override
                                    public void onError(Throwable e) {
                                        if (responseCallback != null) {
                                            responseCallback.onError(e);
                                        }
                                    }

                                    @Override
                                    public void onCallback(String result) {
                                    }
                                };
                                uploadId = submitUploadForSyncJobInternal(geodatabase,
                                        syncParameters, syncIdCallback, recoveryInfo);
                                // "Upload Failed" is the marker set by
                                // submitUploadForSyncJobInternal when the upload did not succeed
                                // and complete. The two strings must match exactly. No sync job is
                                // submitted after it.
                                if (uploadId != null && uploadId.equals("Upload Failed")) {
                                    return null;
                                }
                            } else {
                                // A download-only sync has nothing to upload, so the upload step counts as done.
                                recoveryInfo.setUploadClientDeltaDone(null);
                            }

                            if (!Thread.currentThread().isInterrupted()) {
                                CallbackListener<GeodatabaseStatusInfo> syncStatusCallback = new CallbackListener<GeodatabaseStatusInfo>() {

                                    @Override
                                    public void onError(Throwable e) {
                                        if (responseCallback != null) {
                                            responseCallback.onError(e);
                                        }
                                    }

                                    @Override
                                    public void onCallback(GeodatabaseStatusInfo status) {

                                    }
                                };

                                GeodatabaseStatusInfo syncStatusInfo = sumbitSyncJobInternal(uploadId, syncParameters, syncStatusCallback, recoveryInfo);

                                if (syncStatusInfo != null && !Thread.currentThread().isInterrupted()) {
                                    PollingHelper poller = new PollingHelper();
                                    poller.setCallbacks(statusCallback,
                                            responseCallback);

                                    syncStatusInfo = (GeodatabaseStatusInfo) poller.poll(1000, syncStatusInfo.getUpdateUrl(),
                                            _credentials, Status.PENDING, new GeodatabaseStatusPollHelper());

                                    if (!Thread.currentThread().isInterrupted()) {
                                        if (!syncStatusInfo.succeeded()) {
                                            // Recording the failure lets a later run with the same
                                            // parameters see how the previous attempt ended.
                                            recoveryInfo.setSyncFailed();
                                            if (responseCallback != null) {
                                                ServerError error = syncStatusInfo.getError();
                                                // The server may return a failed status without an
                                                // error object, so a generic throwable takes its
                                                // place.
                                                Throwable e = (error != null) ? error.getThrowable() : new Throwable("Unknown error");
                                                responseCallback.onError(e);
                                            }
                                        } else {
                                            return fetchAndSyncServerDelta(syncParameters,
                                                    syncStatusInfo, statusCallback,
                                                    new CallbackListener<Map>() {

                                                        @Override
                                                        public void onError(
                                                                Throwable e) {
                                                            if (responseCallback != null) {
                                                                responseCallback.onError(e);
                                                            }
                                                        }

                                                        @Override
                                                        public void onCallback(
                                                                Map dataset2Errors) {
                                                            // The delta path is read before cleanupRecoveryInfo,
                                                            // because cleanup discards the stored record of it.
                                                            String path = recoveryInfo.getClientDeltaPath();
                                                            if (path != null) {
                                                                // Remove the uploaded client delta.
                                                                File file = new File(path);
                                                                if (file.exists()) {
                                                                    file.delete();
                                                                }
                                                            }
                                                            recoveryInfo.cleanupRecoveryInfo();

                                                            if (responseCallback != null) {
                                                                responseCallback.onCallback(dataset2Errors);
                                                            }


                                                        }
                                                    }, geodatabase, recoveryInfo);
                                        }
                                    }
                                }
                            }
                        }

                        return null;
                    }
                });
        return f;
    }

    /**
     * Applied after the synchronization job has been submitted to the server.
     * Waits for the job if it has not finished yet, acknowledges the uploaded
     * edits, then downloads and applies the server changes or, when there are
     * none, updates the server generation numbers of the geodatabase's
     * SyncGeodatabaseParameters. Errors are passed to
     * responseCallback.onError(exception). Returns the edit errors mapped by
     * layer id.
     */
    final Map fetchAndSyncServerDelta(
            SyncGeodatabaseParameters syncParameters,
            final GeodatabaseStatusInfo status,
            final GeodatabaseStatusCallback statusCallback,
            CallbackListener<Map> responseCallback, Geodatabase geodatabase,
            SyncProcessRecoveryInfo recoveryInfo) throws IOException {

        // Wait for the job unless it has already finished.
        GeodatabaseStatusInfo syncStatus = status;
        // A status that is already terminal (COMPLETED, COMPLETED_WITH_ERRORS or FAILED) is used
        // as is. Only a job still running is polled until it leaves PENDING.
        if (!GeodatabaseStatusInfo.Status.COMPLETED.equals(status.getStatus())
                && !GeodatabaseStatusInfo.Status.COMPLETED_WITH_ERRORS.equals(status.getStatus())
                && !GeodatabaseStatusInfo.Status.FAILED.equals(status.getStatus())) {

            PollingHelper poller = new PollingHelper();
            if (statusCallback != null) {
                poller.setCallbacks(statusCallback, responseCallback);
            }

            syncStatus = (GeodatabaseStatusInfo) poller.poll(1000,
                    status.getUpdateUrl(), _credentials, Status.PENDING,
                    new GeodatabaseStatusPollHelper());
            if (syncStatus.succeeded() == false && responseCallback != null) {
                responseCallback.onError(syncStatus.getError().getThrowable());
            }
        }

        // reget to grab gen changes.
        SyncGeodatabaseParameters currentParameters = geodatabase.getSyncParameters();
        // The upload is acknowledged at most once per recovery record. This is done only after the
        // job completed and only if something could have been uploaded. Repeating it on resume
        // would apply the acknowledgement twice.
        if ((recoveryInfo == null
                || !recoveryInfo.acknowledgedUpload())
                && (Status.COMPLETED.equals(syncStatus.getStatus()) || Status.COMPLETED_WITH_ERRORS
                .equals(syncStatus.getStatus())) && isNotDownloadOnly(syncParameters)
                && !Thread.currentThread().isInterrupted()) {
            try {
                if (geodatabase.hasLocalEdits()) {
                    geodatabase.acknowledgeUpload(currentParameters);
                    // acknowledgeUpload changes the geodatabase's sync parameters. They are read
                    // again so the generation updates below start from the acknowledged state.
                    currentParameters = geodatabase.getSyncParameters();
                }
                if (recoveryInfo != null) {
                    recoveryInfo.setAcknowledgedUpdload();
                }
            } catch (RuntimeException e) {
                if (responseCallback != null) {
                    responseCallback.onError(e);
                }
            }
        }

        Map syncErrors = null;
        if (!Thread.currentThread().isInterrupted()) {
            // With NO_EDITS there is no delta file to fetch. Only the server generation numbers
            // are carried into the local sync parameters.
            if (syncStatus.getResponseType() != GeodatabaseStatusInfo.ResponseType.NO_EDITS) {
                try {
                    ServerFile file = new ServerFile(syncStatus.getResultUrl());
                    file.setCredentials(_credentials);

                    File gdbFile = new File(geodatabase.getPath());
                    File containingFolder = gdbFile.getParentFile();

                    JsonParser parser = null;
                    File tmpDir = null;
                    try {
                        tmpDir = File.createTempFile("server_delta",
                                "geodatabase", containingFolder);
                        tmpDir.delete();
                        tmpDir.mkdir();

                        if (statusCallback != null) {
                            file.setProgressListener(new ServerFile.ProgressListener() {
                                @Override
                                public void reportProgress(String path,
                                                           long bytesSoFar, long lenthInBytes) {
                                    statusCallback.statusUpdated(new GeodatabaseStatusInfo(
                                            bytesSoFar, lenthInBytes,
                                            status != null ? status.getJobId() : null));
                                }
                            });
                        }

                        File downloaded = file.download(containingFolder);
                        // The downloaded delta is applied to the local geodatabase. The returned
                        // JSON lists the edit errors, which are grouped by layer below.
                        String errors = geodatabase.syncServerDelta(downloaded.getAbsolutePath());
                        parser = JsonUtils.createParserFromString(errors);
                        syncErrors = generateEditErrorsMap(parser);

                        // The delta file is removed only after it has been applied. If an
                        // exception is thrown before this point, the file is left in the folder.
                        if (downloaded.exists()) {
                            downloaded.delete();
                        }

                        if (responseCallback != null) {
                            responseCallback.onCallback(syncErrors);
                        }
                    } catch (IOException e) {
                        if (responseCallback != null) {
                            e.printStackTrace();
                            responseCallback.onError(e);
                        }
                    } catch (Exception e) {
                        if (responseCallback != null) {
                            e.printStackTrace();
                            responseCallback.onError(e);
                        }
                    } finally {
                        if (tmpDir != null) {
                            tmpDir.delete();
                        }
                        if (parser != null) {
                            parser.close();
                        }
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    if (responseCallback != null) {
                        responseCallback.onError(e);
                    }
                }
            } else {
                try {
                    // In the GEODATABASE model one replica-wide generation is stored. Otherwise
                    // each layer gets its own generation from a map keyed by Integer layer id.
                    if (SyncModel.GEODATABASE.equals(currentParameters
                            .getSyncModel())) {
                        currentParameters.setGeodatabaseServerGen(syncStatus.getReplicaServerGen());
                    } else {
                        Map gens = syncStatus.getLayerServerGens();

                        for (LayerSyncInfo syncInfo : (Iterable<LayerSyncInfo>) currentParameters
                                .getSyncLayers()) {
                            Integer id = new Integer(syncInfo.getLayerId());
                            // A layer missing from the server's map keeps its previous generation.
                            // For example, with gens {0: 15} and layers 0 and 2, only layer 0 is
                            // set to 15.
                            if (gens.containsKey(id)) {
                                Long gen = (Long) gens.get(id);
                                syncInfo.setServerGen(gen);
                            }
                        }
                    }

                    geodatabase.setSyncParameters(currentParameters);
                } catch (Exception e) {
                    if (responseCallback != null) {
                        responseCallback.onError(e);
                    }
                    return null;
                }
                if (responseCallback != null) {
                    // A null result tells the caller that no server changes were applied and there
                    // are no edit errors.
                    responseCallback.onCallback(null);
                }
            }
        }

        // The result is null in the NO_EDITS branch, when interrupted, or when the download or
        // apply step throws.
        return syncErrors;
    }

    private File generateRecoveryDirectoryName(
            GenerateGeodatabaseParameters params) {
        File parent = new File(_recoveryDir, GENERATE_GDB_REQUEST_RECOVERY_INFO_DIR);
        int paramsHashCode = params.hashCode();
        int urlHashCode = _serviceUrl.hashCode();
        // The folder name combines the parameters' hash and the service URL's hash, so the same
        // request against another service gets its own folder. For example, hashes 12345 and -678
        // give "GenerateGdbRequest/12345_-678". Parameters with an equal hashCode share a folder.
        return new File(parent, Integer.valueOf(paramsHashCode).toString() + "_" + urlHashCode);
    }

    private File generateRecoveryDirectoryName(
            SyncGeodatabaseParameters params) {
        File parent = new File(_recoveryDir, SYNC_GDB_REQUEST_RECOVERY_INFO_DIR);
        int paramsHashCode = params.hashCode();
        // Unlike the generate folder, this name comes from the parameters' hash alone. For
        // example, a hash of 42 gives "SyncGdbRequest/42".
        return new File(parent, Integer.valueOf(paramsHashCode).toString());
    }

    final void cleanupRecoveryInfo(File recoveryInfoFilesDir) {
        // Nothing is deleted while the thread is interrupted, so a cancelled job keeps its
        // recovery state for a later resume.
        if (recoveryInfoFilesDir != null && recoveryInfoFilesDir.exists() && !Thread.currentThread().isInterrupted()) {
            // Only plain files are deleted. A recovery folder holds only the flat files written by
            // writeRecoveryFile and SyncProcessRecoveryInfo, so a single level is enough.
            File[] files = recoveryInfoFilesDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            recoveryInfoFilesDir.delete();

            // remove the parent recovery folder once it has no children left
            File parent = recoveryInfoFilesDir.getParentFile();
            // The shared GenerateGdbRequest or SyncGdbRequest folder is removed once its last job
            // folder is gone.
            if (parent.listFiles().length == 0) {
                parent.delete();
            }
        }
    }

    private Map generateEditErrorsMap(JsonParser reader)
            throws IOException {

        Map dataSet2Errors = new HashMap();

        // The parser is expected to sit just before a JSON array. Tokens are read until that array
        // ends, so an empty array yields an empty map.
        while (reader.nextToken() != JsonToken.END_ARRAY) {
            if (reader.getCurrentToken() == JsonToken.START_OBJECT) {
                GeodatabaseEditError error = GeodatabaseEditError
                        .fromJson(reader);
                if (error != null) {
                    int id = error.getLayerId();
                    // Errors are grouped per layer id into one GeodatabaseFeatureTableEditErrors.
                    // For example, errors on layers 0, 0 and 3 give {0: two errors, 3: one error}.
                    // Keys are autoboxed Integers, so get and put use the same key type.
                    GeodatabaseFeatureTableEditErrors errors = (GeodatabaseFeatureTableEditErrors) dataSet2Errors
                            .get(id);
                    if (errors == null) {
                        errors = new GeodatabaseFeatureTableEditErrors();
                        dataSet2Errors.put(id, errors);
                    }

                    if (error.isAttachment()) {
                        errors.addAttachmentError(error);
                    } else if (error != null) {
                        errors.addFeatureError(error);
                    }
                }
            }
        }
        return dataSet2Errors;
    }

    final String downloadGeodatabase(String localGdbLocation, final String jobId,
                                     final GeodatabaseStatusCallback statusCallback,
                                     CallbackListener<String> responseCallback, ServerFile file) {

        String path = localGdbLocation;
        if (!Thread.currentThread().isInterrupted()) {
            try {
                File tmp = new File(localGdbLocation);
                if (statusCallback != null) {
                    file.setProgressListener(new ServerFile.ProgressListener() {
                        @Override
                        public void reportProgress(String path,
                                                   long bytesSoFar, long lenthInBytes) {
                            statusCallback.statusUpdated(new GeodatabaseStatusInfo(
                                    bytesSoFar, lenthInBytes, jobId));
                        }

                    });
                }
                // The file is downloaded next to the target under the server's file name, then
                // moved onto localGdbLocation.
                file.download(tmp.getParentFile());

                // An existing file at the target is replaced. If it cannot be deleted, the caller
                // is given the path of the downloaded file instead.
                if (tmp.exists() && !tmp.delete()) {
                    path = file.getPath();
                    if (responseCallback != null) {
                        responseCallback
                                .onError(new RuntimeException("File "
                                        + tmp.getPath()
                                        + " already exists and could not be deleted."));
                    }
                }

                if (!new File(file.getPath()).renameTo(tmp)) {
                    path = file.getPath();
                    if (responseCallback != null) {
                        responseCallback
                                .onError(new RuntimeException(
                                        "Failed to rename downloaded geodatabase file ("
                                                + file.getPath() + ") to " + tmp.getPath()
                                                + "."));
                    }
                }

                if (responseCallback != null) {
                    // The callback always receives a path, even after onError above. The path is
                    // either the target location or the downloaded file's own path.
                    responseCallback.onCallback(path);
                }
            } catch (IOException e) {
                if (responseCallback != null) {
                    responseCallback.onError(e);
                }
            } catch (Exception e) {
                if (responseCallback != null) {
                    responseCallback.onError(e);
                }
            }
        }
        return path;
    }

    final void generateGdbRequestRecoveryInfo(File startGdbRequestRecoveryInfoDir,
                                              GenerateGeodatabaseParameters params, GeodatabaseStatusInfo status,
                                              String localGdbPath) {

        try {
            if (!startGdbRequestRecoveryInfoDir.exists()) {
                startGdbRequestRecoveryInfoDir.mkdirs();
            }
            writeRecoveryFile(startGdbRequestRecoveryInfoDir, status.toJson(), GEODATABASE_STATUS_RECOVERY_FILENAME);
            // Status, parameters and target path are stored side by side so a resumed generate can
            // find the job and where to put its result.
            writeRecoveryFile(startGdbRequestRecoveryInfoDir, params.toJson(), REQUEST_PARAMETERS_RECOVERY_FILENAME);
            writeRecoveryFile(startGdbRequestRecoveryInfoDir, localGdbPath, GEODATABASE_PATH_RECOVERY_FILENAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void generateGdbSyncRecoveryInfo(File startGdbSyncRecoveryInfoDir,
                                           SyncGeodatabaseParameters params, String localGdbPath) {
        try {
            if (!startGdbSyncRecoveryInfoDir.exists()) {
                startGdbSyncRecoveryInfoDir.mkdirs();
            }
            // Only the geodatabase path is written here. Progress of the sync steps is kept by
            // SyncProcessRecoveryInfo in its own file.
            writeRecoveryFile(startGdbSyncRecoveryInfoDir, localGdbPath, GEODATABASE_PATH_RECOVERY_FILENAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void writeRecoveryFile(File recoveryInfoFilesDir, String content, String fileName) {
        PrintStream tmp = null;
        try {
            try {
                // Any existing file of the same name is overwritten. If the folder is missing, the
                // error is printed and nothing is written.
                tmp = new PrintStream(new File(recoveryInfoFilesDir, fileName));
                tmp.print(content);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } finally {
            if (tmp != null) {
                tmp.close();
            }
        }

    }

    final String submitUploadForSyncJobInternal(
            final Geodatabase geodatabase,
            final SyncGeodatabaseParameters syncParameters,
            final CallbackListener<String> callback, SyncProcessRecoveryInfo recoveryInfo) {
        String syncId = null;
        UploadGeodatabaseTask uploader = null;
        File containingFolder = new File(geodatabase.getPath())
                .getParentFile();
        // The delta is named with the current time in milliseconds so that each attempt gets a new
        // file, for example "client_delta_123456.geodatabase" in the geodatabase's folder.
        File clientDeltaFile = new File(containingFolder, "client_delta_"
                + System.currentTimeMillis() + ".geodatabase");

        // Each step checks for interruption first and returns null. The recovery record then keeps
        // the steps already done.
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }

        if (recoveryInfo == null || !recoveryInfo.createdClientDelta()) {
            if (geodatabase.hasLocalEdits()) {
                try {
                    // The sync parameters are stored on the geodatabase before the delta is
                    // created, so the delta reflects the requested layers and directions.
                    geodatabase.setSyncParameters(syncParameters);
                    geodatabase.createClientDelta(clientDeltaFile
                            .getAbsolutePath());
                } catch (RuntimeException e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }
            // The path is recorded even when no edits existed or creation threw. A resumed run
            // then skips creation, and the upload step finds no file and is skipped.
            if (recoveryInfo != null) {
                recoveryInfo.setCreatedClientDelta(clientDeltaFile.getAbsolutePath());
            }
        } else {
            if (recoveryInfo != null) {
                // On resume the delta written by the earlier run is reused instead of the new
                // time-stamped name.
                clientDeltaFile = new File(recoveryInfo.getClientDeltaPath());
            }
        }

        if (Thread.currentThread().isInterrupted()) {
            return null;
        }

        if (recoveryInfo == null || !recoveryInfo.uploadClientDeltaDone()) {
            if (clientDeltaFile.exists()) {
                UploadParameters postParam = new UploadParameters(clientDeltaFile,
                        "application/octet-stream");
                uploader = new UploadGeodatabaseTask(postParam, _serviceUrl, _credentials,
                        new TaskListener<UploadResult>() {

                            private boolean _errored = false;

                            @Override
                            public void onCompletion(short id, UploadResult result) {
                                // Once onError has fired, a later completion does not also report
                                // an upload id.
                                if (!_errored && callback != null) {
                                    callback.onCallback(result.getUploadId());
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                _errored = true;
                                e.printStackTrace();
                                if (callback != null) {
                                    callback.onError(e);
                                }
                            }
                        });
            }
        }

        if (Thread.currentThread().isInterrupted()) {
            return null;
        }

        if (recoveryInfo == null || !recoveryInfo.uploadClientDeltaDone()) {
            if (uploader != null) {
                UploadResult result = (UploadResult) uploader.call();
                if (result != null && result.isSuccess()
                        && result.isCompleted()) {
                    syncId = result.getUploadId();
                } else {
                    syncId = "Upload Failed";
                }
            }
            // With no local edits there is no uploader and syncId stays null. In that case the
            // upload step is not marked done, and the sync is submitted without an upload id.
            if (recoveryInfo != null && syncId != null && !syncId.equals("Upload Failed")) {
                recoveryInfo.setUploadClientDeltaDone(syncId);
            }
        } else {
            if (recoveryInfo != null) {
                syncId = recoveryInfo.getUploadId();
            }
        }

        return syncId;
    }

    final GeodatabaseStatusInfo sumbitSyncJobInternal(
            String uploadId, SyncGeodatabaseParameters syncParameters,
            final CallbackListener<GeodatabaseStatusInfo> callback, SyncProcessRecoveryInfo recoveryInfo) {

        // The upload id is written into the caller's parameters before they are posted. A null id
        // is written as well.
        syncParameters.setUploadId(uploadId);

        GeodatabaseStatusInfo info = null;

        if (recoveryInfo == null || !recoveryInfo.syncComplete()) {

            SynchronizeTask syncer = new SynchronizeTask(
                    syncParameters, _serviceUrl, _credentials,
                    new TaskListener<String>() {

                        @Override
                        public void onCompletion(short id, String result) {
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (callback != null) {
                                callback.onError(e);
                            }
                        }
                    });
            try {
                String infoString = (String) syncer.call();
                // The string returned by the synchronize request is wrapped as a status for this
                // service. The same string is stored for recovery, so a resume builds an identical
                // status from it.
                info = new GeodatabaseStatusInfo(_serviceUrl, infoString);
                if (callback != null) {
                    callback.onCallback(info);
                }

                if (recoveryInfo != null) {
                    // The step is marked complete only after the server answered. A throw before
                    // this point leaves it open for the next run.
                    recoveryInfo.setSyncComplete(infoString);
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        } else {
            // On resume the job is not submitted again. Its stored status is used, so the caller
            // goes straight to polling.
            if (recoveryInfo != null) {
                String syncStatusUrl = recoveryInfo.getSyncStatusUrl();
                info = new GeodatabaseStatusInfo(_serviceUrl, syncStatusUrl);
            }
        }

        return info;
    }

    /**
     * Returns true when any part of the sync sends data to the server. In the GEODATABASE model
     * this is the single direction. Otherwise one non-DOWNLOAD layer is enough, and an empty layer
     * list counts as download only.
     */
    final boolean isNotDownloadOnly(SyncGeodatabaseParameters syncParameters) {
        if (syncParameters.getSyncModel() == SyncModel.GEODATABASE) {
            return syncParameters.getSyncDirection() != SyncDirection.DOWNLOAD;
        } else {
            for (LayerSyncInfo info : (Iterable<LayerSyncInfo>) syncParameters.getSyncLayers()) {
                if (info.getSyncDirection() != SyncDirection.DOWNLOAD) {
                    return true;
                }
            }
        }
        return false;
    }

    final GeodatabaseStatusInfo submitGenerateGeodatabaseJobInternal(
            GenerateGeodatabaseParameters params,
            final CallbackListener<GeodatabaseStatusInfo> callback) {

        GeodatabaseStatusInfo status = null;

        GenerateGeodatabaseRequest generate = new GenerateGeodatabaseRequest(
                params, _serviceUrl, _credentials, new TaskListener<String>() {

            private boolean _errored = false;

            @Override
            public void onCompletion(short id, String jobId) {
                // The status callback fires only for a completion with id 1 and only if no error
                // was reported first.
                if (!_errored && id == 1 && callback != null) {
                    String url = jobId;
                    callback
                            .onCallback(new GeodatabaseStatusInfo(_serviceUrl,
                                    url));
                }
            }

            @Override
            public void onError(Throwable e) {
                _errored = true;
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });

        String jobId = (String) generate.call();
        // The returned status is built from the request's own return value, whatever the callback
        // saw.
        status = new GeodatabaseStatusInfo(_serviceUrl, jobId);

        return status;
    }
}
