// STAND-IN for the licence service, which is not part of this SDK's source. It holds no licence:
// every product's status is 0 (invalid) whatever key or file it is given, and checking in does
// nothing. The composers' licence check therefore stays in force.
package com.telberen.mathflow.sdk.license;

public class LicenseSource implements LicenseInterface {

	/**
	 * @param license a product key (type 1) or the path of a licence file (type 0)
	 */
	public LicenseSource(String license, int type) {
	}

	public LicenseInterface getLicenseInstance() {
		return this;
	}

	public int getLicenseStatus(String product) {
		return 0;
	}

	public void checkInLicense(String product) {
	}
}
