/*
 * Loads the entry table of a texture atlas from its info file into a map by image name, so that
 * get can look entries up.
 */
package texture;

import app.texture.TextureEntry;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * A texture atlas as ImageListCacheCreator writes it: the info file lists the entries of each
 * texture, and texture i is the PNG file next to it named info + "." + i.
 */
public class ImageList {

    private final HashMap<String, TextureEntry> entries = new HashMap<>();

    /**
     * Reads the info file; throws when it is missing, incomplete or not marked valid.
     */
    public ImageList(File infoFile) throws IOException {
        // Layout: an int 1 marking a finished cache, the texture count, then for each texture its
        // entry count, width, height and entries.
        DataInputStream in = new DataInputStream(new FileInputStream(infoFile));
        try {
            if (in.readInt() != 1)
                throw new IOException("Texture cache not complete: " + infoFile);
            // A file cut short makes readInt throw EOFException, an IOException, and the finally
            // block still closes the stream.
            int textureCount = in.readInt();
            for (int t = 0; t < textureCount; t++) {
                int count = in.readInt();
                in.readInt(); // texture width
                in.readInt(); // texture height
                for (int i = 0; i < count; i++) {
                    TextureEntry entry = TextureEntry.readFrom(in);
                    // A later entry with the same name replaces an earlier one.
                    entries.put(entry.getName(), entry);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * The entry of an image by name, or null when the atlas has none.
     */
    public TextureEntry get(String name) {
        return name != null ? entries.get(name) : null;
    }
}
