/*
 * Licence service contract: query a product's licence status, then check the licence back in.
 */
package com.telberen.mathflow.sdk.license;

/**
 * A licence service: status 3 means the licence for the product is checked out; 0 invalid,
 * 2 could not be checked out, anything else expired.
 */
public interface LicenseInterface {

	int getLicenseStatus(String product);

	void checkInLicense(String product);
}
