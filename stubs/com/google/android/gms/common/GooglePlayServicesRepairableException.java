// Stand-in for Google Play services (common): com.google.android.gms.common.GooglePlayServicesRepairableException
// (declared by AdvertisingIdClient; nothing here is repairable, so it is never thrown).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
