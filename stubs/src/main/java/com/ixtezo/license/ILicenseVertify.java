package com.ixtezo.license;

/**
 * Stand-in for the licence library of the server's maker, which can't be had. It holds no key
 * and grants no licence: nothing passes it.
 */
public interface ILicenseVertify {

}
