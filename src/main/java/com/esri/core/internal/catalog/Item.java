package com.esri.core.internal.catalog;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.HttpRequestHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents an individual item of the Catalog, read from its JSON
 * description.
 */
public class Item implements PageableResultType {
	/**
	 * Instantiates a new Catalog item.
	 * 
	 * @param url
	 *            the item URL (not used).
	 */
	protected Item(URL url) {
	}

	/**
	 * Only these two types are recognised. Any other type string parses to null.
	 */
	public enum ItemType {
		WEB_MAP, FEATURE_COLLECTION
	};

	/**
	 * The sort fields for items; {@code toString()} gives the field name.
	 */
	public enum SortField {
		TITLE {
			@Override
			public final String toString() {
				return "title";
			}
		},
		UPLOADED {
			@Override
			public final String toString() {
				return "uploaded";
			}
		},
		TYPE {
			@Override
			public final String toString() {
				return "type";
			}
		},
		OWNER {
			@Override
			public final String toString() {
				return "owner";
			}
		},
		AVG_RATING {
			@Override
			public final String toString() {
				return "avgrating";
			}
		},
		NUM_RATINGS {
			@Override
			public final String toString() {
				return "numratings";
			}
		},
		NUM_COMMENTS {
			@Override
			public final String toString() {
				return "numcomments";
			}
		},
		NUM_VIEWS {
			@Override
			public final String toString() {
				return "numviews";
			}
		}
	};

	/**
	 * Exact, case-sensitive match. The text must not be null.
	 */
	private static ItemType parseItemType(String s) {
		if (s.equals("Web Map"))
			return ItemType.WEB_MAP;
		else if (s.equals("Feature Collection"))
			return ItemType.FEATURE_COLLECTION;
		else
			return null;
	}

	ItemType type;
	String itemId;
	String itemName;
	String itemType;
	String ownerName;
	User owner;
	Date uploaded;
	Date modified;
	String guid;
	String name;
	String title;
	List keywords;
	String description;
	List tags;
	String snippet;
	String thumbnailPath;
	byte[] thumbnailData;
	String documentation;
	Envelope extent;
	SpatialReference spatialReference;
	String licenseInfo;
	String url;
	String access;
	String accessInformation;
	int numComments;
	int numRatings;
	int numViews;
	int size;
	float avgRating;

	Catalog catalog;

	public Item() {
	}

	private String mcsAddress;

	/**
	 * Numeric counters, size, avgRating and mcsAddress keep their values. Once the catalog is
	 * cleared, getThumbnail has no catalog to request from.
	 */
	public void clear() {
		thumbnailData = null;
		licenseInfo = null;
		itemId = null;
		itemName = null;
		itemType = null;
		ownerName = null;
		owner = null;
		uploaded = null;
		modified = null;
		guid = null;
		name = null;
		title = null;
		keywords = null;
		description = null;
		tags = null;
		snippet = null;
		thumbnailPath = null;
		thumbnailData = null;
		documentation = null;
		extent = null;
		spatialReference = null;
		licenseInfo = null;
		url = null;
		access = null;
		type = null;
		catalog = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.esri.core.internal.catalog.PageableResultType#compare(com.esri.core
	 * .internal.catalog.PageableResultType)
	 */
	@Override
	public int compare(PageableResultType other) {
		// Orders by upload time. Both items must have an uploaded date.
		Date otherDate = ((Item) other).uploaded;
		if (this.uploaded.before(otherDate))
			return -1;
		else if (this.uploaded.after(otherDate))
			return 1;
		else
			return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.esri.core.internal.catalog.PageableResultType#fromJson(org.codehaus
	 * .jackson.JsonParser, com.esri.core.internal.catalog.Filter,
	 * com.esri.core.internal.catalog.Catalog)
	 */
	@Override
	public boolean fromJson(JsonParser jp, Filter filter, Catalog catalog) throws JsonParseException, IOException {
		// The parser must already be on the item's opening brace, since no check is made here.
		this.catalog = catalog;

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String s = jp.getCurrentName();
			jp.nextToken();
			if (s.equals("id"))
				itemId = jp.getText();
			else if (s.equals("item"))
				itemName = jp.getText();
			else if (s.equals("itemType"))
				itemType = jp.getText();
			else if (s.equals("owner"))
				ownerName = jp.getText();
			else if (s.equals("uploaded")) {
				// Accepts milliseconds as a string or a number. "1000" and 1000 both give one
				// second after the epoch. Any other token leaves the field unchanged.
				if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
					uploaded = new Date(new Long(jp.getText()).longValue());
				} else if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
					uploaded = new Date(jp.getLongValue());
				}

			} else if (s.equals("modified")) {
				if (jp.getCurrentToken() == JsonToken.VALUE_STRING)
					modified = new Date(new Long(jp.getText()).longValue());
				else if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
					modified = new Date(jp.getLongValue());
				}
			} else if (s.equals("guid"))
				guid = jp.getText();
			else if (s.equals("name"))
				name = jp.getText();
			else if (s.equals("title"))
				title = jp.getText();
			else if (s.equals("type"))
				type = parseItemType(jp.getText());
			else if (s.equals("typeKeywords")) {
				keywords = new ArrayList();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					keywords.add(jp.getText());
				}
			} else if (s.equals("description"))
				description = jp.getText();
			else if (s.equals("tags")) {
				tags = new ArrayList();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					tags.add(jp.getText());
				}
			} else if (s.equals("snippet"))
				snippet = jp.getText();
			else if (s.equals("thumbnail"))
				thumbnailPath = jp.getText();
			else if (s.equals("documentation"))
				documentation = jp.getText();
			else if (s.equals("extent")) {
				// A JSON null reads as the text "null". Otherwise the parser is on the outer
				// array.
				if (jp.getText().equals("null"))
					extent = null;
				else {
					// extent is read as [[xmin, ymin], [xmax, ymax]]
					jp.nextToken();
					try {
						double xmin;
						double ymin;
						double xmax;
						double ymax;
						// For [[-10, -5], [10, 5]] this builds Envelope(-10, -5, 10, 5). The
						// parser ends on the outer ']', so the main loop's next step reads the
						// following field name.
						if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
							jp.nextToken();
							xmin = jp.getDoubleValue();
							jp.nextToken();
							ymin = jp.getDoubleValue();
							jp.nextToken(); // ]
							jp.nextToken(); // [
							jp.nextToken();
							xmax = jp.getDoubleValue();
							jp.nextToken();
							ymax = jp.getDoubleValue();
							jp.nextToken(); // ]
							jp.nextToken(); // ]
							extent = new Envelope(xmin, ymin, xmax, ymax);
						}
					} catch (JsonParseException e) {
						// On a parse error the extent keeps its earlier value.
						System.err.println("Error occurred while parsing the extent field of this Item : " + itemId);
					}
				}

			} else if (s.equals("spatialReference")) {
				// either a numeric wkid or a string; the number is tried first
				String k = jp.getText();
				// A numeric value reads as its digit text, so 3857 parses to wkid 3857. Text that
				// is not a number is passed to SpatialReference.create as a string.
				if (k == null || k.equals("null"))
					spatialReference = null;
				else {
					try {
						int wkid = Integer.parseInt(k);
						spatialReference = SpatialReference.create(wkid);
					} catch (NumberFormatException en) {
						try {
							spatialReference = SpatialReference.create(jp.getText());
						} catch (Exception et) {
							System.err.println("Unable to construct spatial reference from " + jp.getText());
						}
					}
				}
			} else if (s.equals("accessInformation"))
				accessInformation = jp.getText();
			else if (s.equals("licenseInfo"))
				licenseInfo = jp.getText();
			else if (s.equals("url"))
				url = jp.getText();
			else if (s.equals("access"))
				access = jp.getText();
			else if (s.equals("size"))
				size = jp.getIntValue();
			else if (s.equals("numComments"))
				numComments = jp.getIntValue();
			else if (s.equals("numRatings"))
				numRatings = jp.getIntValue();
			else if (s.equals("avgRating"))
				avgRating = jp.getFloatValue();
			else if (s.equals("numViews"))
				numViews = jp.getIntValue();
			else
				jp.skipChildren();

		}

		// Accepted when there is no filter or the type matches the filter's type. An unrecognised
		// type is null and matches only a filter whose type is null.
		return filter == null || this.type == filter.itemType;
	}

	/**
	 * Gets the access level for this item
	 * 
	 * @return the access
	 */
	public String getAccess() {
		return access;
	}

	/**
	 * Gets the Item's average rating.
	 * 
	 * @return the avgRating
	 */
	public float getAvgRating() {
		return avgRating;
	}

	/**
	 * Gets the description of the item.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Gets the documentation of the item.
	 * 
	 * @return the documentation
	 */
	public String getDocumentation() {
		return documentation;
	}

	/**
	 * Gets the extent of the item.
	 * 
	 * @return envelope describing the extent of item. Null if the extent of
	 *         item is not known.
	 */
	public Envelope getExtent() {
		return extent;
	}

	/**
	 * Gets the GUID of the item.
	 * 
	 * @return the GUID
	 */
	public String getGuid() {
		return guid;
	}

	/**
	 * Gets the item id.
	 * 
	 * @return the unique identifier
	 */
	public String getId() {
		return itemId;
	}

	/**
	 * Gets the keywords.
	 * 
	 * @return the keywords
	 */
	public List getKeywords() {
		return keywords;
	}

	/**
	 * Gets licensing information, if any, for this item, as HTML.
	 * 
	 * @return the licensing information if exist, null otherwise.
	 */
	public String getLicenseInfoHtml() {
		return licenseInfo;
	}

	/**
	 * @return the mcsAddress
	 */
	public String getMCSAddress() {
		return mcsAddress;
	}

	/**
	 * Gets the modified date.
	 * 
	 * @return the modified date
	 */
	public Date getModifiedDate() {
		return modified;
	}

	/**
	 * Gets the name of the item.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the number of comments to the item.
	 * 
	 * @return the number of comments
	 */
	public int getNumComments() {
		return numComments;
	}

	/**
	 * Gets the total number of ratings of the item.
	 * 
	 * @return the total number of ratings
	 */
	public int getNumRatings() {
		return numRatings;
	}

	/**
	 * Gets the number of times the item has been viewed.
	 * 
	 * @return the number of views
	 */
	public int getNumViews() {
		return numViews;
	}

	/**
	 * Gets the owner of the Item. Not implemented; always throws
	 * CatalogException.
	 * 
	 * @return the owner
	 * @throws CatalogException
	 */
	public User getOwner() throws CatalogException {
		throw new CatalogException("Not implemeted yet");
	}

	/**
	 * Gets the owner account name.
	 * 
	 * @return the owner's account
	 */
	public String getOwnerName() {
		return ownerName;
	}

	/**
	 * Gets the item size.
	 * 
	 * @return the size
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Gets the short description of the item.
	 * 
	 * @return the short description
	 */
	public String getSnippet() {
		return snippet;
	}

	/**
	 * Gets the spatial reference.
	 * 
	 * @return the spatial reference
	 */
	public SpatialReference getSpRef() {
		return spatialReference;
	}

	/**
	 * Gets tags list of the item.
	 * 
	 * @return the tags list
	 */
	public List getTags() {
		return tags;
	}

	/**
	 * Gets the thumbnail of the item.
	 * 
	 * @return the thumbnail data. returns null if failed to execute http
	 *         request and read returned data.
	 */
	public byte[] getThumbnail() {
		try {
			if (thumbnailData == null) {
				// Items use the content path and send the catalog credentials, unlike group
				// thumbnails. On failure the data stays null and the next call retries.
				String url = catalog.getUrl() + "/content/items/" + this.itemId + "/info/" + thumbnailPath;

				HashMap queryParams = new HashMap();
				if (catalog.getUserToken() != null) {
					queryParams = new HashMap();
					queryParams.put("token", catalog.getUserToken());
				}
		
				thumbnailData = HttpRequestHandler.getBytesWithCredentials(url, queryParams, catalog.getCredentials());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return thumbnailData;
	}

	/**
	 * Gets the thumbnail data of the item only if it been created or loaded
	 * using the method getThumbnail().
	 * 
	 * @return the thumbnail data.
	 */
	public byte[] getThumbnailIfExists() {
		// Never makes a request. Returns null until getThumbnail has succeeded.
		return thumbnailData != null ? thumbnailData : null;
	}

	/**
	 * Gets the title of the item.
	 * 
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Gets the type. {@link ItemType}
	 * 
	 * @return the type
	 */
	public ItemType getType() {
		return type;
	}

	/**
	 * Gets the uploaded time.
	 * 
	 * @return the uploaded time
	 */
	public Date getUploaded() {
		return uploaded;
	}

	/**
	 * Gets the url of the item.
	 * 
	 * @return the URL
	 */
	public URL getUrl() {
		// Builds a new URL on each call. A missing or malformed url gives null.
		try {
			if (this.url != null)
				return new URL(this.url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @param mcsAddress
	 *            the mcsAddress to set
	 */
	public void setMCSAddress(String mcsAddress) {
		this.mcsAddress = mcsAddress;
	}
}
