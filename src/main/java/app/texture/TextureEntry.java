/*
 * Describes one image of an atlas and writes it to, or reads it from, a binary stream. writeTo and
 * readFrom use the same field order: name, then texture index, x, y, width and height. A change to
 * one must be made to the other, or stored entries will be misread.
 */
package app.texture;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One named image inside a texture of an atlas: the texture's index and the image's bounds in it.
 */
public class TextureEntry {

    private final String name;
    private int textureIndex;
    private int x, y, width, height;

    public TextureEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setTextureIndex(int textureIndex) {
        this.textureIndex = textureIndex;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeUTF(name);
        out.writeInt(textureIndex);
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(width);
        out.writeInt(height);
    }

    public static TextureEntry readFrom(DataInput in) throws IOException {
        TextureEntry entry = new TextureEntry(in.readUTF());
        entry.setTextureIndex(in.readInt());
        // Java evaluates arguments left to right, so the four ints are read as x, y, width and
        // height in stream order.
        entry.setBounds(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        return entry;
    }
}
