/*
 * Holds a person's check-in details from the API and turns them into display values. The name,
 * gender and country getters return an empty string instead of null, while the has methods test
 * the raw fields. The photo arrives as a base64 data URI string; getPhotoBytes checks and decodes
 * it, and getDocumentPictureBitmap turns the bytes into a Bitmap.
 */
package hu.ixsazo.backstagemobile.retrofit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import hu.ixsazo.backstagemobile.R;

import java.io.Serializable;

public class CheckinData implements Serializable {
    public static final String COUNTRY_HUN = "HUN";
    public static final String SEX_MALE = "M";
    public static final String SEX_FEMALE = "F";

    private String first_name;
    private String last_name;
    private String gender;
    private String photo;
    private String country;

    public String getFirstName() {
        return first_name == null ? "" : first_name;
    }

    public String getLastName() {
        return last_name == null ? "" : last_name;
    }

    public String getGender() {
        return gender == null ? "" : gender;
    }

    public String getPhoto() {
        return photo;
    }

    public String getCountry() {
        return country == null ? "" : country;
    }

    public String getName() {
        // The country is upper-cased before comparing, so "hun" also matches. With first name A
        // and last name B that case gives "B A", and any other country gives "A B". If both names
        // are absent, the result is a single space.
        if (getCountry().toUpperCase().equals(COUNTRY_HUN)) {
            return getLastName() + " " + getFirstName();
        }
        return getFirstName() + " " + getLastName();
    }

    public int getGenderResource() {
        if (getGender().equals(SEX_MALE)) {
            return R.string.male;
        } else if (getGender().equals(SEX_FEMALE)) {
            return R.string.female;
        }
        // An unknown or missing gender maps to the empty string resource, so the method returns
        // one of three resource ids.
        return R.string._empty_string_;
    }

    public byte[] getPhotoBytes() {
        if (photo == null) {
            return null;
        } else if (!photo.matches("^data:[^;]+;base64,.*")) {
            throw new IllegalArgumentException("Invalid format for document picture");
        }
        // Everything up to the first comma is stripped, so data:image/jpeg;base64,<payload> leaves
        // just <payload> for Base64.decode.
        return Base64.decode(photo.replaceAll("^data:[^,]+,", ""), Base64.DEFAULT);
    }

    public Bitmap getDocumentPictureBitmap() {
        byte[] decodedByte = getPhotoBytes();
        if (decodedByte == null) {
            return null;
        }
        // BitmapFactory returns null for bytes it cannot decode as an image, so callers get null
        // both when there is no photo and when the photo is undecodable.
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    public boolean hasName() {
        // Tests the raw fields, so an empty-string name still counts as present.
        return last_name != null || first_name != null;
    }

    public boolean hasCountry() {
        return country != null;
    }

    public boolean hasGender() {
        return gender != null;
    }
}
