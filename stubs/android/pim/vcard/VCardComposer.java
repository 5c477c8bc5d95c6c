// Stand-in for the platform's old vCard composer (android.pim.vcard, gone from SDK 35): composes one
// vCard per contact that init selects, from the contact's data rows in the contacts provider,
// keeping only the data rows whose ids it is given. The vCard text is written by ez-vcard.
package android.pim.vcard;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.Encoding;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Nickname;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;
import ezvcard.property.VCardProperty;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class VCardComposer {
    public interface OneEntryHandler {
        boolean onInit(Context context);

        boolean onEntryCreated(String vcard);

        void onTerminate();
    }

    /** Writes each vCard to the stream in UTF-8 and closes the stream at the end. */
    public class HandlerForOutputStream implements OneEntryHandler {
        private final OutputStream mOutputStream;

        public HandlerForOutputStream(OutputStream outputStream) {
            mOutputStream = outputStream;
        }

        public boolean onInit(Context context) {
            return true;
        }

        public boolean onEntryCreated(String vcard) {
            try {
                mOutputStream.write(vcard.getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        public void onTerminate() {
            try {
                mOutputStream.close();
            } catch (IOException e) {
            }
        }
    }

    private final Context mContext;
    private final HashSet<Long> mDataIds = new HashSet<Long>();
    private final VCardVersion mVersion;
    private final List<OneEntryHandler> mHandlers = new ArrayList<OneEntryHandler>();
    private Cursor mCursor;

    public VCardComposer(Context context, Long[] dataIds, int vcardType) {
        mContext = context;
        for (Long id : dataIds) {
            mDataIds.add(id);
        }
        // vcardType is never read: this stub always writes vCard 2.1, unlike the platform
        // composer, which picks the vCard version and charset from the type's flags.
        mVersion = VCardVersion.V2_1;
    }

    public void addHandler(Object handler) {
        mHandlers.add((OneEntryHandler) handler);
    }

    /** Selects the contacts (rows of Contacts) to compose; false when there are none. */
    public boolean init(String selection, String[] selectionArgs) {
        for (OneEntryHandler handler : mHandlers) {
            if (!handler.onInit(mContext)) {
                return false;
            }
        }
        mCursor = mContext.getContentResolver().query(Contacts.CONTENT_URI,
                new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, selection, selectionArgs, null);
        if (mCursor == null) {
            return false;
        }
        if (!mCursor.moveToFirst()) {
            mCursor.close();
            mCursor = null;
            return false;
        }
        return true;
    }

    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public boolean isAfterLast() {
        return mCursor == null || mCursor.isAfterLast();
    }

    /** Composes the vCard of the current contact, hands it to every handler and moves on. */
    public boolean createOneEntry() {
        if (isAfterLast()) {
            return false;
        }
        String vcard = compose(mCursor.getLong(0), mCursor.getString(1));
        mCursor.moveToNext();
        if (vcard == null) {
            return false;
        }
        for (OneEntryHandler handler : mHandlers) {
            if (!handler.onEntryCreated(vcard)) {
                return false;
            }
        }
        return true;
    }

    public void terminate() {
        for (OneEntryHandler handler : mHandlers) {
            handler.onTerminate();
        }
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    private String compose(long contactId, String displayName) {
        Cursor c = mContext.getContentResolver().query(Data.CONTENT_URI, null,
                Data.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
        if (c == null) {
            return null;
        }
        VCard vcard = new VCard();
        try {
            while (c.moveToNext()) {
                if (!mDataIds.contains(c.getLong(c.getColumnIndexOrThrow(Data._ID)))) {
                    continue;
                }
                addData(vcard, c, displayName);
            }
        } finally {
            c.close();
        }
        return Ezvcard.write(vcard).version(mVersion).prodId(false).go();
    }

    private static String text(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 ? null : c.getString(index);
    }

    private static int type(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? 0 : c.getInt(index);
    }

    private void addData(VCard vcard, Cursor c, String displayName) {
        String mimeType = text(c, Data.MIMETYPE);
        if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            StructuredName n = new StructuredName();
            n.setFamily(text(c, CommonDataKinds.StructuredName.FAMILY_NAME));
            n.setGiven(text(c, CommonDataKinds.StructuredName.GIVEN_NAME));
            String middle = text(c, CommonDataKinds.StructuredName.MIDDLE_NAME);
            if (!TextUtils.isEmpty(middle)) {
                n.getAdditionalNames().add(middle);
            }
            String prefix = text(c, CommonDataKinds.StructuredName.PREFIX);
            if (!TextUtils.isEmpty(prefix)) {
                n.getPrefixes().add(prefix);
            }
            String suffix = text(c, CommonDataKinds.StructuredName.SUFFIX);
            if (!TextUtils.isEmpty(suffix)) {
                n.getSuffixes().add(suffix);
            }
            vcard.setStructuredName(charset(n, n.getFamily(), n.getGiven(), middle, prefix, suffix));
            String formatted = text(c, CommonDataKinds.StructuredName.DISPLAY_NAME);
            String fn = TextUtils.isEmpty(formatted) ? displayName : formatted;
            vcard.setFormattedName(charset(new FormattedName(fn), fn));
        } else if (CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
            Nickname nickname = new Nickname();
            String name = text(c, CommonDataKinds.Nickname.NAME);
            nickname.getValues().add(name);
            vcard.addNickname(charset(nickname, name));
        } else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String number = text(c, CommonDataKinds.Phone.NUMBER);
            if (TextUtils.isEmpty(number)) {
                return;
            }
            Telephone tel = new Telephone(number);
            switch (type(c, CommonDataKinds.Phone.TYPE)) {
                case CommonDataKinds.Phone.TYPE_HOME:
                    tel.getTypes().add(TelephoneType.HOME);
                    break;
                case CommonDataKinds.Phone.TYPE_MOBILE:
                    tel.getTypes().add(TelephoneType.CELL);
                    break;
                case CommonDataKinds.Phone.TYPE_WORK:
                    tel.getTypes().add(TelephoneType.WORK);
                    break;
                case CommonDataKinds.Phone.TYPE_FAX_WORK:
                    tel.getTypes().add(TelephoneType.WORK);
                    tel.getTypes().add(TelephoneType.FAX);
                    break;
                case CommonDataKinds.Phone.TYPE_FAX_HOME:
                    tel.getTypes().add(TelephoneType.HOME);
                    tel.getTypes().add(TelephoneType.FAX);
                    break;
                case CommonDataKinds.Phone.TYPE_PAGER:
                    tel.getTypes().add(TelephoneType.PAGER);
                    break;
                default:
                    tel.getTypes().add(TelephoneType.VOICE);
                    break;
            }
            if (type(c, Data.IS_PRIMARY) != 0) {
                tel.getTypes().add(TelephoneType.PREF);
            }
            vcard.addTelephoneNumber(tel);
        } else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String address = text(c, CommonDataKinds.Email.ADDRESS);
            if (TextUtils.isEmpty(address)) {
                return;
            }
            Email email = new Email(address);
            email.getTypes().add(EmailType.INTERNET);
            switch (type(c, CommonDataKinds.Email.TYPE)) {
                case CommonDataKinds.Email.TYPE_HOME:
                    email.getTypes().add(EmailType.HOME);
                    break;
                case CommonDataKinds.Email.TYPE_WORK:
                    email.getTypes().add(EmailType.WORK);
                    break;
            }
            if (type(c, Data.IS_PRIMARY) != 0) {
                email.getTypes().add(EmailType.PREF);
            }
            vcard.addEmail(email);
        } else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
            Address adr = new Address();
            adr.setPoBox(text(c, CommonDataKinds.StructuredPostal.POBOX));
            adr.setExtendedAddress(text(c, CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
            adr.setStreetAddress(text(c, CommonDataKinds.StructuredPostal.STREET));
            adr.setLocality(text(c, CommonDataKinds.StructuredPostal.CITY));
            adr.setRegion(text(c, CommonDataKinds.StructuredPostal.REGION));
            adr.setPostalCode(text(c, CommonDataKinds.StructuredPostal.POSTCODE));
            adr.setCountry(text(c, CommonDataKinds.StructuredPostal.COUNTRY));
            if (adr.getStreetAddress() == null && adr.getLocality() == null && adr.getPoBox() == null) {
                // only the formatted address is known
                adr.setStreetAddress(text(c, CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
            }
            switch (type(c, CommonDataKinds.StructuredPostal.TYPE)) {
                case CommonDataKinds.StructuredPostal.TYPE_HOME:
                    adr.getTypes().add(AddressType.HOME);
                    break;
                case CommonDataKinds.StructuredPostal.TYPE_WORK:
                    adr.getTypes().add(AddressType.WORK);
                    break;
            }
            vcard.addAddress(charset(adr, adr.getPoBox(), adr.getExtendedAddress(), adr.getStreetAddress(),
                    adr.getLocality(), adr.getRegion(), adr.getPostalCode(), adr.getCountry()));
        } else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String company = text(c, CommonDataKinds.Organization.COMPANY);
            String department = text(c, CommonDataKinds.Organization.DEPARTMENT);
            if (!TextUtils.isEmpty(company) || !TextUtils.isEmpty(department)) {
                Organization org = new Organization();
                org.getValues().add(company == null ? "" : company);
                if (!TextUtils.isEmpty(department)) {
                    org.getValues().add(department);
                }
                vcard.addOrganization(charset(org, company, department));
            }
            String title = text(c, CommonDataKinds.Organization.TITLE);
            if (!TextUtils.isEmpty(title)) {
                vcard.addTitle(charset(new Title(title), title));
            }
        } else if (CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String note = text(c, CommonDataKinds.Note.NOTE);
            if (!TextUtils.isEmpty(note)) {
                vcard.addNote(charset(new Note(note), note));
            }
        } else if (CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String url = text(c, CommonDataKinds.Website.URL);
            if (!TextUtils.isEmpty(url)) {
                vcard.addUrl(new Url(url));
            }
        } else if (CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String handle = text(c, CommonDataKinds.Im.DATA);
            String property = imProperty(type(c, CommonDataKinds.Im.PROTOCOL));
            if (!TextUtils.isEmpty(handle) && property != null) {
                charset(vcard.addExtendedProperty(property, handle), handle);
            }
        } else if (CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String date = text(c, CommonDataKinds.Event.START_DATE);
            if (type(c, CommonDataKinds.Event.TYPE) == CommonDataKinds.Event.TYPE_BIRTHDAY
                    && !TextUtils.isEmpty(date)) {
                try {
                    vcard.setBirthday(new Birthday(LocalDate.parse(date)));
                } catch (DateTimeParseException e) {
                    vcard.setBirthday(new Birthday(date));
                }
            }
        } else if (CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
            int index = c.getColumnIndex(CommonDataKinds.Photo.PHOTO);
            byte[] photo = index < 0 ? null : c.getBlob(index);
            if (photo != null && photo.length > 0) {
                vcard.addPhoto(new Photo(photo, ImageType.JPEG));
            }
        }
    }

    /**
     * vCard 2.1 text is ASCII unless a property says otherwise: text with other characters goes as
     * quoted-printable UTF-8.
     */
    private static <P extends VCardProperty> P charset(P property, String... values) {
        for (String value : values) {
            if (value != null && !StandardCharsets.US_ASCII.newEncoder().canEncode(value)) {
                property.getParameters().setEncoding(Encoding.QUOTED_PRINTABLE);
                property.getParameters().setCharset("UTF-8");
                break;
            }
        }
        return property;
    }

    /** The extended property of an instant messaging protocol, as phones of the time wrote it. */
    private static String imProperty(int protocol) {
        switch (protocol) {
            case CommonDataKinds.Im.PROTOCOL_AIM:
                return "X-AIM";
            case CommonDataKinds.Im.PROTOCOL_MSN:
                return "X-MSN";
            case CommonDataKinds.Im.PROTOCOL_YAHOO:
                return "X-YAHOO";
            case CommonDataKinds.Im.PROTOCOL_SKYPE:
                return "X-SKYPE-USERNAME";
            case CommonDataKinds.Im.PROTOCOL_QQ:
                return "X-QQ";
            case CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
                return "X-GOOGLE-TALK";
            case CommonDataKinds.Im.PROTOCOL_ICQ:
                return "X-ICQ";
            case CommonDataKinds.Im.PROTOCOL_JABBER:
                return "X-JABBER";
        }
        return null;
    }
}
