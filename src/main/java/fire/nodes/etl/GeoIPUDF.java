/*
 * Spark SQL UDF that maps an IP address string to "country,region,city" through a GeoIP database;
 * LookupServiceWrapper carries only the database path and reopens the database lazily after the
 * UDF is shipped to executors.
 */
package fire.nodes.etl;

import com.maxmind.geoip.Location;

import org.apache.spark.sql.api.java.UDF1;

class GeoIPUDF implements UDF1<String, String> {

	private static final long serialVersionUID = 1L;

	LookupServiceWrapper lookupServiceWrapper = null;

	GeoIPUDF(String path) throws Exception {
		lookupServiceWrapper = new LookupServiceWrapper(path);
	}

	@Override
	public String call(String ipAddress) throws Exception {
		Location loc = lookupServiceWrapper.get().getLocation(ipAddress);
		// An address the database cannot locate yields an empty string.
		if (loc == null) {
			return "";
		}
		String countryStateCity = "";
		try {
			String country = loc.countryName;
			String state = loc.region;
			String city = loc.city;
			// A missing field is concatenated as the text null, so the result keeps its three
			// comma-separated positions.
			countryStateCity = country + "," + state + "," + city;
		} catch (Exception e) {
		}
		return countryStateCity;
	}
}
