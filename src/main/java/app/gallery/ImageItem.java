/*
 * Describes one gallery image and loads its encoded bytes from a local file or from the images
 * table of a database the caller passes in. As a Parcelable it travels between screens as four
 * strings, and read() picks its source by whether a path is set.
 */
package app.gallery;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.db.DbCursor;
import app.db.DbFile;

/**
 * An image the full-screen gallery shows: either a named image of a guide's database (it has a
 * source) or a local file, with its caption.
 */
public class ImageItem implements Parcelable {

    private final String name;
    private final String title;
    private final String description;
    private final String path;

    /**
     * path: a local file, or null for the image of that name in the source database.
     */
    public ImageItem(String name, String title, String description, String path) {
        this.name = name;
        // A null title or description becomes "", so the getters and the parcel never carry null
        // for these two; name and path may stay null.
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.path = path;
    }

    protected ImageItem(Parcel in) {
        // Reads the strings in the order writeToParcel writes them: name, title, description,
        // path.
        this(in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean hasSource() {
        // True exactly when no path is set, which is also the case where read() uses the database
        // passed in.
        return path == null;
    }

    /**
     * The encoded bytes: from the source's table images by lower-case name, or from the file.
     * Null when missing.
     */
    public byte[] read(DbFile source) {
        byte[] data = null;
        if (path != null) {
            File file = new File(path);
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                // The buffer is sized from the file length at this moment. readFully fills it or
                // throws, and a missing file throws FileNotFoundException, an IOException, so both
                // cases return null.
                data = new byte[(int) file.length()];
                in.readFully(data);
            } catch (IOException e) {
                return null;
            }
        } else if (source != null && name != null && source.open()) {
            // The name is lower-cased before the lookup, so "Tower.JPG" matches a row named
            // "tower.jpg"; only the first matching row is read.
            DbCursor c = source.query("SELECT data FROM images WHERE name = ?", new String[] {name.toLowerCase()});
            if (c.moveToNext()) {
                data = c.getBlob(0);
            }
            c.close();
            source.close();
        }
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the constructor that takes a Parcel.
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(path);
    }

    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
