/*
 * Holds the server's answer on whether this app version is compatible, plus the URL and MD5 hash
 * for fetching an update.
 */
package api.models;

public class ZaltadorLogisticsParameters extends ZaltadorBaseModel {
	private static final String COMPATIBILITY_FULL = "full";
	private static final String COMPATIBILITY_PARTIAL = "partial";
	private static final String COMPATIBILITY_NONE = "none";

    String version_compatibility = COMPATIBILITY_FULL;
    String update_url;
    String update_md5;

    /**
     * Any value other than full, in any letter case, means an update is due, so partial and none
     * both return true. A null value returns false, as does the default full.
     */
    public boolean shouldUpdate() {
      return version_compatibility != null && !COMPATIBILITY_FULL.equalsIgnoreCase(version_compatibility);
    }
	
	public String getUpdateHash() {
		return update_md5;
	}

	public String getUpdateUrl() {
		return update_url;
	}
}
