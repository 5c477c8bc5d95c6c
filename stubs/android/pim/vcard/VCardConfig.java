// Stand-in for the platform's old vCard composer (android.pim.vcard, gone from SDK 35): the vCard
// types it can compose.
package android.pim.vcard;

public class VCardConfig {
    /** vCard 2.1 in UTF-8, the platform's default. */
    public static final int VCARD_TYPE_DEFAULT = 0;
}
