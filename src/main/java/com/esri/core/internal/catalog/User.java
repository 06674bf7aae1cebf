/*
 * Holds one catalog user account read from a JSON object and serves its fields through getters.
 * fromJson fills the fields in one pass over the parser and stores the catalog, which getThumbnail
 * later uses to build the image URL and the token, so fromJson must run before getThumbnail.
 * Nested group objects become Group instances tied back to this user, and getDefaultGroup picks
 * among them by the stored default group id. The thumbnail bytes and the default group are looked
 * up on first call and then kept.
 */
package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.HttpRequestHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class represents a user and is part of the {@link Catalog} functionality.
 */
public class User implements PageableResultType {

	/**
	 * Sort keys whose toString gives the field name as it appears in the JSON; for example,
	 * CREATED prints as created.
	 */
	public enum SortField {
		USER_NAME {
			@Override
			public final String toString() {
				return "username";
			}
		}, CREATED {
			@Override
			public final String toString() {
				return "created";
			}
		}
	}

	/**
	 * Instances are made within the package or by subclasses, then filled by fromJson.
	 */
	protected User() {
	}

	/**
	 * Orders users by creation date, earlier first: a user created a day before other gives -1,
	 * and equal instants give 0. The cast assumes other is a User.
	 */
	@Override
	public int compare(PageableResultType other) {
		if (created.before(((User) other).created)) {
			return -1;
		} else if (created.after(((User) other).created)) {
			return 1;
		}

		return 0;
	}

	/**
	 * Set by fromJson and read by getThumbnail for the server URL and token.
	 */
	private Catalog catalog;

	private String userName;
	private String fullName;
	private String preferredView;
	private String description;
	private String email;
	private String privacy;
	private String organization;
	/**
	 * Thumbnail bytes, fetched on the first getThumbnail call; thumbnailName holds the file name
	 * taken from the JSON.
	 */
	private byte[] thumbnail;

	private long storageQuota;
	private long storageUsage;
	private List tags;
	private String defaultGroupId;
	private Group defaultGroup;
	private Date created;
	private Date modified;
	private String thumbnailName;
	private List groups;
	private List clientApps;

	@Override
	public boolean fromJson(JsonParser parser, Filter filter, final Catalog catalog) {
		this.catalog = catalog;

		try {
			JsonToken jt;
			// Each pass starts on a field name, and nextToken then moves onto its value, so every
			// branch reads the value at the current token. The loop ends at the END_OBJECT that
			// closes this user.
			while ((jt = parser.nextToken()) != JsonToken.END_OBJECT) {
				String curName = parser.getCurrentName();

				parser.nextToken();
				if (curName.equals("username")) {
					userName = parser.getText();
				} else if (curName.equals("fullName")) {
					fullName = parser.getText();
				} else if (curName.equals("preferredView")) {
					preferredView = parser.getText();
				} else if (curName.equals("clientApps")) {
					final String clientAppsStr = parser.getText();
					clientApps = new ArrayList();
					// The value is one comma-separated string, and StringTokenizer drops empty
					// pieces, so "a,,b" gives [a, b].
					StringTokenizer st = new StringTokenizer(clientAppsStr, ",");
					while (st.hasMoreTokens()) {
						clientApps.add(st.nextToken());
					}
				} else if (curName.equals("defaultGroupId")) {
					defaultGroupId = parser.getText();
				} else if (curName.equals("description")) {
					description = parser.getText();
				} else if (curName.equals("email")) {
					email = parser.getText();
				} else if (curName.equals("privacy")) {
					privacy = parser.getText();
				} else if (curName.equals("storageUsage")) {
					storageUsage = parser.getLongValue();
				} else if (curName.equals("storageQuota")) {
					storageQuota = parser.getLongValue();
				} else if (curName.equals("organization")) {
					organization = parser.getText();
				} else if (curName.equals("tags")) {
					tags = new ArrayList();
					// Step off START_ARRAY and collect each element's text until END_ARRAY.
					jt = parser.nextToken();
					while (jt != JsonToken.END_ARRAY) {
						tags.add(parser.getText());
						jt = parser.nextToken();
					}
				} else if (curName.equals("thumbnail")) {
					thumbnailName = parser.getText();
				} else if (curName.equals("created")) {
					created = new Date(parser.getLongValue());
				} else if (curName.equals("modified")) {
					modified = new Date(parser.getLongValue());
				} else if (curName.equals("groups")) {
					// The list is created only once, so a second groups key appends to the first.
					if (groups == null) {
						groups = new ArrayList();
					}

					jt = parser.nextToken();
					while (jt != JsonToken.END_ARRAY) {
						Group group = new Group();
						group.fromJson(parser, null, catalog);
						group.testAndSetOwner(this);

						groups.add(group);
						jt = parser.nextToken();
					}

				} else {
					System.err.println("Skipping " + curName);
					// skipChildren jumps past a nested object or array value so that the next
					// token is the following field name; a scalar value needs no skipping.
					parser.skipChildren();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		// A parse failure is printed and returns false, leaving the fields read so far.
		return true;
	}

	/**
	 * Returns client apps.
	 *
	 * @return list of clients apps
	 */
	public List getClientApps()
	{
		return clientApps;
	}

	/**
	 * Returns date of creation.
	 * 
	 * @return date of creation.
	 */
	public Date getCreated()
	{
		return created;
	}

	/**
	 * Returns default group.
	 * 
	 * @return default group.
	 */
	public Group getDefaultGroup()
	{
		// Resolved on first call by matching each group's id against defaultGroupId. With several
		// matches the last one wins, and the result is kept for later calls; it stays null while
		// no group matches.
		if (defaultGroup == null && groups != null && groups.size() > 0) {
			for (Iterator iter = groups.iterator(); iter.hasNext();) {
				Group group = (Group) iter.next();
				if (group.getId().equals(defaultGroupId)) {
					defaultGroup = group;
				}
			}
		}
		return defaultGroup;
	}

	/**
	 * Returns description.
	 * 
	 * @return description.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Returns email.
	 * 
	 * @return email.
	 */
	public String getEmail()
	{
		return email;
	}

	/**
	 * Returns full name.
	 * 
	 * @return full name.
	 */
	public String getFullName()
	{
		return fullName;
	}

	/**
	 * Returns groups.
	 * 
	 * @return groups.
	 */
	public List getGroups()
	{
		return groups;
	}

	/**
	 * Returns modified date.
	 * 
	 * @return modified date.
	 */
	public Date getModifiedDate()
	{
		return modified;
	}

	/**
	 * Returns organization.
	 * 
	 * @return organization.
	 */
	public String getOrganization()
	{
		return organization;
	}

	/**
	 * Returns preferred view.
	 * 
	 * @return preferred view.
	 */
	public String getPreferredView()
	{
		return preferredView;
	}

	/**
	 * Returns privacy.
	 * 
	 * @return privacy.
	 */
	public String getPrivacy()
	{
		return privacy;
	}

	/**
	 * Returns storage quota.
	 * 
	 * @return storage quota.
	 */
	public long getStorageQuota()
	{
		return storageQuota;
	}

	/**
	 * Returns storage usage.
	 * 
	 * @return storage usage.
	 */
	public long getStorageUsage()
	{
		return storageUsage;
	}

	/**
	 * Returns tags.
	 * 
	 * @return tags.
	 */
	public List getTags()
	{
		return tags;
	}

	/**
	 * Returns thumbnail image.
	 * 
	 * @return thumbnail.
	 */
	public byte[] getThumbnail()
	{
		try {
			if (thumbnail == null) {
				// The URL has the form catalog url + /sharing/community/users/ + userName + /info/
				// + thumbnailName.
				String oUrl = catalog.getUrl() + "/sharing/community/users/" + userName + "/info/" + thumbnailName;

				Map hash = new java.util.HashMap();
				final String token = catalog.getUserToken();
				// The token is sent as a request parameter only when the catalog has one.
				if (token != null) {
					hash = new java.util.HashMap();
					hash.put("token", token);
				}

				thumbnail = HttpRequestHandler.getBytes(oUrl, hash);
			}
		} catch (Exception ex) {
			// A failed download is printed and leaves thumbnail null, so the next call tries
			// again.
			ex.printStackTrace();
		}

		return thumbnail;
	}

	/**
	 * Returns user name.
	 * 
	 * @return user name.
	 */
	public String getUserName()
	{
		return userName;
	}
}
