package com.telberen.mathflow.sdk.license;

/**
 * Marks the classes that check out a licence.
 */
public interface LicenseConstants {
}
