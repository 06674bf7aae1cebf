/*
 * Shows a feature's attachments as a list of tiles inside a popup and records pending attachment
 * edits. Each attachment is stored in an insertion-ordered map with a status of CURRENT, NEW or
 * DELETED. The constructor finds the feature's object id and starts an asynchronous retrieval,
 * either through an AttachmentManager for a service layer or through a GeodatabaseFeatureTable
 * query. Those callbacks fill the map and post message 0 to a main-looper handler, which notifies
 * the list's observers. addAttachment copies a local file into the attachment directory and marks
 * it NEW, and the delete menu marks entries DELETED; getNewAttachmentFiles and
 * getDeletedAttachmentIds report these pending edits. Each row is an AttachmentView that downloads
 * its file on demand and opens it; download, open, delete and the downloaded check all use the
 * name from getAttachmentFileName.
 */
package com.esri.android.map.popup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.AttachmentManager;
import com.esri.android.map.AttachmentManager.AttachmentDownloadListener;
import com.esri.android.map.AttachmentManager.AttachmentRetrievalListener;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.table.FeatureTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

/**
 * 
 * An adapter to support attachment retrieval and addition of attachments.
 * 
 */
public class ArcGISAttachmentsAdapter implements ListAdapter, PopupEditable {

	/**
	 * Holds the observers that list views register; notifyDataSetChanged and
	 * notifyDataSetInvalidated pass their events on through it.
	 */
	private final DataSetObservable dataSetObservable = new DataSetObservable();

	Popup popup;

	/**
	 * Maps each AttachmentInfo key to its ATTACHMENT_STATUS value. The insertion order fixes list
	 * positions as long as entries are not added or removed. DELETED entries stay in the map so
	 * that getDeletedAttachmentIds can report them, but getCount and getItem skip them.
	 */
	protected LinkedHashMap mAttachmentInfos = new LinkedHashMap();

	Context context;

	/**
	 * Object id of the popup's feature, or -1 when no Integer or Long id was found; it is part of
	 * every generated attachment file name and every download call.
	 */
	long objectId;

	/**
	 * Created only when the layer has a URL or the popup info is a FeatureTablePopupInfo;
	 * otherwise it stays null.
	 */
	AttachmentManager attachmentManager;

	/**
	 * Counter for locally added attachments; it starts at 0 and is pre-decremented in
	 * createAttachmentInfo.
	 */
	private int attachmentId;

	/**
	 * Absolute path of the manager's download directory; AttachmentView joins it with
	 * getAttachmentFileName to find an attachment's local copy.
	 */
	String attachmentDir;

	/**
	 * Tile width in pixels, used for each row's layout and as the size bound when loadBitmap picks
	 * a thumbnail sample size.
	 */
	int columnWidth = 300;

	/**
	 * Starts as 1 dp and is converted to pixels at the end of the constructor.
	 */
	private int spacing = 1;

	InternalAttachmentAdapterListener listener;

	private boolean editMode = false;

	/**
	 * Bound to the main looper, so sending message 0 makes notifyDataSetChanged run on the main
	 * thread, whatever thread the retrieval callback or edit call runs on.
	 */
	Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {
			// Only message 0 is used by this adapter.
			if (message.what == 0) {
				// data set has changed inform the view
				notifyDataSetChanged();
			}
			// Returning false lets the Handler's own handleMessage run too, and for a plain
			// Handler that does nothing.
			return false;
		}
	});

	/**
	 * Set only when a retrieval callback finishes, so isRetrievedEmpty can tell "nothing retrieved
	 * yet" apart from "retrieved and there were none".
	 */
	boolean retrieved = false;

	/**
	 * Every row uses the same view type; getViewTypeCount matches this with a count of 1.
	 */
	private static final int VIEW_TYPE = 0x00;
	private static final int VIEW_TYPE_COUNT = 0x01;

	/**
	 * Retrieval starts here, asynchronously, and results arrive later through the callbacks below.
	 * A listener set right after construction still receives them, because each callback reads the
	 * listener field only when it runs.
	 */
	public ArcGISAttachmentsAdapter(Context context, Popup popup, File attachmentDir) {
		this.popup = popup;
		this.context = context;
		ArcGISPopupInfo info;
		// A popup info of another kind is wrapped in an ArcGISPopupInfo, so that the layer URL,
		// the object id field and the attachments flag can be read the same way.
		if (!(this.popup.popupInfo instanceof ArcGISPopupInfo)) {
			info = new ArcGISPopupInfo(this.popup.popupInfo);
		} else {
			info = (ArcGISPopupInfo) this.popup.popupInfo;
		}
		if (info != null) {
			String url = info.getLayerUrl();
			// A FeatureTablePopupInfo may have no URL; the manager is still created because its
			// download directory and file lookup serve geodatabase attachments too.
			if (url != null || this.popup.popupInfo instanceof FeatureTablePopupInfo) {
				attachmentManager = new AttachmentManager(context, url, this.popup.credentials, attachmentDir);
				this.attachmentDir = attachmentManager.getAttachmentDownloadDir().getAbsolutePath();
				objectId = -1l;
				// The id lookup tries the configured object id field, then "objectid", then
				// "OBJECTID".
				String f1 = info.getObjectIdField();
				if (f1 == null) {
					f1 = "objectid";
				}
				Object id = this.popup.feature.getAttributeValue(f1);
				if (id == null) {
					id = this.popup.feature.getAttributeValue("OBJECTID");
				}
				// Only Integer and Long values are taken; any other type leaves objectId at -1.
				// For example, an Integer 42 gives an objectId of 42.
				if (id != null) {
					if (id instanceof Integer) {
						objectId = Integer.parseInt(id.toString());
					} else if (id instanceof Long) {
						objectId = Long.parseLong(id.toString());
					}
				}
				// Without an object id, nothing is retrieved: the map stays empty and retrieved
				// stays false, so isRetrievedEmpty reports false.
				if (objectId == -1) {
					return;
				}
				// The service path runs only when the layer has a URL and reports attachments.
				// Otherwise only a FeatureTablePopupInfo whose table is a GeodatabaseFeatureTable
				// triggers a query, and in every other case the map stays empty.
				if (url != null && info.isHasAttachments()) {
					attachmentManager.retrieveAttachmentInfos(objectId, new AttachmentRetrievalListener() {

						@Override
						public void onAttachmentRetrieved(List infos) {
							// Every retrieved attachment starts as CURRENT; a key equal to an
							// existing one replaces that entry's status.
							for (AttachmentInfo info : (List<AttachmentInfo>) infos) {
								mAttachmentInfos.put(info, ATTACHMENT_STATUS.CURRENT);
							}
							// The refresh goes through the handler so the observers are told on
							// the main thread; the listener is then told, and retrieved is set
							// last.
							handler.sendEmptyMessage(0);
							if (listener != null) {
								listener.onAttachmentsRetrieved(infos);
							}
							retrieved = true;
						}

						@Override
						public void onAttachmentRetrieving() {
							if (listener != null) {
								listener.onAttachmentRetrieving();
							}
						}
					});
				} else {
					if (info instanceof FeatureTablePopupInfo) {
						FeatureTable featureTable = ((FeatureTablePopupInfo) info).getTable();
						if (featureTable instanceof GeodatabaseFeatureTable) {
							GeodatabaseFeatureTable gdb = (GeodatabaseFeatureTable) featureTable;
							gdb.queryAttachmentInfos(objectId, new CallbackListener<List>() {

								// A null list adds no entries, but the view is still refreshed,
								// the listener is told and retrieved is set.
								public void handleRetrievedList(List<AttachmentInfo> attachmentInfos) {
									if (attachmentInfos != null) {
										for (AttachmentInfo info : attachmentInfos) {
											mAttachmentInfos.put(info, ATTACHMENT_STATUS.CURRENT);
										}
									}
									handler.sendEmptyMessage(0);
									if (listener != null) {
										listener.onAttachmentsRetrieved(attachmentInfos);
									}
									retrieved = true;
								}

								@Override
								public void onCallback(List attachmentInfos) {
									handleRetrievedList(attachmentInfos);
								}

								@Override
								public void onError(Throwable throwable) {
									// A query error is thrown as an EsriServiceException from
									// within the callback; the map is unchanged and retrieved
									// stays false.
									throw new EsriServiceException(throwable.getMessage());
								}
							});
						}
					}
				}
			}
		}
		// Converts the 1 dp spacing into pixels for this device.
		spacing = PopupUtil.convertDpInPixels(context, spacing);
	}

	/**
	 * Copy the file from the source to the target location.
	 * 
	 * @param source
	 * @param target
	 */
	private void copyFile(File source, File target) {
		// A missing source file is ignored silently and the target is left untouched.
		if (!source.exists()) {
			return;
		}
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			// An existing target is overwritten by the output stream opened below, not appended
			// to.
			if (!target.exists()) {
				target.createNewFile();
			}
			fileInputStream = new FileInputStream(source);
			FileChannel src = fileInputStream.getChannel();
			fileOutputStream = new FileOutputStream(target);
			FileChannel dst = fileOutputStream.getChannel();
			if (dst != null && src != null) {
				// Copies from position 0 of the target for the source's full size in one
				// transferFrom call.
				dst.transferFrom(src, 0, src.size());
			}
		} catch (FileNotFoundException e) {
			Log.e("ArcGIS", "Error copying the file", e);
		} catch (IOException e) {
			Log.e("ArcGIS", "Error copying the file", e);
		}
		// Both streams are closed after a success or a logged failure; errors on close are
		// ignored.
		if (fileInputStream != null) {
			try {
				fileInputStream.close();
			} catch (IOException e) {
			}
		}
		if (fileOutputStream != null) {
			try {
				fileOutputStream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Create attachment info for the file at the given path.
	 * 
	 * @param file
	 * @return
	 */
	AttachmentInfo createAttachmentInfo(File file) {
		// Builds the info by writing a small JSON object (id, size, name, contentType) and parsing
		// it back with AttachmentInfo.fromJson. It then copies the file into the attachment
		// directory under the generated name. It returns null for a null or missing file, or when
		// generating or parsing the JSON fails.
		AttachmentInfo attachmentInfo = null;
		if (file == null || !file.exists()) {
			return null;
		}
		String str = null;
		try {
			JsonFactory factory = new JsonFactory();
			StringWriter stringWriter = new StringWriter();
			JsonGenerator jsonGenerator = factory.createJsonGenerator(stringWriter);
			jsonGenerator.writeStartObject();
			// Each added file gets its own id, counting down from -1, so that neither a later one nor
			// a server attachment shares its id or its local file name.
			jsonGenerator.writeNumberField("id", --attachmentId);
			// Size is the file length in bytes.
			jsonGenerator.writeNumberField("size", file.length());
			jsonGenerator.writeStringField("name", file.getName());
			// This default content type is kept when the path has no dot, has nothing after the
			// last dot, or MimeTypeMap has no type for the extension.
			String type = "application/octet-stream";
			String path = file.getAbsolutePath();
			// The extension is the text after the last dot of the full path; for /sdcard/IMG_1.jpg
			// that is "jpg", which MimeTypeMap maps to image/jpeg.
			if (path.contains(".")) {
				String ext = path.substring(path.lastIndexOf(".") + 1);
				if (ext != null && !"".equals(ext)) {
					String t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
					if (t != null) {
						type = t;
					}
				}
			}
			jsonGenerator.writeStringField("contentType", type);
			jsonGenerator.writeEndObject();
			jsonGenerator.close();
			// If JSON generation throws, str stays null, no parser is created and null is
			// returned.
			str = stringWriter.toString();
			stringWriter.close();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		JsonParser jsonParser = null;
		try {
			if (str != null) {
				jsonParser = new JsonFactory().createJsonParser(str);
			}
			// nextToken moves the parser onto the opening brace before fromJson reads it; any
			// parse exception leaves attachmentInfo null.
			if (jsonParser != null) {
				jsonParser.nextToken();
				attachmentInfo = AttachmentInfo.fromJson(jsonParser);
			}
		} catch (Exception e1) {
			// do nothing
		}
		// When getAttachmentFileName returns null (the popup info is not an ArcGISPopupInfo, or
		// there is no layer name), nothing is copied, but the info is still returned.
		if (attachmentInfo != null) {
			String attachmentName = getAttachmentFileName(attachmentInfo);
			if (attachmentName != null) {
				copyFile(file, attachmentManager.getAttachmentFile(attachmentName));
			}
		}
		return attachmentInfo;
	}

	/**
	 * Get a standardized file name for the given attachment.
	 * 
	 * @param info
	 * @return
	 */
	String getAttachmentFileName(AttachmentInfo info) {
		// Returns null unless the popup info is an ArcGISPopupInfo with a layer name. Callers that
		// build a File or call the manager with this name depend on that condition.
		if (!(popup.getPopupInfo() instanceof ArcGISPopupInfo)) {
			return null;
		}
		ArcGISPopupInfo arcgisPopupInfo = (ArcGISPopupInfo) popup.getPopupInfo();
		if (arcgisPopupInfo.getLayerName() == null) {
			return null;
		}
		// For example, layer "Trees", object id 42, attachment id -1 and name "IMG_1.jpg" give
		// "Trees_42_-1_IMG_1.jpg".
		String str = arcgisPopupInfo.getLayerName() + "_" + objectId + "_" + info.getId() + "_" + info.getName();
		return toSingleFileName(str);
	}

	/**
	 * Replace path separators so that the name denotes a single file within the
	 * attachment directory.
	 * 
	 * @param name
	 * @return
	 */
	private static String toSingleFileName(String name) {
		// Forward slashes, backslashes and the platform separator all become '_'; for example
		// "a/b\c.jpg" becomes "a_b_c.jpg".
		String result = name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
		// A result of exactly "." or ".." becomes "_" or "__", so it cannot name the directory
		// itself or its parent.
		if (".".equals(result) || "..".equals(result)) {
			result = result.replace('.', '_');
		}
		return result;
	}

	/**
	 * Add the file behind the given content or file uri as a new attachment.
	 * 
	 * @param uri
	 */
	void addAttachment(Uri uri) {
		// A content URI is resolved to a path through the MediaStore DATA column of the first row,
		// and a file URI is converted through java.net.URI. Any other scheme leaves file null and
		// nothing is added.
		File file = null;
		if ("content".equals(uri.getScheme())) {
			String[] fileColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(uri, fileColumn, null, null, null);
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String path = cursor.getString(columnIndex);
			if (path != null) {
				// The file name's extension, if it has one, is lower-cased before the file is used.
				// For example, /sdcard/IMG_1.JPG becomes /sdcard/IMG_1.jpg.
				if (path.lastIndexOf('.') > path.lastIndexOf('/')) {
					String ext = path.substring(path.lastIndexOf("."));
					path = path.replace(ext, ext.toLowerCase());
				}
				// A null DATA value leaves file null, so nothing is added.
				file = new File(path);
			}
		} else if ("file".equals(uri.getScheme())) {
			try {
				// A malformed URI is ignored, which leaves file null.
				file = new File(new URI(uri.toString()));
			} catch (URISyntaxException e) {
			}
		}
		if (file != null) {
			AttachmentInfo attachment = createAttachmentInfo(file);
			if (attachment != null) {
				// The new entry is marked NEW. The listener is told first, then the list is
				// refreshed through the handler, and last the popup listener learns that the popup
				// was modified.
				mAttachmentInfos.put(attachment, ATTACHMENT_STATUS.NEW);
				if (listener != null) {
					listener.onAttachmentAdded(attachment);
				}

				handler.sendEmptyMessage(0);

				if (popup.getPopupListener() != null) {
					popup.getPopupListener().onPopupModified();
				}
			}
		}
	}

	/**
	 * Set a listener for attachment retrieval events.
	 * 
	 * @param adapterListener
	 */
	void setListener(InternalAttachmentAdapterListener adapterListener) {
		listener = adapterListener;
	}

	/**
	 * Check to determine if retrieved list is empty.
	 * 
	 * @return true is retrieved list is empty, false otherwise.
	 */
	boolean isRetrievedEmpty() {
		// Stays false while retrieval is pending or was never started, even though the map is
		// empty then.
		return retrieved && mAttachmentInfos != null && mAttachmentInfos.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * get the interface listener for this adapter.
	 * 
	 * @return the interface listener
	 */
	InternalAttachmentAdapterListener getListener() {
		return listener;
	}

	/**
	 * get a list of new attachment files that have not been saved.
	 * 
	 * @return
	 */
	List<java.io.File> getNewAttachmentFiles() {
		// Finds each NEW attachment's file by the same generated name that createAttachmentInfo
		// copied it to.
		java.util.ArrayList<java.io.File> files = new ArrayList<java.io.File>();
		for (AttachmentInfo as : (Set<AttachmentInfo>) this.mAttachmentInfos.keySet()) {
			if (ATTACHMENT_STATUS.NEW.equals(this.mAttachmentInfos.get(as))) {
				File file = attachmentManager.getAttachmentFile(getAttachmentFileName(as));
				files.add(file);
			}
		}
		return files;
	}

	/**
	 * Collects the ids of DELETED entries, cast to int. NEW entries are removed from the map when
	 * deleted, so they never appear here.
	 */
	List<Integer> getDeletedAttachmentIds() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (AttachmentInfo as : (Set<AttachmentInfo>) this.mAttachmentInfos.keySet()) {
			if (ATTACHMENT_STATUS.DELETED.equals(this.mAttachmentInfos.get(as))) {
				list.add((int) as.getId());
			}
		}
		return list;
	}

	/**
	 * Get the current column width.
	 * 
	 * @return the current column width.
	 */
	public int getColumnWidth() {
		return columnWidth;
	}

	@Override
	public int getCount() {
		// Counts entries that are not DELETED; for example, CURRENT, DELETED and NEW entries give
		// a count of 2.
		int size = 0;
		if (mAttachmentInfos == null || mAttachmentInfos.isEmpty()) {
			return 0;
		}
		for (Object o : mAttachmentInfos.values()) {
			if (!ATTACHMENT_STATUS.DELETED.equals((ATTACHMENT_STATUS) o)) {
				size++;
			}
		}
		return size;
	}

	@Override
	public AttachmentInfo getItem(int position) {
		// Rebuilds the filtered list on every call, so a position counts only entries that are not
		// deleted, in insertion order. With CURRENT, DELETED and NEW entries, position 1 is the
		// NEW one; a position out of range gives null.
		ArrayList<AttachmentInfo> arr = new ArrayList<AttachmentInfo>();
		if (mAttachmentInfos == null || mAttachmentInfos.isEmpty()) {
			return null;
		}
		for (Object o : mAttachmentInfos.keySet()) {
			if (!((ATTACHMENT_STATUS) mAttachmentInfos.get(o)).equals(ATTACHMENT_STATUS.DELETED)) {
				arr.add((AttachmentInfo) o);
			}
		}
		if (arr.size() > position) {
			return arr.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, which is why hasStableIds returns false.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return VIEW_TYPE;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		// A new AttachmentView is built on every call and converView is ignored. Each tile's
		// downloaded state is therefore read again from the local file's existence. Each tile is
		// columnWidth pixels wide and 133 dp tall, and takes the current edit mode.
		AttachmentInfo attachment = getItem(position);
		AttachmentView imageView = null;
		if (attachment != null) {
			imageView = new AttachmentView(this, context, attachment);
			imageView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, PopupUtil.convertDpInPixels(context, 133)));
			imageView.setEditMode(editMode);
		}
		return imageView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	public void notifyDataSetChanged() {
		dataSetObservable.notifyChanged();
	}

	public void notifyDataSetInvalidated() {
		dataSetObservable.notifyInvalidated();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		dataSetObservable.registerObserver(observer);
	}

	public void setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
	}

	@Override
	public void setEditMode(boolean mode) {
		// Acts only on a real change, and refreshes through the handler so getView rebuilds every
		// tile with the new mode.
		if (mode != editMode) {
			editMode = mode;
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataSetObservable.unregisterObserver(observer);
	}

	/**
	 * Editing state of an attachment.
	 * 
	 */
	enum ATTACHMENT_STATUS {

		/**
		 * Attachment that was retrieved for the feature
		 */
		CURRENT,

		/**
		 * Attachment that was added and not saved yet
		 */
		NEW,

		/**
		 * Attachment that was marked as deleted
		 */
		DELETED

	}

	/**
	 * 
	 * Possible options on the menu for an attachment:
	 * 
	 * <ul>
	 * <li>Download: download an attachment</li>
	 * <li>Open: open an attachment</li>
	 * <li>Delete: delete an attachment</li>
	 * </ul>
	 * 
	 * 
	 */
	enum MENU_OPTIONS {

		/**
		 * Download an attachment.
		 */
		DOWNLOAD,

		/**
		 * Open an attachment in the default external application for its content
		 * type.
		 */
		OPEN,

		/**
		 * Delete an attachment.
		 */
		DELETE

	}

	/**
	 * 
	 * An internal listener that observes when Attachments are retrieved by the
	 * {@link AttachmentManager}.
	 * 
	 */
	interface InternalAttachmentAdapterListener {

		/**
		 * The event called as a result of successful attachment retrieval.
		 * 
		 * 
		 * @param retrievedAttachments
		 *            the attachment info.
		 */
		void onAttachmentsRetrieved(List retrievedAttachments);

		/**
		 * The event called as a result of attachment retrieval being in progress.
		 * 
		 */
		void onAttachmentRetrieving();

		/**
		 * The event called as a result of an attachment being added.
		 * 
		 * @param attachment
		 *            the attachment that was added.
		 */
		public void onAttachmentAdded(AttachmentInfo attachment);

		/**
		 * The event called as a result of an attachment being removed.
		 * 
		 * @param attachment
		 *            the attachment that was removed (deleted).
		 */
		public void onAttachmentRemoved(AttachmentInfo attachment);

	}

	/**
	 * 
	 * View describing attachments and menu options.
	 * 
	 */
	static class AttachmentView extends RelativeLayout implements PopupEditable {

		// colors for icon backgrounds
		private final int wordColor = Color.parseColor("#FF0099CC");
		private final int excelColor = Color.parseColor("#FF669900");
		private final int pdfColor = Color.parseColor("#FFCC0000");
		private final int imageColor = Color.parseColor("#FFA6ACA9");
		private final int videoColor = Color.parseColor("#FF9933CC");
		private final int audioColor = Color.parseColor("#FFAA66CC");
		private final int defaultColor = Color.parseColor("#FFA6ACA9");

		// content type of this view's attachment
		private static final int TYPE_IMAGE = 1;
		// content type of this view's attachment
		private static final int TYPE_OTHER = 2;
		// attachment retrieval started, show progress
		private static final int MSG_DOWNLOADING = 0x0;
		// attachment retrieval finished
		private static final int MSG_DOWNLOADED = 0x1;
		// attachment retrieval failed
		private static final int MSG_DOWNLOAD_FAILED = 0x2;

		/**
		 * Spinner image added while a download runs; null at any other time.
		 */
		ImageView progressView;
		final ArcGISAttachmentsAdapter adapter;
		/**
		 * Becomes TYPE_IMAGE only for "image/..." content types; only then is a downloaded file
		 * decoded into a thumbnail.
		 */
		int viewType = TYPE_OTHER;
		/**
		 * Created without a looper argument, so it is bound to the looper of the thread that
		 * builds the view. Download callbacks post to it, so the tile is changed on that thread.
		 */
		Handler handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message message) {
				switch (message.what) {
				// Disables the menu and adds a centered spinner made from a ProgressBar's
				// indeterminate drawable. The drawable's callback is set to imageView so the
				// animation can schedule its frames.
				case MSG_DOWNLOADING:
					menu.setEnabled(false);
					ProgressBar progressBar = new ProgressBar(adapter.context);
					progressView = new ImageView(adapter.context);
					Drawable drawable = progressBar.getIndeterminateDrawable();
					if (drawable instanceof Animatable) {
						((Animatable) drawable).start();
						drawable.setCallback(imageView);
					}
					progressView.setBackgroundDrawable(drawable);
					RelativeLayout.LayoutParams params = new LayoutParams(-2, -2);
					params.addRule(CENTER_IN_PARENT, -1);
					addView(progressView, params);
					break;
				// Re-enables the menu and removes the spinner. A null obj means the local copy
				// failed, and the tile keeps its undownloaded state. Otherwise an image gets its
				// thumbnail with the label hidden, the menu shows "Downloaded", and the next tap
				// opens the file.
				case MSG_DOWNLOADED:
					menu.setEnabled(true);
					if (progressView != null) {
						removeView(progressView);
						progressView = null;
					}
					if (message.obj != null) {
						if (TYPE_IMAGE == viewType) {
							Bitmap bitmap = loadBitmap((File) message.obj);
							imageView.setImageBitmap(bitmap);
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							imageView.postInvalidate();
							label.setVisibility(View.GONE);
						}
						menu.showDownloaded();
						downloaded = true;
					}
					break;
				// Re-enables the menu, removes the spinner and adds the failure message below the
				// label.
				case MSG_DOWNLOAD_FAILED:
					menu.setEnabled(true);
					if (progressView != null) {
						removeView(progressView);
						progressView = null;
					}
					Exception exception = (Exception) message.obj;
					showError(exception.getMessage());
					break;
				}
				return false;
			}
		});
		AttachmentInfo attachment;
		TextView label;
		ImageView imageView;

		boolean downloaded;
		AttachmentMenu menu;

		/**
		 * Sets up the tile from the attachment's content type and its local file: a colored
		 * background or an image thumbnail, a type label, and the menu strip along the bottom. A
		 * click handler downloads the file or opens it.
		 */
		public AttachmentView(ArcGISAttachmentsAdapter adapter, Context context, AttachmentInfo attachment) {
			super(context);

			this.adapter = adapter;
			this.attachment = attachment;

			String contentType = this.attachment.getContentType();
			// Splits the content type at its slash; "image/jpeg" gives a type of "image" and a
			// subtype of "jpeg".
			String type = contentType.split("/")[0];
			String subtype = contentType.split("/")[1];
			label = new TextView(context);
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// A tile counts as downloaded when its local file exists. NEW attachments were copied
			// to this path, so they show as downloaded straight away.
			File file = new File(adapter.attachmentDir, adapter.getAttachmentFileName(this.attachment));
			if (file.exists()) {
				downloaded = true;
			}
			// The background color follows the main type, and within "application" the Word, Excel
			// and PDF subtypes. An image that is already on disk is shown as a center-cropped
			// thumbnail instead, with its label hidden.
			if ("video".equalsIgnoreCase(type)) {
				imageView.setBackgroundColor(videoColor);
			} else if ("image".equalsIgnoreCase(type)) {
				viewType = TYPE_IMAGE;
				if (file.exists()) {
					Bitmap bitmap = loadBitmap(file);
					imageView.setImageBitmap(bitmap);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					label.setVisibility(View.GONE);
				} else {
					imageView.setBackgroundColor(imageColor);
				}
			} else if ("audio".equalsIgnoreCase(type)) {
				imageView.setBackgroundColor(audioColor);
			} else if ("application".equalsIgnoreCase(type)) {
				if ("msword".equals(subtype) || "vnd.openxmlformats-officedocument.wordprocessingml.document".equals(subtype)) {
					imageView.setBackgroundColor(wordColor);
				} else if ("excel".equals(subtype) || "vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(subtype)) {
					imageView.setBackgroundColor(excelColor);
				} else if ("pdf".equals(subtype)) {
					imageView.setBackgroundColor(pdfColor);
				} else {
					imageView.setBackgroundColor(defaultColor);
				}
			} else {
				imageView.setBackgroundColor(defaultColor);
			}
			imageView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					// An undownloaded attachment of a FeatureTablePopupInfo is read from the
					// geodatabase table. Any other is downloaded through the manager, with its id
					// cast to int and the generated name as the target.
					if (!downloaded) {
						if (AttachmentView.this.adapter.popup.popupInfo instanceof FeatureTablePopupInfo) {
							retrieveAttachment();
						} else {
							AttachmentView.this.adapter.attachmentManager.downloadAttachment(AttachmentView.this.adapter.objectId,
									(int) AttachmentView.this.attachment.getId(),
									AttachmentView.this.adapter.getAttachmentFileName(AttachmentView.this.attachment),
									new AttachmentDownloadListener() {

										@Override
										public void onAttachmentDownloaded(File file) {
											Message message = handler.obtainMessage(MSG_DOWNLOADED);
											message.obj = file;
											message.sendToTarget();
										}

										@Override
										public void onAttachmentDownloading() {
											handler.sendEmptyMessage(MSG_DOWNLOADING);
										}

										@Override
										public void onAttachmentDownloadFailed(Exception exception) {
											Message message = handler.obtainMessage(MSG_DOWNLOAD_FAILED);
											message.obj = exception;
											message.sendToTarget();
										}

									});
						}
					} else {
						// The existence check runs again at tap time; if the file has gone, the
						// tap does nothing.
						File file = new File(AttachmentView.this.adapter.attachmentDir, AttachmentView.this.adapter
								.getAttachmentFileName(AttachmentView.this.attachment));
						if (file.exists()) {
							// ACTION_VIEW with the attachment's content type hands the file to
							// whichever app handles that type. getContext() is cast to Activity,
							// so the view must be built with an Activity context.
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), AttachmentView.this.attachment.getContentType());
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							try {
								((Activity) AttachmentView.this.getContext()).startActivity(intent);
							} catch (ActivityNotFoundException e) {
								// When no app handles the content type, a short toast shows the
								// localized message instead.
								final String activityNotFound = Popup.getPopupString("ags_no_application_available_to_view_this_file_type",
										"No application available to view this file type", AttachmentView.this.getContext());
								Toast.makeText(AttachmentView.this.getContext(), activityNotFound, Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
			// The image fills the whole tile; the label and the menu are added afterwards, so they
			// are drawn over it.
			addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// The fixed id lets showError place its text below the label with
			// RelativeLayout.BELOW.
			label.setId(1);
			// The label is the last dot-separated part of the name, so "report.final.pdf" shows
			// "PDF". A name without a dot shows the main type, for example "APPLICATION".
			String[] ext = this.attachment.getName().split("[.]");
			String labelText;
			if (ext.length >= 2) {
				labelText = ext[ext.length - 1];
			} else {
				labelText = type;
			}
			label.setText(labelText.toUpperCase(Locale.getDefault()));
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
			label.setTypeface(Typeface.DEFAULT_BOLD);
			label.setTextColor(Color.WHITE);
			RelativeLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			addView(label, params);
			// Created after downloaded is known, so a tile whose file already exists shows
			// "Downloaded" instead of its size.
			menu = new AttachmentMenu(this, adapter.context);
			if (downloaded) {
				menu.showDownloaded();
			}
			// The menu spans the tile's width and takes only the height of its two text lines.
			RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			menuParams.addRule(12, -1);
			addView(menu, menuParams);
		}

		/**
		 * Works only when the table is a GeodatabaseFeatureTable, and posts MSG_DOWNLOADING before
		 * the request. The result stream is written in 1024-byte chunks to the manager's file for
		 * the generated name. message.obj is set only after a full copy, so an IOException still
		 * sends MSG_DOWNLOADED, but with a null obj.
		 */
		final void retrieveAttachment() {
			FeatureTable featureTable = ((FeatureTablePopupInfo) adapter.popup.popupInfo).getTable();
			if (featureTable instanceof GeodatabaseFeatureTable) {
				handler.sendEmptyMessage(MSG_DOWNLOADING);
				((GeodatabaseFeatureTable) featureTable).retrieveAttachment(adapter.objectId, attachment.getId(), new CallbackListener() {

					@Override
					public void onCallback(Object result) {
						saveStream((InputStream) result);
					}

					public void saveStream(InputStream stream) {
						Message message = handler.obtainMessage(MSG_DOWNLOADED);
						File file = adapter.attachmentManager.getAttachmentFile(adapter.getAttachmentFileName(attachment));
						byte[] buf = new byte[1024];
						FileOutputStream os = null;
						try {
							os = new FileOutputStream(file);
							int count = -1;
							while ((count = stream.read(buf)) != -1) {
								os.write(buf, 0, count);
							}
							message.obj = file;
						} catch (IOException ioe) {
							ioe.printStackTrace();
						} finally {
							// Both streams are closed in finally, whether or not the copy
							// succeeded; errors on close are ignored.
							try {
								if (stream != null) {
									stream.close();
								}
								if (os != null) {
									os.close();
								}
							} catch (Exception e) {
							}
						}
						message.sendToTarget();
					}

					@Override
					public void onError(Throwable throwable) {
						// A table error sends MSG_DOWNLOAD_FAILED with the Throwable as obj.
						Message message = handler.obtainMessage(MSG_DOWNLOAD_FAILED);
						message.obj = throwable;
						message.sendToTarget();
					}
				});
			}
		}

		/**
		 * Adds a red, bold, centered text view below the label, and adds another one on every
		 * call.
		 */
		private void showError(String exception) {
			TextView errorTextView = new TextView(getContext());
			errorTextView.setTextColor(Color.RED);
			errorTextView.setTypeface(Typeface.DEFAULT_BOLD, 1);
			errorTextView.setPadding(5, 3, 5, 3);
			errorTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			// The prefix is the localized "ags_error" string or its default, followed by ":" and a
			// line break, and then the message.
			String error = Popup.getPopupString("ags_error", "Error: ", adapter.context);
			error += ":\n";
			error += exception;
			errorTextView.setText(error);
			errorTextView.setGravity(Gravity.CENTER_HORIZONTAL);
			RelativeLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, label.getId());
			addView(errorTextView, params);
		}

		/**
		 * Reads attachment data from file in to buffer in order to build bitmap
		 * image. Supplied java.io.File point to downloaded Attachment object
		 * content.
		 * 
		 * @param attachmentFile
		 *            pointer to local file
		 * @return
		 */
		Bitmap loadBitmap(File attachmentFile) {
			// Reads the whole file into an array sized by its length, then decodes only the bounds
			// to find the image size. It returns null when the bounds cannot be read. Otherwise it
			// decodes with the smallest sample size n for which the longer side divided by n is at
			// most columnWidth.
			FileInputStream stream = null;
			byte[] data = new byte[(int) attachmentFile.length()];
			try {
				stream = new FileInputStream(attachmentFile);
				stream.read(data);
			} catch (FileNotFoundException fnfe) {
				showError(Popup.getPopupString("ags_attachment_does_not_exist_on_disk", "The Attachment does not exist on disk", adapter.context));
				fnfe.printStackTrace();
			} catch (IOException ioe) {
				showError(Popup.getPopupString("ags_attachment_could_not_be_read_from_disk",
						"The Attachment could not be read from disk", adapter.context));
				ioe.printStackTrace();
			} finally {
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (IOException e) {
				}
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);

			if (options.outWidth == -1 || options.outHeight == -1) {
				return null;
			}
			// For example, a 4000×3000 image with columnWidth 300: 4000/13 is 307, which is still
			// over 300, and 4000/14 is 285, so the sample size is 14.
			int original = options.outHeight > options.outWidth ? options.outHeight : options.outWidth;
			int sampleSize;
			for (sampleSize = 1; original / sampleSize > adapter.columnWidth; sampleSize++)
				;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sampleSize;
			opts.inPurgeable = true;
			return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		}

		@Override
		public void setEditMode(boolean mode) {
			// Only the menu strip changes with edit mode; the tile itself does not.
			menu.setEditMode(mode);
		}

		/**
		 * 
		 * Convenience class drawn as a shape drawable to support dynamic behavior
		 * of an attachment.
		 * 
		 */
		public static class AttachmentMenuBackgroundDrawable extends ShapeDrawable implements PopupEditable {

			final AttachmentView view;

			// boolean to determine if in edit mode
			boolean editMode = false;

			public AttachmentMenuBackgroundDrawable(AttachmentView view) {
				super(new RectShape());
				this.view = view;
			}

			@Override
			public void draw(Canvas canvas) {
				// Fills the bounds with a partly transparent grey. In edit mode it also draws a
				// light-grey triangle in the bottom-right corner to show the strip can be clicked.
				Paint paint = new Paint();
				Rect rect = getBounds();
				RectF rectF = new RectF(rect.left, rect.top, rect.right, rect.bottom);
				paint.setAntiAlias(true);
				paint.setColor(Color.argb(180, 100, 100, 100));

				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(rectF, paint);

				paint.setStrokeWidth(2);
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.LTGRAY);

				if (editMode) {
					// draw triangle to show that this menu is clickable
					Path path = new Path();
					// Each leg of the triangle is a third of the height minus 2. With a height of
					// 60, size is 18, and the corners are (right-2, bottom-2), (right-2,
					// bottom-18) and (right-18, bottom-2).
					int size = (rect.bottom - rect.top) / 3 - 2;
					path.moveTo(rect.right - 2, rect.bottom - 2);
					path.lineTo(rect.right - 2, rect.bottom - size);
					path.lineTo(rect.right - size, rect.bottom - 2);
					path.close();
					canvas.drawPath(path, paint);
				}
			}

			@Override
			public void setEditMode(boolean mode) {
				// Only stores the flag; the triangle changes the next time draw runs.
				editMode = mode;
			}
		}

		/**
		 * 
		 * Menu that appears at the bottom of a attachment and shows attachment
		 * meta information like attachment name and size.
		 * 
		 */
		static class AttachmentMenu extends LinearLayout implements PopupEditable {

			final AttachmentView view;

			// Text view displaying size of the file
			private TextView sizeText;

			// boolean indicating whether or not view is in edit mode
			private boolean editMode = false;

			// background drawing
			AttachmentMenuBackgroundDrawable background;

			// click listener showing the attachment menu options
			private OnClickListener clickListener;

			/**
			 * A vertical strip showing the attachment's name and its size. Its click listener is
			 * built once, but setEditMode attaches it only in edit mode.
			 */
			public AttachmentMenu(AttachmentView view, Context context) {
				super(context);
				this.view = view;
				setOrientation(LinearLayout.VERTICAL);
				setPadding(0, 0, 0, 0);
				background = new AttachmentMenuBackgroundDrawable(view);
				setBackgroundDrawable(background);
				clickListener = new View.OnClickListener() {

					private AttachmentPopupMenu menu;

					@Override
					public void onClick(View v) {
						// create a popup to show the menu options
						if (menu == null) {
							menu = new AttachmentPopupMenu(AttachmentMenu.this.view, AttachmentMenu.this.view.menu);
						}
						menu.setAdapter(new MenuOptionsAdapter(AttachmentMenu.this.view));
						menu.setItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								MENU_OPTIONS option = ((MenuOptionsAdapter) menu.getAdapter()).getOption(position);
								switch (option) {
								case DELETE:
									// remove the local copy of the attachment from
									// the device
									String attachmentFileName = AttachmentMenu.this.view.adapter
											.getAttachmentFileName(AttachmentMenu.this.view.attachment);
									// The local copy is deleted first, also for CURRENT
									// attachments, so an existing thumbnail will not load again.
									if (attachmentFileName != null) {
										AttachmentMenu.this.view.adapter.attachmentManager.deleteAttachment(attachmentFileName);
									}
									// new attachments are dropped, others are
									// marked as deleted
									if (ATTACHMENT_STATUS.NEW.equals(AttachmentMenu.this.view.adapter.mAttachmentInfos
											.get(AttachmentMenu.this.view.attachment))) {
										AttachmentMenu.this.view.adapter.mAttachmentInfos.remove(AttachmentMenu.this.view.attachment);
									} else {
										AttachmentMenu.this.view.adapter.mAttachmentInfos.put(AttachmentMenu.this.view.attachment,
												ATTACHMENT_STATUS.DELETED);
										if (AttachmentMenu.this.view.adapter.listener != null) {
											AttachmentMenu.this.view.adapter.listener
													.onAttachmentRemoved(AttachmentMenu.this.view.attachment);
										}
										if (AttachmentMenu.this.view.adapter.popup.getPopupListener() != null) {
											AttachmentMenu.this.view.adapter.popup.getPopupListener().onPopupModified();
										}
									}
									// Called directly rather than through the handler, so the list
									// rebuilds its tiles and the entry disappears from getCount
									// and getItem.
									AttachmentMenu.this.view.adapter.notifyDataSetChanged();
									AttachmentMenu.this.view.postInvalidate();
									break;
								// Opens the local file the same way as a tap on a downloaded tile.
								case OPEN:
									File file = new File(AttachmentMenu.this.view.adapter.attachmentDir, AttachmentMenu.this.view.adapter
											.getAttachmentFileName(AttachmentMenu.this.view.attachment));
									if (file.exists()) {
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_VIEW);
										intent.setDataAndType(Uri.fromFile(file), AttachmentMenu.this.view.attachment.getContentType());
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										try {
											((Activity) AttachmentMenu.this.getContext()).startActivity(intent);
										} catch (ActivityNotFoundException e) {
											final String activityNotFound = Popup.getPopupString(
													"ags_no_application_available_to_view_this_file_type",
													"No application available to view this file type", AttachmentMenu.this.getContext());
											Toast.makeText(AttachmentMenu.this.getContext(), activityNotFound, Toast.LENGTH_SHORT).show();
										}
									}
									break;
								// Follows the same branches as a tap on a tile that is not
								// downloaded, and posts to the same handler messages.
								case DOWNLOAD:
									if (AttachmentMenu.this.view.adapter.popup.popupInfo instanceof FeatureTablePopupInfo) {
										AttachmentMenu.this.view.retrieveAttachment();
									} else {
										AttachmentMenu.this.view.adapter.attachmentManager.downloadAttachment(
												AttachmentMenu.this.view.adapter.objectId, (int) AttachmentMenu.this.view.attachment.getId(),
												AttachmentMenu.this.view.adapter.getAttachmentFileName(AttachmentMenu.this.view.attachment),
												new AttachmentDownloadListener() {

													@Override
													public void onAttachmentDownloaded(File file) {
														Message message = AttachmentMenu.this.view.handler.obtainMessage(
																AttachmentView.MSG_DOWNLOADED);
														message.obj = file;
														message.sendToTarget();
													}

													@Override
													public void onAttachmentDownloading() {
														AttachmentMenu.this.view.handler.sendEmptyMessage(AttachmentView.MSG_DOWNLOADING);
													}

													@Override
													public void onAttachmentDownloadFailed(Exception exception) {
														Message message = AttachmentMenu.this.view.handler.obtainMessage(
																AttachmentView.MSG_DOWNLOAD_FAILED);
														message.obj = exception;
														message.sendToTarget();
													}

												});
									}
									break;
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
						// Called after the adapter is set, because show() sizes the popup by the
						// adapter's count.
						menu.show();
					}
				};
				TextView nameText = new TextView(view.adapter.context);
				nameText.setTextColor(Color.WHITE);
				nameText.setSingleLine();
				// Ellipsizing at the start keeps the end of a long name, including its extension,
				// visible.
				nameText.setEllipsize(TextUtils.TruncateAt.START);
				nameText.setSelected(true);
				nameText.setPadding(5, 0, 5, 0);
				nameText.setGravity(Gravity.LEFT);
				nameText.setText(view.attachment.getName());
				addView(nameText);

				sizeText = new TextView(view.adapter.context);
				sizeText.setTextColor(Color.WHITE);
				sizeText.setSingleLine();
				sizeText.setPadding(5, 0, 5, 0);
				sizeText.setGravity(Gravity.LEFT);
				String type = null;
				// Sizes under 1000 KB are shown in whole KB, larger ones in whole MB, both by
				// integer division. For example, 500,000 bytes shows 488 KB, and 1,500,000 bytes
				// is 1464 KB, so it shows 1 MB.
				if (view.attachment.getSize() / 1024 < 1000) {
					type = "ags_kilobyte_abbreviation";
					// The unit label comes from the localized string, falling back to "KB" or "MB"
					// when there is none.
					type = Popup.getPopupString(type, view.adapter.context);
					if (type == null) {
						type = "KB";
					}
					sizeText.setText(view.attachment.getSize() / 1024 + " " + type);
				} else {
					type = "ags_megabyte_abbreviation";
					type = Popup.getPopupString(type, view.adapter.context);
					if (type == null) {
						type = "MB";
					}
					sizeText.setText(view.attachment.getSize() / 1024 / 1024 + " " + type);
				}
				addView(sizeText);
			}

			/**
			 * Show that the attachment was downloaded.
			 */
			public void showDownloaded() {
				// Replaces the size text with the localized word for downloaded, with "Downloaded"
				// as its default.
				String downloaded = "ags_attachment_downloaded";
				downloaded = Popup.getPopupString(downloaded, "Downloaded", getContext());
				sizeText.setText(downloaded);
			}

			@Override
			public void setEditMode(boolean mode) {
				// On a real change it toggles the drawable's triangle and attaches or removes the
				// click listener, so the menu opens only in edit mode.
				if (mode != editMode) {
					background.setEditMode(mode);
					setOnClickListener(mode ? clickListener : null);
					editMode = mode;
				}
			}

		}

		/**
		 * 
		 * A popup that allows the user to select an action to take for a given
		 * attachment.
		 * 
		 */
		static class AttachmentPopupMenu {

			final AttachmentView owner;

			// The anchor view
			private View anchor;

			// the underlying PopupWindow
			PopupWindow popupWindow;

			// The configurable ListView
			ListView listView;

			/**
			 * Creates menu popup for the specified anchor view.
			 * 
			 * @param view
			 *            the view ultimately holding this view.
			 * @param anchor
			 *            the anchor view for this popup.
			 */
			public AttachmentPopupMenu(AttachmentView view, View anchor) {
				// Wraps a dark-grey ListView in a PopupWindow anchored to the menu strip.
				owner = view;
				listView = new ListView(anchor.getContext());
				listView.setBackgroundColor(Color.DKGRAY);
				listView.setPadding(2, 2, 2, 2);
				listView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// A click is passed on to the item-selected listener, which is where the
						// chosen option is acted on, and then the popup is dismissed.
						if (listView.getOnItemSelectedListener() != null) {
							listView.getOnItemSelectedListener().onItemSelected(parent, view, position, id);
						}
						popupWindow.dismiss();
					}

				});
				this.anchor = anchor;
				popupWindow = new PopupWindow(listView);
			}

			/**
			 * Show this popup.
			 */
			public void show() {
				// The popup matches the anchor's width and is focusable and touchable outside; a
				// background drawable is set so that a touch outside the popup can dismiss it.
				popupWindow.setWidth(anchor.getWidth());
				popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setTouchable(true);
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.setClippingEnabled(false);

				popupWindow.showAsDropDown(anchor);

				// After showing, the list is measured and the popup is resized to the measured
				// width and to the measured height times the adapter's item count.
				listView.measure(anchor.getWidth(), 0);
				int width = listView.getMeasuredWidth();
				int height = Math.round(listView.getMeasuredHeight() * getAdapter().getCount());
				popupWindow.update(anchor, 0, 0, width, height);
			}

			/**
			 * Set the listener for capturing item selection.
			 * 
			 * @param listener
			 *            item selection listener.
			 */
			public void setItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
				listView.setOnItemSelectedListener(listener);
			}

			/**
			 * Set the adapter for this view.
			 * 
			 * @param adapter
			 */
			public void setAdapter(ListAdapter adapter) {
				listView.setAdapter(adapter);
			}

			/**
			 * Get the adapter for this view.
			 * 
			 * @return
			 */
			public ListAdapter getAdapter() {
				return listView.getAdapter();
			}

		}

		/**
		 * 
		 * An adapter that determines the number and type of content display in
		 * the menu for an attachment.
		 * 
		 */
		static class MenuOptionsAdapter implements ListAdapter {

			final AttachmentView view;

			// keep the listing of the available download options in a simple array
			private MENU_OPTIONS[] downloadOptions;
			// keep the listing of the available open options in a simple array
			private MENU_OPTIONS[] openOptions;

			/**
			 * Creates a new adapter for menu options.
			 * 
			 * @param view
			 *            the owner of the adapter.
			 * @see MENU_OPTIONS
			 */
			public MenuOptionsAdapter(AttachmentView view) {
				// An attachment that is not downloaded offers Download and Delete; a downloaded
				// one offers Open and Delete.
				this.view = view;

				// configure the download options
				downloadOptions = new MENU_OPTIONS[] { MENU_OPTIONS.DOWNLOAD, MENU_OPTIONS.DELETE };

				// configure the open options
				openOptions = new MENU_OPTIONS[] { MENU_OPTIONS.OPEN, MENU_OPTIONS.DELETE };
			}

			/**
			 * Get the type of menu option associated with a given position.
			 * 
			 * @param position
			 *            the position in the menu where this type of menu option
			 *            appears.
			 * @return the type of menu option at the given position.
			 */
			public MENU_OPTIONS getOption(int position) {
				// For example, position 0 gives OPEN when downloaded and DOWNLOAD when not;
				// position 1 gives DELETE either way; position 2 or more gives null.
				if (view.downloaded) {
					if (position < openOptions.length) {
						return openOptions[position];
					}
				}

				if (!(position < downloadOptions.length)) {
					return null;
				}
				return downloadOptions[position];
			}

			@Override
			public boolean areAllItemsEnabled() {
				return true;
			}

			@Override
			public int getCount() {

				// Reads downloaded at call time, so the count follows the tile's current state.
				if (view.downloaded) {
					return openOptions.length;
				}

				return downloadOptions.length;
			}

			@Override
			public Object getItem(int position) {
				return getOption(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getItemViewType(int position) {
				return 1;
			}

			@Override
			public View getView(int position, View converView, ViewGroup parent) {

				TextView textView = null;
				// A recycled row is reused as a TextView. A new one gets a minimum height of 48
				// dp, a minimum width of 196 dp and 16 dp of horizontal padding.
				if (converView != null) {
					textView = (TextView) converView;
				} else {
					textView = new TextView(view.adapter.context);
					textView.setMinHeight(PopupUtil.convertDpInPixels(view.adapter.context, 48));
					textView.setMinWidth(PopupUtil.convertDpInPixels(view.adapter.context, 196));
					textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					textView.setPadding(PopupUtil.convertDpInPixels(view.adapter.context, 16), 0, PopupUtil.convertDpInPixels(view.adapter.context, 16),
							0);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					textView.setBackgroundColor(Color.WHITE);
					textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				MENU_OPTIONS option = getOption(position);
				String s = null;
				// Each option's text is its localized string, with an English default when none is
				// found.
				switch (option) {
				case DELETE:
					s = "ags_delete";
					s = Popup.getPopupString(s, view.adapter.context);
					if (s == null) {
						s = "Delete";
					}
					break;
				case DOWNLOAD:
					s = "ags_download";
					s = Popup.getPopupString(s, view.adapter.context);
					if (s == null) {
						s = "Download";
					}
					break;
				case OPEN:
					s = "ags_open";
					s = Popup.getPopupString(s, view.adapter.context);
					if (s == null) {
						s = "Open";
					}
					break;
				}
				textView.setText(s);
				return textView;
			}

			@Override
			public int getViewTypeCount() {
				return 1;
			}

			@Override
			public boolean hasStableIds() {
				return false;
			}

			@Override
			public boolean isEmpty() {
				return false;
			}

			@Override
			public boolean isEnabled(int position) {
				return true;
			}

			/**
			 * Observers are not kept, because the option set is fixed for each adapter instance
			 * and a new adapter is made on every menu click.
			 */
			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
			}

		}
	}

}
