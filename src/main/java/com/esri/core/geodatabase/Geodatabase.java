package com.esri.core.geodatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.internal.util.TempDirUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GenerateGeodatabaseParameters;
import com.esri.core.tasks.geodatabase.SyncGeodatabaseParameters;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jackson.JsonParser;

/**
 * A local data container opened from a file: an SQLite database (a mobile geodatabase or a
 * GeoPackage) or a shapefile. Its tables are reached by layer index through the handle, which
 * stands for this open container until dispose.
 * <p>
 * Layers of a database are its data tables in the order they were made; a GeoPackage lists its
 * feature and tile tables in gpkg_contents. What this class keeps about sync (the replica's sync
 * and registration parameters, the credentials' user and realm, the time of the last upload) is
 * held in the database's runtime_state table as key/value rows.
 */
public class Geodatabase {

	private static final AtomicLong nextHandle = new AtomicLong(1);

	static final String STATE_TABLE = "runtime_state";
	private static final String SYNC_PARAMETERS_KEY = "syncParameters";
	private static final String REGISTER_PARAMETERS_KEY = "registerParameters";
	private static final String REPLICA_ID_KEY = "replicaId";
	private static final String REPLICA_OWNER_KEY = "replicaOwner";
	private static final String USER_NAME_KEY = "userName";
	private static final String REALM_KEY = "realm";
	private static final String LAST_UPLOAD_KEY = "lastUploadTime";
	private static final String SERVICE_URL_KEY = "serviceUrl";
	private static final String SPATIAL_REFERENCE_KEY = "spatialReference";

	/**
	 * Table of a client delta written by createClientDelta and read by syncServerDelta: one row
	 * per layer and kind of change, the rows as the table reports them (JSON).
	 */
	static final String DELTA_TABLE = "delta_edits";

	private static final int SHAPEFILE_FILE_CODE = 9994;

	private final String path;
	private final boolean shapefile;
	private SQLiteDatabase database;
	private long handle;
	private List<GeodatabaseFeatureTable> tables;
	private long deltaTime = -1;

	/**
	 * Opens a database file (a mobile geodatabase or a GeoPackage) for reading and writing.
	 */
	public Geodatabase(String path) throws FileNotFoundException {
		this(path, false);
	}

	private Geodatabase(String path, boolean shapefile) throws FileNotFoundException {
		if (path == null) {
			throw new NullPointerException("Path cannot be null.");
		}
		File file = new File(path);
		if (!file.isFile()) {
			throw new FileNotFoundException(path);
		}
		this.path = file.getAbsolutePath();
		this.shapefile = shapefile;
		if (shapefile) {
			checkShapefile(file);
		} else {
			openDatabase();
		}
		register();
	}

	/**
	 * Makes a local geodatabase at newPath from a database a feature service sent (zipped or not)
	 * and opens it; baseUrl and the spatial reference are kept with it.
	 */
	Geodatabase(String zipPath, String baseUrl, String newPath, SpatialReference spatialReference,
			UserCredentials credentials) throws IOException {
		File target = new File(newPath);
		extractDatabase(new File(zipPath), target);
		this.path = target.getAbsolutePath();
		this.shapefile = false;
		openDatabase();
		ensureStateTable();
		putState(SERVICE_URL_KEY, baseUrl);
		if (spatialReference != null) {
			putState(SPATIAL_REFERENCE_KEY, JsonUtils.spatialReferenceToJson(spatialReference));
		}
		if (credentials != null) {
			putState(USER_NAME_KEY, credentials.getUserName());
		}
		register();
	}

	/**
	 * Opens a shapefile (by its .shp file) or a database file.
	 */
	public static Geodatabase open(String path) throws FileNotFoundException {
		if (path == null) {
			throw new NullPointerException("Path cannot be null.");
		}
		return new Geodatabase(path, path.toLowerCase().endsWith(".shp"));
	}

	static File getTempDirectory() throws IOException {
		return TempDirUtil.getTempDirectory();
	}

	private void register() {
		handle = nextHandle.getAndIncrement();
	}

	private void openDatabase() throws FileNotFoundException {
		try {
			if (!LocalGDBUtil.hasMatchingHeader(new File(path))) {
				throw new FileNotFoundException(path + " is not a database file.");
			}
			database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			throw (FileNotFoundException) new FileNotFoundException(path + ": " + e.getMessage()).initCause(e);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw (FileNotFoundException) new FileNotFoundException(path + ": " + e.getMessage()).initCause(e);
		}
	}

	/**
	 * A shapefile is its .shp (main file, file code 9994 big-endian) with its .dbf beside it.
	 */
	private static void checkShapefile(File shp) throws FileNotFoundException {
		File dbf = sibling(shp, ".dbf");
		if (dbf == null) {
			throw new FileNotFoundException("No .dbf file beside " + shp.getPath());
		}
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(shp)));
			if (in.readInt() != SHAPEFILE_FILE_CODE) {
				throw new FileNotFoundException(shp.getPath() + " is not a shapefile.");
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new FileNotFoundException(shp.getPath() + " is not a shapefile.");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The file beside this one with the other extension, any case.
	 */
	private static File sibling(File file, String extension) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		File dir = file.getAbsoluteFile().getParentFile();
		for (String candidate : new String[] { base + extension, base + extension.toUpperCase() }) {
			File f = new File(dir, candidate);
			if (f.isFile()) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Copies the database out of a zip (its first entry that holds an SQLite database), or the file
	 * itself when it is a database already.
	 */
	private static void extractDatabase(File source, File target) throws IOException {
		if (LocalGDBUtil.hasMatchingHeader(source)) {
			copy(new FileInputStream(source), target);
			return;
		}
		ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(source)));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				File part = File.createTempFile("entry", ".db", target.getAbsoluteFile().getParentFile());
				copyOpen(zip, part);
				if (LocalGDBUtil.hasMatchingHeader(part)) {
					if (target.exists() && !target.delete()) {
						part.delete();
						throw new IOException("Cannot replace " + target.getPath());
					}
					if (!part.renameTo(target)) {
						copy(new FileInputStream(part), target);
						part.delete();
					}
					return;
				}
				part.delete();
			}
		} finally {
			zip.close();
		}
		throw new IOException(source.getPath() + " holds no database.");
	}

	private static void copy(InputStream in, File target) throws IOException {
		try {
			copyOpen(in, target);
		} finally {
			in.close();
		}
	}

	private static void copyOpen(InputStream in, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * The handle standing for this open container; 0 once disposed.
	 */
	public long getHandle() {
		return handle;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Closes the container. Later calls do nothing.
	 */
	public synchronized void dispose() {
		if (handle != 0) {
			handle = 0;
		}
		if (database != null) {
			database.close();
			database = null;
		}
		tables = null;
	}

	private SQLiteDatabase db() {
		if (database == null) {
			throw new IllegalStateException("The geodatabase " + path + " is not open.");
		}
		return database;
	}

	private boolean hasTable(String name) {
		Cursor c = db().rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[] { name });
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	private boolean isGeopackage() {
		return hasTable("gpkg_contents");
	}

	private List<String> query(String sql, String[] args) {
		List<String> names = new ArrayList<String>();
		Cursor c = db().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return names;
	}

	/**
	 * The GeoPackage's feature tables, in gpkg_contents order.
	 */
	final List<String> getFeatureTableNames() {
		return query("SELECT table_name FROM gpkg_contents WHERE data_type='features' ORDER BY rowid", null);
	}

	/**
	 * The GeoPackage's raster (tile) tables, in gpkg_contents order.
	 */
	final List<String> getRasterTableNames() {
		return query("SELECT table_name FROM gpkg_contents WHERE data_type IN ('tiles','2d-gridded-coverage') ORDER BY rowid",
				null);
	}

	/**
	 * The container's data tables: a shapefile's one table (named after the file), a GeoPackage's
	 * feature tables, or a database's own tables in the order they were made.
	 */
	public List<String> getTableNames() {
		if (shapefile) {
			String name = new File(path).getName();
			return Collections.singletonList(name.substring(0, name.lastIndexOf('.')));
		}
		if (isGeopackage()) {
			return getFeatureTableNames();
		}
		return query("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' "
				+ "AND name NOT LIKE 'GDB\\_%' ESCAPE '\\' AND name NOT LIKE 'gpkg\\_%' ESCAPE '\\' "
				+ "AND name NOT LIKE 'rtree\\_%' ESCAPE '\\' AND name NOT LIKE 'st\\_%' ESCAPE '\\' "
				+ "AND name <> '" + STATE_TABLE + "' AND name <> '" + DELTA_TABLE + "' ORDER BY rowid", null);
	}

	/**
	 * The tables of a geodatabase, one per layer index.
	 */
	public synchronized List<GeodatabaseFeatureTable> getGeodatabaseTables() {
		if (tables == null) {
			List<GeodatabaseFeatureTable> list = new ArrayList<GeodatabaseFeatureTable>();
			int count = getTableNames().size();
			for (int i = 0; i < count; i++) {
				list.add(new GeodatabaseFeatureTable(i, this));
			}
			tables = list;
		}
		return tables;
	}

	/**
	 * Whether a layer of that index is in the container.
	 */
	boolean containsLayer(int layerIndex) {
		return layerIndex >= 0 && layerIndex < getTableNames().size();
	}

	/**
	 * Adds the tables of a database a feature service sent (zipped or not) that this one lacks;
	 * they become the next layer indexes.
	 */
	synchronized void addLayer(String zipPath, String baseUrl, SpatialReference spatialReference) throws IOException {
		File extracted = File.createTempFile("layer", ".geodatabase", new File(path).getParentFile());
		try {
			extractDatabase(new File(zipPath), extracted);
			SQLiteDatabase db = db();
			db.execSQL("ATTACH DATABASE ? AS incoming", new Object[] { extracted.getAbsolutePath() });
			try {
				List<String> existing = getTableNames();
				List<String> incoming = new ArrayList<String>();
				Cursor c = db.rawQuery("SELECT name, sql FROM incoming.sqlite_master WHERE type='table' "
						+ "AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' ORDER BY rowid", null);
				try {
					db.beginTransaction();
					while (c.moveToNext()) {
						String name = c.getString(0);
						if (existing.contains(name) || hasTable(name)) {
							continue;
						}
						db.execSQL(c.getString(1));
						db.execSQL("INSERT INTO main.\"" + name + "\" SELECT * FROM incoming.\"" + name + "\"");
						incoming.add(name);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					c.close();
				}
			} finally {
				db.execSQL("DETACH DATABASE incoming");
			}
			ensureStateTable();
			if (baseUrl != null) {
				putState(SERVICE_URL_KEY, baseUrl);
			}
			if (spatialReference != null) {
				putState(SPATIAL_REFERENCE_KEY, JsonUtils.spatialReferenceToJson(spatialReference));
			}
			tables = null;
		} finally {
			extracted.delete();
		}
	}

	/**
	 * Keeps the user and realm that edits are made under.
	 */
	void setCredentialsInfo(String userName, String realm) {
		ensureStateTable();
		putState(USER_NAME_KEY, userName);
		putState(REALM_KEY, realm);
	}

	private void ensureStateTable() {
		db().execSQL("CREATE TABLE IF NOT EXISTS " + STATE_TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
	}

	private void putState(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		db().insertWithOnConflict(STATE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private String getState(String key) {
		if (shapefile || !hasTable(STATE_TABLE)) {
			return null;
		}
		Cursor c = db().rawQuery("SELECT value FROM " + STATE_TABLE + " WHERE key=?", new String[] { key });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Whether the geodatabase is a replica that can be synchronized: it holds sync parameters.
	 */
	public boolean isSyncEnabled() {
		return getState(SYNC_PARAMETERS_KEY) != null;
	}

	public SyncGeodatabaseParameters getSyncParameters() {
		String json = getState(SYNC_PARAMETERS_KEY);
		if (json == null) {
			return null;
		}
		try {
			JsonParser parser = JsonUtils.createParserFromString(json);
			parser.nextToken();
			return SyncGeodatabaseParameters.fromJson(parser);
		} catch (Exception e) {
			throw new RuntimeException("Unreadable sync parameters in " + path, e);
		}
	}

	public void setSyncParameters(SyncGeodatabaseParameters syncParameters) {
		ensureStateTable();
		putState(SYNC_PARAMETERS_KEY, syncParameters.toJson(false));
	}

	/**
	 * The parameters to register this replica with its service again.
	 */
	public GenerateGeodatabaseParameters getRegisterParameters() {
		String json = getState(REGISTER_PARAMETERS_KEY);
		if (json == null) {
			return null;
		}
		try {
			JsonParser parser = JsonUtils.createParserFromString(json);
			parser.nextToken();
			return GenerateGeodatabaseParameters.fromJson(parser);
		} catch (Exception e) {
			throw new RuntimeException("Unreadable registration parameters in " + path, e);
		}
	}

	/**
	 * Binds the geodatabase to the replica the server registered for it; edits before this point
	 * are not sent again.
	 */
	public void reRegister(String replicaId, String userName) {
		ensureStateTable();
		putState(REPLICA_ID_KEY, replicaId);
		putState(REPLICA_OWNER_KEY, userName);
		putState(LAST_UPLOAD_KEY, String.valueOf(System.currentTimeMillis()));
	}

	private long lastUploadTime() {
		String value = getState(LAST_UPLOAD_KEY);
		return value == null ? -1 : Long.parseLong(value);
	}

	/**
	 * Whether any table holds adds, updates or deletes not yet uploaded.
	 */
	public boolean hasLocalEdits() {
		for (GeodatabaseFeatureTable table : getGeodatabaseTables()) {
			long count = table.nativeGetAddCount(handle, table.layerIndex)
					+ table.nativeGetUpdateCount(handle, table.layerIndex)
					+ table.nativeGetDeleteCount(handle, table.layerIndex);
			if (count > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the edits made since the last upload to a new database file at deltaPath: one row per
	 * layer and kind of change (insert, update, delete), with the rows as JSON.
	 */
	public void createClientDelta(String deltaPath) {
		File file = new File(deltaPath);
		if (file.exists() && !file.delete()) {
			throw new RuntimeException("Cannot replace " + deltaPath);
		}
		long since = lastUploadTime();
		deltaTime = System.currentTimeMillis();
		SQLiteDatabase delta = SQLiteDatabase.openOrCreateDatabase(file, null);
		try {
			delta.execSQL("CREATE TABLE " + DELTA_TABLE
					+ " (layer_id INTEGER, operation TEXT, rows TEXT, PRIMARY KEY (layer_id, operation))");
			for (GeodatabaseFeatureTable table : getGeodatabaseTables()) {
				int layer = table.layerIndex;
				putDelta(delta, layer, "insert", table.nativeGetInsertedRows(handle, layer, false, since));
				putDelta(delta, layer, "update", table.nativeGetChangedRows(handle, layer, false, since));
				putDelta(delta, layer, "delete", table.nativeGetDeletedRows(handle, layer, false, since));
			}
		} finally {
			delta.close();
		}
	}

	private static void putDelta(SQLiteDatabase delta, int layer, String operation, String rows) {
		if (rows == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("layer_id", Integer.valueOf(layer));
		values.put("operation", operation);
		values.put("rows", rows);
		delta.insertOrThrow(DELTA_TABLE, null, values);
	}

	/**
	 * The server took the uploaded edits: they count as sent, and the parameters (with their new
	 * generations) are kept.
	 */
	public void acknowledgeUpload(SyncGeodatabaseParameters syncParameters) {
		ensureStateTable();
		putState(LAST_UPLOAD_KEY, String.valueOf(deltaTime >= 0 ? deltaTime : System.currentTimeMillis()));
		if (syncParameters != null) {
			putState(SYNC_PARAMETERS_KEY, syncParameters.toJson(false));
		}
	}

	/**
	 * Applies a delta (as createClientDelta writes it) to the tables: inserted rows are added,
	 * changed rows update their features, deleted rows are removed. Returns the edits that failed,
	 * a JSON array of GeodatabaseEditError objects.
	 */
	public String syncServerDelta(String deltaPath) throws IOException {
		File file = new File(deltaPath);
		if (!LocalGDBUtil.hasMatchingHeader(file)) {
			throw new IOException(deltaPath + " is not a delta database.");
		}
		SQLiteDatabase delta = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
		StringBuilder errors = new StringBuilder("[");
		try {
			Cursor c = delta.rawQuery("SELECT layer_id, operation, rows FROM " + DELTA_TABLE, null);
			try {
				List<GeodatabaseFeatureTable> layers = getGeodatabaseTables();
				while (c.moveToNext()) {
					int layer = c.getInt(0);
					String operation = c.getString(1);
					String rows = c.getString(2);
					if (layer < 0 || layer >= layers.size()) {
						appendError(errors, new GeodatabaseEditError(-1, null, editOperation(operation),
								new com.esri.core.map.ServerError("No layer " + layer + " in the geodatabase."), layer, null));
						continue;
					}
					GeodatabaseFeatureTable table = layers.get(layer);
					for (Map<String, Object> row : readRows(rows)) {
						applyRow(table, operation, row, errors);
					}
				}
			} finally {
				c.close();
			}
		} catch (SQLiteException e) {
			throw new IOException(deltaPath + " holds no " + DELTA_TABLE + " table.", e);
		} finally {
			delta.close();
		}
		return errors.append(']').toString();
	}

	private static GeodatabaseEditError.EditOperation editOperation(String operation) {
		if ("insert".equals(operation))
			return GeodatabaseEditError.EditOperation.ADD;
		if ("delete".equals(operation))
			return GeodatabaseEditError.EditOperation.DELETE;
		return GeodatabaseEditError.EditOperation.UPDATE;
	}

	/**
	 * The rows of a delta: a JSON array of features, or an object holding them under "features".
	 */
	private static List<Map<String, Object>> readRows(String rows) throws IOException {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		if (rows == null || rows.trim().length() == 0) {
			return result;
		}
		org.codehaus.jackson.JsonNode node = JsonUtils.getMapper().readTree(rows);
		if (node.isObject() && node.has("features")) {
			node = node.get("features");
		}
		if (node.isArray()) {
			for (org.codehaus.jackson.JsonNode feature : node) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = JsonUtils.getMapper().readValue(feature, Map.class);
				result.add(map);
			}
		}
		return result;
	}

	private void applyRow(GeodatabaseFeatureTable table, String operation, Map<String, Object> row,
			StringBuilder errors) throws IOException {
		int layer = table.layerIndex;
		String json = JsonUtils.getMapper().writeValueAsString(row);
		long objectId = objectIdOf(row);
		try {
			if ("insert".equals(operation)) {
				table.nativeAddFeature(handle, layer, "{\"features\":[" + json + "]}");
			} else if ("delete".equals(operation)) {
				table.nativeDeleteRows(handle, layer, new long[] { objectId });
			} else {
				table.nativeUpdateAttributes(handle, layer, objectId, json);
			}
		} catch (RuntimeException e) {
			appendError(errors, new GeodatabaseEditError(objectId, null, editOperation(operation),
					new com.esri.core.map.ServerError(e), layer, null));
		}
	}

	/**
	 * The object id of a row: its "objectId", or its attributes' OBJECTID (any case); -1 if none.
	 */
	@SuppressWarnings("unchecked")
	private static long objectIdOf(Map<String, Object> row) {
		Object id = row.get("objectId");
		Object attributes = row.get("attributes");
		if (id == null && attributes instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) attributes).entrySet()) {
				if ("objectid".equalsIgnoreCase(e.getKey())) {
					id = e.getValue();
				}
			}
		}
		return id instanceof Number ? ((Number) id).longValue() : -1;
	}

	private static void appendError(StringBuilder errors, GeodatabaseEditError error) throws IOException {
		if (errors.length() > 1) {
			errors.append(',');
		}
		errors.append(error.toJson());
	}

	@Override
	public String toString() {
		return "Geodatabase [" + path + "]";
	}
}
