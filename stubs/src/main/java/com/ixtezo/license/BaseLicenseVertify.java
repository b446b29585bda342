package com.ixtezo.license;

/**
 * Stand-in for the licence library of the server's maker, which can't be had. It always refuses:
 * it holds no key, reads none, and grants no licence for any subject.
 */
public class BaseLicenseVertify implements ILicenseVertify {

	public BaseLicenseVertify() {
	}

	public BaseLicenseVertify(String subject) {
	}

}
