/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package com.android.htccontacts;

class ExportVCardActivity$1 {
}
