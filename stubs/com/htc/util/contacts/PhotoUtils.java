// Stand-in for the vendor framework's contact photo settings (com.htc.util.contacts.PhotoUtils).
package com.htc.util.contacts;

public class PhotoUtils {
    /** JPEG quality of the contact photos the phone stores. */
    public static final int JPEG_QUALITY = 95;
}
