package com.esri.core.portal;

import com.esri.core.internal.tasks.ags.PortalFetchThumbnail;
import com.esri.core.internal.tasks.ags.PortalFetchUser;
import com.esri.core.internal.tasks.ags.PortalFetchUserContent;
import com.esri.core.internal.tasks.ags.PortalResponseHandler;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.util.TextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A PortalUser is an object that represents a user within an organization.
 */
public class PortalUser {

        /**
         * Only package code creates users, normally through fromJson.
         */
        PortalUser(Portal portal) {

                this.portal = portal;
        }

        /**
         * Builds <sharing url>/community/users/<username>/info/<thumbnail>, e.g.
         * .../community/users/jdoe/info/photo.png. Returns null if any step throws, including
         * findSharingUrl.
         */
        private final String buildInfoUrl()
        {
                try
                {
                        return ((this.portal.findSharingUrl() + "/community/users/") + this.username + "/info/") + this.thumbnailFileName;
                } catch (Exception e)        {
                        return null;
                }
        }

	/**
	 * Generates a portal user object from parser token stream.
	 * 
	 * @param parser A JsonParser.
	 * @param portal The portal from which this user was fetched.
	 * @return A PortalUser on success or null on failure.
	 * @throws IOException
	 */
	public static PortalUser fromJson(JsonParser parser, Portal portal) throws IOException {
		// Returns null when the parser is not at the start of an object. Fields missing from the
		// JSON keep their defaults: null, or 0 for the timestamps.
		if (!JsonUtils.isStartObject(parser))
			return null;

		PortalUser user = new PortalUser(portal);

		// Lets strings containing raw control characters parse instead of failing.
		parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);

		while (parser.nextToken() != JsonToken.END_OBJECT) {

			String name = parser.getCurrentName();

			// Moves from the field name to its value, so each branch reads the value token.
			parser.nextToken();

			if (name.equals("created"))
				user.created = parser.getLongValue();
			else if(name.equals("email"))
				user.email = parser.getText();
			else if (name.equals("fullName"))
				user.fullName = parser.getText();
			else if (name.equals("groups")) {
				user.groups = new ArrayList<PortalGroup>();
				// Each element token is handed to PortalGroup.fromJson, which has to consume the
				// whole element before the loop advances.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					PortalGroup group = PortalGroup.fromJson(parser, portal);
					user.groups.add(group);
				}
			} else if (name.equals("modified")) {
				user.modified = parser.getLongValue();
			} else if (name.equals("tags")) {
				user.tags = new ArrayList<String>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					String tag = parser.getText();
					user.tags.add(tag);
				}
			} else if (name.equals("thumbnail")) {
				user.thumbnailFileName = parser.getText();
			} else if (name.equals("username")) {
				user.username = parser.getText();
			} else if (name.equals("access")) {
				String accessString = parser.getText();
				user.access = PortalAccess.fromString(accessString, portal.isPreVersion162());

			// If this is organization user 
			} else if (name.equals("role")) {
				String roleStr = parser.getText();
				// The role is lower-cased because PortalUserRole matches its lower-case values
				// exactly. An empty role leaves role null.
				if (TextUtil.isNotEmpty(roleStr))
					user.role = PortalUserRole.fromString(roleStr.toLowerCase());

			// if an organization user object
			} else if(name.equals("orgId") || name.equals("accountid")) {
				// Both keys fill the same field. If both appear, the later one wins.
				user.organizationId = parser.getText();

			} else
				parser.skipChildren();
		}
		return user;
	}

	/**
	 * Creates a new instance of PortalUser by accessing the underlying portal.
	 * @param portal   The portal to look in for the user.
	 * @param username The username for the user.
	 * @return A PortalUser object.
	 * @throws IOException
	 */
	public static PortalUser newInstance(Portal portal, String username)
			throws IOException {

		PortalResponseHandler handler = new PortalResponseHandler(portal);

		PortalFetchUser task;

		task =new PortalFetchUser(handler, portal.findSharingUrl(), username, portal.credentials);

		return task.execute();
	}

	List groups;
	long created;
	List tags;
	long modified;
	String username;
	String fullName;
	String thumbnailFileName;
	String email;
	PortalAccess access;
	PortalUserRole role = null;
	String organizationId;

	final Portal portal;

	/**
	 * Compares this PortalUser to the given object.
	 * @param obj A Java object to compare this object too.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is used, so an instance of a subclass never equals a PortalUser.
		if (getClass() != obj.getClass())
			return false;
		PortalUser other = (PortalUser) obj;
		if (access != other.access)
			return false;
		if (created != other.created)
			return false;
		if (email == null) {
			if (other.email != null)
				return false;
		} else if (!email.equals(other.email))
			return false;
		if (fullName == null) {
			if (other.fullName != null)
				return false;
		} else if (!fullName.equals(other.fullName))
			return false;
		if (groups == null) {
			if (other.groups != null)
				return false;
		} else if (!groups.equals(other.groups))
			return false;
		if (modified != other.modified)
			return false;
		if (organizationId == null) {
			if (other.organizationId != null)
				return false;
		} else if (!organizationId.equals(other.organizationId))
			return false;
		// Portals are compared by URL only, matching hashCode.
		if (portal == null) {
			if (other.portal != null)
				return false;
		} else if (!portal.getUrl().equals(other.portal.getUrl()))
			return false;
		if (role != other.role)
			return false;
		if (tags == null) {
			if (other.tags != null)
				return false;
		} else if (!tags.equals(other.tags))
			return false;
		if (thumbnailFileName == null) {
			if (other.thumbnailFileName != null)
				return false;
		} else if (!thumbnailFileName.equals(other.thumbnailFileName))
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		return true;
	}

	/**
	 * Gets the content for the user in the portal.
	 * 
	 * @return the content for the user in the portal.
	 * @throws IOException
	 */
	public PortalUserContent fetchContent() throws IOException {
		return this.fetchContentInFolder(null);
	}

	/**
	 * @param folderIdentifier The actual folder name or ID.
	 * @return the content for the user in the folder and portal.
	 * @throws IOException
	 */
	public PortalUserContent fetchContentInFolder(String folderIdentifier)
			throws IOException {

		// With no username, null is returned and no request is made. fetchContent passes a null
		// folderIdentifier.
		PortalUserContent content = null;

		if (username != null && !"".equals(username)) {
			PortalResponseHandler handler = new PortalResponseHandler(
					portal);

			PortalFetchUserContent task = null;
			task =new PortalFetchUserContent(
									handler,
									portal.findSharingUrl(),
									username,
									folderIdentifier,
                                                                        portal.credentials);

			content = task.execute();
		}

		return content;
	}

	/**
	 * Gets the binary array content of this portal user's thumbnail.
	 * 
	 * @return containing the binary content of the portal user's thumbnail.
	 */
	public byte[] fetchThumbnail() {

	// No request is made for a missing or blank file name, or for the literal text "null". That
	// text is what getText returns for a JSON null.
	if ((thumbnailFileName == null) || (thumbnailFileName.trim().length() == 0) ||
			"null".equalsIgnoreCase(thumbnailFileName)) {

			return null;
		}

		PortalFetchThumbnail task = new PortalFetchThumbnail(buildInfoUrl(), portal.credentials);
		return task.execute();
	}

	/**
	 * @return the user objects PortalAccess level for the portal.
	 */
	public PortalAccess getAccess() {
		return access;
	}

	public long getCreated() {
		return created;
	}

	/**
	 * @return the Portal user's email address.
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @return the Portal user's fullname.
	 */
	public String getFullName() {
		return fullName;
	}

	/**
	 * @return a list of of the groups the user belongs to in the Portal.
	 */
	public List getGroups() {
		return groups;
	}

	/**
	 * @return the time the information associated with the user object was last
	 *         modified
	 */
	public long getModified() {
		return modified;
	}

	/**
	 * @return the Portal Organization ID for the logged in user.
	 */
	public String getOrganizationId() {
		return organizationId;
	}

	/**
	 * @return the Portal object to which the user belongs.
	 */
	public Portal getPortal() {
		return portal;
	}

	/**
	 * Gets the role of the organization user.
	 * @return the role of the organization user.
	 */
	public PortalUserRole getRole() {
		return role;
	}

	/**
	 * @return a list of the tags of the user.
	 */
	public List getTags() {
		return tags;
	}

	/**
	 * @return the name of the file containing the user's thumbnail.
	 */
	public String getThumbnailFileName() {
		return thumbnailFileName;
	}

	/**
	 * @return the username of the user requested from the portal.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Generates a hash code for this user.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((access == null) ? 0 : access.hashCode());
		// Folds the high 32 bits into the low ones, the same way Long.hashCode does.
		result = prime * result + (int) (created ^ (created >>> 32));
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		result = prime * result + ((fullName == null) ? 0 : fullName.hashCode());
		result = prime * result + ((groups == null) ? 0 : groups.hashCode());
		result = prime * result + (int) (modified ^ (modified >>> 32));
		result = prime * result
				+ ((organizationId == null) ? 0 : organizationId.hashCode());
		// Uses the portal URL so hashCode stays consistent with equals.
		result = prime * result + ((portal == null) ? 0 : portal.getUrl().hashCode());
		result = prime * result + ((role == null) ? 0 : role.hashCode());
		result = prime * result + ((tags == null) ? 0 : tags.hashCode());
		result = prime * result
				+ ((thumbnailFileName == null) ? 0 : thumbnailFileName.hashCode());
		result = prime * result
				+ ((username == null) ? 0 : username.hashCode());
		return result;
	}

	/**
	 * Returns a string version of this user.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("PortalUser [");
		if (portal != null) {
			sb.append("portal=");
			sb.append(portal.getUrl());
			sb.append(", ");
		}
		if (username != null) {
			sb.append("username=");
			sb.append(username);
			sb.append(", ");
		}
		if (fullName != null) {
			sb.append("fullName=");
			sb.append(fullName);
			sb.append(", ");
		}
		if (thumbnailFileName != null) {
			sb.append("thumbnailFileName=");
			sb.append(thumbnailFileName);
			sb.append(", ");
		}
		if (email != null) {
			sb.append("email=");
			sb.append(email);
			sb.append(", ");
		}
		if (tags != null) {
			sb.append("tags=");
			sb.append(tags);
			sb.append(", ");
		}
		sb.append("created=");
		sb.append(created);
		sb.append(", modified=");
		sb.append(modified);
		sb.append(", ");
		if (groups != null) {
			sb.append("groups=");
			sb.append(groups);
			sb.append(", ");
		}
		if (access != null) {
			sb.append("access=");
			sb.append(access);
			sb.append(", ");
		}
		if (organizationId != null) {
			sb.append("organizationId=");
			sb.append(organizationId);
			sb.append(", ");
		}
		if (role != null) {
			sb.append("role=");
			sb.append(role);
		}

		sb.append("]");
		return sb.toString();
	}
}
