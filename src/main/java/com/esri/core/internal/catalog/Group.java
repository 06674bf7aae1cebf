package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.JsonRequestHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Group read from a JSON description. Owner, admins, members and thumbnail are fetched over the
 * network the first time their getter runs, then cached.
 */
public class Group implements PageableResultType {
    /**
     * The sort fields for groups; {@code toString()} gives the field name.
     */
    public enum SortField {
	TITLE {
	    @Override
	    public final String toString() {
		return "title";
	    }
	},
	OWNER {
	    @Override
	    public final String toString() {
		return "owner";
	    }
	},
	CREATED {
	    @Override
	    public final String toString() {
		return "created";
	    }
	}
    };

    private String groupId;
    private String title;
    private boolean organization;
    private boolean publicGroup;
    private boolean invitationOnly;
    private String description;
    private String snippet;
    private List tags;
    private String phone;
    private String featuredItemsId;
    private String thumbnail;
    private byte[] thumbnailData;
    private Date createdDate;
    private Date modifiedDate;
    private Catalog catalog;
    private String ownerName;
    private User owner;
    private List admins;
    private List members;

    protected Group() {
    }

    /**
     * Returns null on any failure, so callers must check the result. The token is sent only when
     * the catalog has one.
     */
    private User loadUser(String userName) {
	try {
	    HashMap queryParams = null;
	    if (catalog.getUserToken() != null) {
		queryParams = new HashMap();
		queryParams.put("token", catalog.getUserToken());
	    }
	    JsonParser jp = JsonRequestHandler.getJsonParser(catalog.getUrl() + "/sharing/community/users/" + userName, queryParams, null);

	    User u = new User();
	    if (!u.fromJson(jp, null, catalog))
		return null;

	    return u;
	} catch (Exception e) {
	    return null;
	}
    }

    /**
     * Reads the owner name and the admin and user name lists, then loads each user with its own
     * request. A name whose user fails to load is dropped without notice.
     */
    private void loadMembers() {
	try {
	    HashMap queryParams = null;
	    if (catalog.getUserToken() != null) {
		queryParams = new HashMap();
		queryParams.put("token", catalog.getUserToken());
	    }
	    JsonParser jp = JsonRequestHandler.getJsonParser(catalog.getUrl() + "/sharing/community/groups/" + this.groupId + "/users",
		    queryParams, null);

	    List admins = new ArrayList();
	    List members = new ArrayList();

	    // Each pass reads a field name and then steps onto its value. Array values are read to
	    // their closing bracket so the loop resumes at the next field.
	    while (jp.nextToken() != JsonToken.END_OBJECT) {
		String name = jp.getCurrentName();
		jp.nextToken();
		if (name.equals("owner")) {
		    // Overwrites the owner name taken from the group description.
		    ownerName = jp.getText();
		} else if (name.equals("admins")) {
		    while (jp.nextToken() != JsonToken.END_ARRAY) {
			admins.add(jp.getText());
		    }
		} else if (name.equals("users")) {
		    while (jp.nextToken() != JsonToken.END_ARRAY) {
			members.add(jp.getText());
		    }
		}

	    }

	    // Both lists are assigned only after the response parsed, so a failed request leaves them
	    // null and the next getter call tries again.
	    this.admins = new ArrayList();
	    this.members = new ArrayList();

	    Iterator iter = admins.iterator();
	    while (iter.hasNext()) {
		User u = loadUser((String) iter.next());
		if (u != null)
		    this.admins.add(u);
	    }
	    iter = members.iterator();
	    while (iter.hasNext()) {
		User u = loadUser((String) iter.next());
		if (u != null)
		    this.members.add(u);
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	}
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
	// Orders by created date. Both groups must have a created date, or the comparison fails.
	Date otherDate = ((Group) other).createdDate;
	if (createdDate.before(otherDate))
	    return -1;
	else if (createdDate.after(otherDate))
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
    public boolean fromJson(JsonParser jp, Filter filter, Catalog catalog) {
	// Returns false only when the parser is not at the start of an object. A parse error is
	// printed and still returns true, keeping a partly filled group. The filter is not used.
	if (jp.getCurrentToken() != JsonToken.START_OBJECT)
	    return false;
	this.catalog = catalog;

	try {
	    while (jp.nextToken() != JsonToken.END_OBJECT) {
		String s = jp.getCurrentName();
		jp.nextToken();
		if (s.equals("id"))
		    groupId = jp.getText();
		else if (s.equals("title"))
		    title = jp.getText();
		else if (s.equals("isOrganization"))
		    organization = jp.getBooleanValue();
		else if (s.equals("isPublic"))
		    publicGroup = jp.getBooleanValue();
		else if (s.equals("isInvitationOnly"))
		    invitationOnly = jp.getBooleanValue();
		else if (s.equals("owner"))
		    ownerName = jp.getText();
		else if (s.equals("description"))
		    description = jp.getText();
		else if (s.equals("snippet"))
		    snippet = jp.getText();
		else if (s.equals("tags")) {
		    // Replaces any earlier tag list rather than appending to it.
		    tags = new ArrayList();
		    while (jp.nextToken() != JsonToken.END_ARRAY) {
			tags.add(jp.getText());
		    }
		} else if (s.equals("phone"))
		    phone = jp.getText();
		else if (s.equals("featuredItemsId"))
		    featuredItemsId = jp.getText();
		else if (s.equals("thumbnail"))
		    thumbnail = jp.getText();
		else if (s.equals("created"))
		    createdDate = new Date(jp.getLongValue());
		else if (s.equals("modified"))
		    modifiedDate = new Date(jp.getLongValue());
		else if (s.equals("userMembership")) {
		    // This value is an object. Skipping it keeps its inner fields from being read as group
		    // fields, and keeps its closing brace from ending the loop early.
		    jp.skipChildren();
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return true;
    }

    /**
     * Gets the group administrators.
     * 
     * @return the list of group administrators.
     */
    public List getAdmins() {
	// One request fills both admins and members.
	if (admins == null)
	    loadMembers();
	return admins;
    }

    /**
     * Gets the created date.
     * 
     * @return the created date
     */
    public Date getCreatedDate() {
	return createdDate;
    }

    /**
     * Gets the description.
     * 
     * @return the description
     */
    public String getDescription() {
	return description;
    }

    /**
     * Gets the id of the featured item of the group.
     * 
     * @return the featured item id
     */
    public String getFeaturedItemId() {
	return featuredItemsId;
    }

    /**
     * Gets the id of the group.
     * 
     * @return the id
     */
    public String getId() {
	return groupId;
    }

    /**
     * Gets the items of the specified type from the group. Available types:
     * {@link com.esri.core.internal.catalog.Item.ItemType#FEATURE_COLLECTION}
     * and {@link com.esri.core.internal.catalog.Item.ItemType#WEB_MAP}
     * 
     * @param type
     *            the specified type ( Item.ItemType ) to search for. If type is
     *            null the search is not restricted by type.
     * @return the items of a type from the group
     * @throws CatalogException
     */
    public ResultCursor getItems(Item.ItemType type) throws CatalogException {
	String url = catalog.getUrl() + "/sharing/search";

	HashMap queryParams = new HashMap();

	try {
	    if (catalog.getUserToken() != null)
		queryParams.put("token", catalog.getUserToken());

	    // For WEB_MAP the query becomes group:<id> AND itemtype:"text" AND type:(+"web map"
	    // -"feature collection" -"web mapping application" ... -"Symbol Set"). A null type leaves
	    // only the group and itemtype terms.
	    String query = "group:" + this.groupId + " AND itemtype:\"text\"";
	    if (type != null) {
		if (type == Item.ItemType.WEB_MAP) {
		    query += " AND type:(+\"web map\" -\"feature collection\"";
		} else if (type == Item.ItemType.FEATURE_COLLECTION) {
		    query += " AND type:(+\"feature collection\" -\"web map\"";
		}
		
		// The branch above opens the parenthesis and this line closes it. ItemType has only two
		// values, so one branch always runs.
		query += " -\"web mapping application\" -\"mobile application\" -\"code attachment\" " +
			"-\"featured items\" -\"feature collection template\" -\"Symbol Set\")";
	    }
	    queryParams.put("q", query);

	    JsonParser jp = JsonRequestHandler.getJsonParser(url, queryParams, null);

	    // The cursor keeps this map and writes "start" into it for later pages.
	    return new ResultCursor(catalog, url, queryParams, jp, com.esri.core.internal.catalog.Item.class, null);

	} catch (Exception e) {
	    throw new CatalogException(
		    "Error occurred in obtaining items stored in the Group " + e.getCause());
	}
    }

    /**
     * Gets the group members.
     * 
     * @return the the list of group members.
     */
    public List getMembers() {
	if (members == null)
	    loadMembers();
	return members;
    }

    /**
     * Gets the modified date.
     * 
     * @return the modified date
     */
    public Date getModifiedDate() {
	return modifiedDate;
    }

    /**
     * Gets the owner.
     * 
     * @return the owner
     */
    public User getOwner() {
	// A failed load leaves the owner null, so the next call tries again. testAndSetOwner can fill
	// the owner without a request.
	if (owner == null)
	    owner = loadUser(ownerName);
	return owner;
    }

    /**
     * Gets the phone number of the group.
     * 
     * @return the phone number
     */
    public String getPhone() {
	return phone;
    }

    /**
     * Gets the snippet, a short summary of the group.
     * 
     * @return the snippet
     */
    public String getSnippet() {
	return snippet;
    }

    /**
     * Gets the tags of the group.
     * 
     * @return the tags
     */
    public List getTags() {
	return tags;
    }

    /**
     * Gets the thumbnail for the group.
     * 
     * @return the thumbnail content
     */
    public byte[] getThumbnail() {
	try {
	    if (thumbnailData == null) {
		// The thumbnail file name from the JSON is appended to the group info path. On failure the
		// data stays null and the next call retries.
		String url = catalog.getUrl() + "/sharing/community/groups/" + this.groupId + "/info/" + thumbnail;
		HashMap queryParams = new HashMap();
		if (catalog.getUserToken() != null) {
		    queryParams = new HashMap();
		    queryParams.put("token", catalog.getUserToken());
		}

		thumbnailData = HttpRequestHandler.getBytes(url, queryParams);

	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return thumbnailData;
    }

    /**
     * Gets the title of the group.
     * 
     * @return the title
     */
    public String getTitle() {
	return title;
    }

    /**
     * Checks if group is invitation only.
     * 
     * @return true, if group is invitation only
     */
    public boolean isInvitationOnly() {
	return invitationOnly;
    }

    /**
     * Checks if group is created for the organization.
     * 
     * @return true, if group is created for the organization.
     */
    public boolean isOrganization() {
	return organization;
    }

    /**
     * Checks if the group is public.
     * 
     * @return true, if group is public
     */
    public boolean isPublic() {
	return publicGroup;
    }

    /**
     * Sets the owner only when the user name matches the owner name. The user must not be null.
     */
    protected void testAndSetOwner(User u) {
	if (u.getUserName().equals(ownerName))
	    owner = u;
    }

}
