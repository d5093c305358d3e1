/*
 * Serializable holder for a GeoIP database path that opens the lookup service on first use, so the
 * service object itself is never serialized.
 */
package fire.nodes.etl;

import com.maxmind.geoip.LookupService;

import java.io.Serializable;

public class LookupServiceWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	public String databaseFilePath = "";

	/**
	 * Transient, so a deserialized copy starts with null and get() reopens the database from
	 * databaseFilePath.
	 */
	transient public LookupService lookupService = null;

	public LookupServiceWrapper(String databaseFilePath) {
		this.databaseFilePath = databaseFilePath;
	}

	public LookupService get() throws Exception {
		if (lookupService == null) {
			// Opened once per instance with the whole database cached in memory; the path must be
			// readable wherever get() first runs.
			lookupService = new LookupService(databaseFilePath, LookupService.GEOIP_MEMORY_CACHE);
		}
		return lookupService;
	}
}
