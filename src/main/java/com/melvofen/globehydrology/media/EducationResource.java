/*
 * Carries a resource's four strings between components as a Parcelable and turns src into a URI
 * for the viewer. writeToParcel and CREATOR must keep the same order (name, mediatype, src,
 * value), or the fields come back swapped. intializeDevice creates the folder on external storage
 * where resource files are kept.
 */
package com.melvofen.globehydrology.media;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A resource to learn from, shown by EducationResourceViewer according to its media type. src is
 * a URI with a scheme (file:, content:, http: ...) or, without one, a path in the app's assets.
 */
public class EducationResource implements Parcelable {

    /** Where resource files are kept on the device's external storage. */
    static final String RESOURCE_FOLDER = "hydrology/media";

    /**
     * The four fields are public and mutable; parcelling writes them as they are, nulls included.
     */
    public String name;
    public String mediatype;
    public String src;
    public String value;

    public EducationResource(String name, String mediatype, String src, String value) {
        this.name = name;
        this.mediatype = mediatype;
        this.src = src;
        this.value = value;
    }

    public static void intializeDevice() {
        // Creates any missing parent folders; calling it again when the folder exists does
        // nothing.
        new File(Environment.getExternalStorageDirectory(), RESOURCE_FOLDER).mkdirs();
    }

    /** src as a URI when it has a scheme, else Uri.EMPTY. */
    public Uri sourceUri() {
        // A null src gives the same Uri.EMPTY as a path without a scheme.
        if (src == null) {
            return Uri.EMPTY;
        }
        Uri uri = Uri.parse(src);
        return uri.getScheme() == null ? Uri.EMPTY : uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(mediatype);
        dest.writeString(src);
        dest.writeString(value);
    }

    public static final Parcelable.Creator<EducationResource> CREATOR = new Parcelable.Creator<EducationResource>() {
        @Override
        public EducationResource createFromParcel(Parcel in) {
            // Java evaluates these arguments left to right, which matches the order writeToParcel
            // uses.
            return new EducationResource(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public EducationResource[] newArray(int size) {
            return new EducationResource[size];
        }
    };
}
