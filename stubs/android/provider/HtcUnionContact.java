// Stand-in for the phone vendor's android.provider.HtcUnionContact (phone and SIM contacts helpers).
package android.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

/**
 * Decodes contact images at a requested size: both scaling methods first read only the image's
 * bounds, pick a power-of-two sample size with sampleSize, decode again at that size, then resize,
 * either shrinking to fit inside the box or filling it and cropping the centre. It also gives a
 * phone type's label followed by a colon (empty when there is no label), two fixed SIM phonebook
 * URIs and a plain holder of one contact's summary fields.
 */
public final class HtcUnionContact {
    private HtcUnionContact() {
    }

    public static final class ContactUtils {
        public static CharSequence getPhoneNumberTypeShortStringWithColon(Context context, int type) {
            CharSequence label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, null);
            if (label == null || label.length() == 0) {
                return "";
            }
            return label + ":";
        }

        /** Decodes the image scaled down (keeping its proportions) to fit in width x height. */
        public static Bitmap getScaledBitmap(byte[] data, int width, int height) {
            if (data == null) {
                return null;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return null;
            }
            opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, width, height, false);
            opts.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            if (bitmap == null) {
                return null;
            }
            float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            if (scale >= 1f) {
                return bitmap;
            }
            int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            return scaled;
        }

        /** Decodes a file path (String) or JPEG bytes (byte[]) into a width x height bitmap, scaled and center-cropped. */
        public static Bitmap getScaledCenterCropBitmap(Object source, int width, int height) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            decode(source, opts);
            if (opts.outWidth <= 0 || opts.outHeight <= 0 || width <= 0 || height <= 0) {
                return null;
            }
            opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, width, height, true);
            opts.inJustDecodeBounds = false;
            Bitmap bitmap = decode(source, opts);
            if (bitmap == null) {
                return null;
            }
            float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            int w = Math.max(width, Math.round(bitmap.getWidth() * scale));
            int h = Math.max(height, Math.round(bitmap.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
            Bitmap cropped = Bitmap.createBitmap(scaled, (w - width) / 2, (h - height) / 2, width, height);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            if (cropped != scaled) {
                scaled.recycle();
            }
            return cropped;
        }

        private static Bitmap decode(Object source, BitmapFactory.Options opts) {
            if (source instanceof String) {
                return BitmapFactory.decodeFile((String) source, opts);
            } else if (source instanceof byte[]) {
                byte[] data = (byte[]) source;
                return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            }
            return null;
        }

        private static int sampleSize(int srcW, int srcH, int width, int height, boolean cover) {
            int sample = 1;
            while (true) {
                int w = srcW / (sample * 2);
                int h = srcH / (sample * 2);
                boolean enough = cover ? (w >= width && h >= height) : (w >= width || h >= height);
                if (!enough) {
                    return sample;
                }
                sample *= 2;
            }
        }
    }

    /** Results that an insert on the SIM phonebook returns instead of a row's URI. */
    public static final class SimContacts {
        public static final Uri ADN_FULL_URI = Uri.parse("content://icc/phonebook/full");
        public static final Uri ERROR_URI = Uri.parse("content://icc/phonebook/error");
    }

    public static class SimpleContactInfo {
        public long personId;
        public String name;
        public String number;
        public int numberType;
        public boolean bHasPhoto;

        public SimpleContactInfo() {
        }
    }
}
