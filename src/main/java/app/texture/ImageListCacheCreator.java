/*
 * Packs bitmaps into atlases no larger than maxWidth by maxHeight and saves each atlas as a PNG
 * named after the info file plus "." and its index. Callers add bitmaps one at a time, and entries
 * are laid left to right in padded rows. Each dimension grows to the next power of two until it
 * reaches the maximum. When a row would exceed maxHeight, the current atlas is written and a fresh
 * layout restarts on the same bitmap. Each written atlas appends its entry count, size and entries
 * to the info file, whose header holds a valid flag and the texture count. finishCache writes the
 * last atlas and sets the flag only if every write succeeded.
 */
package app.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import app.zalvovex.BitmapPool;
import app.math.MathConstants;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Crea una caché de texturas para un ImageList
 * El formato del archivo de cache es el siguiente:
 * 1 entero para identificar si el cache es valido (1) o temporal (0)
 * 1 entero con el número de texturas escritas
 * por cada textura: número de entradas, anchura, altura y los datos de cada TextureEntry
 */
public class ImageListCacheCreator{

    private Canvas          canvas;
    /**
     * One maximum-size drawing surface reused for every atlas; ensureBitmap creates it together
     * with its canvas.
     */
    private Bitmap          bitmap;

    private BitmapPool      pool;
    private Paint           paint = new Paint();

    private int             maxWidth, maxHeight;   // anchura y altura máximas de cada textura
    /**
     * Used part of the bitmap: starts at 2x2, then grows to a power of two, or to the maximum once
     * capped, until resetLayout.
     */
    private int             atlasWidth;
    private int             atlasHeight;
    private boolean         rotated;
    /**
     * Every slot is the entry size plus 2 * padding, and the image is drawn padding pixels in from
     * the slot corner.
     */
    private int             padding;

    /**
     * Top-left corner of the next free slot. The next row starts rowHeight + 2 * padding below the
     * current one.
     */
    private int             cursorX;
    private int             cursorY;
    private int             rowHeight;

    /**
     * Entries placed in the current atlas only; resetLayout clears them after they are written.
     */
    private ArrayList entries;
	
	private File        infoFile;
    /**
     * Suffix of the next texture file and the index stamped on entries being placed, so written
     * files run from 0 to textureIndex - 1.
     */
    private int         textureIndex;
    private boolean     writeFailed;    // alguna textura o el archivo de info no se pudo escribir

    public ImageListCacheCreator( File infoFile, int maxWidth, int maxHeight ) {
        this.paint.setFilterBitmap( true );
        this.paint.setAntiAlias( true );

        this.entries = new ArrayList();

        this.infoFile   = infoFile;
        // Must run before any writeTexture. writeTexture writes the header only when infoFile is
        // missing and would otherwise add records to the old file.
        this.deleteOldFiles();

        this.textureIndex = 0;

        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.rotated = false;
        this.padding = 1;

        this.bitmap = null;
        this.canvas = null;
    }

    /**
     * @brief Borra los archivos de cache anteriores si existen
     */
    private void deleteOldFiles() {
        if( !this.infoFile.exists() )
            return;

        try (DataInputStream dis = new DataInputStream(new FileInputStream(infoFile.getAbsolutePath() ))) {

            // A cache whose first int is 0 counts as having no texture files, so only its info
            // file is removed. Otherwise the second int gives how many suffixed files (.0, .1,
            // ...) to delete.
            int totalFiles = ( dis.readInt() != 0 ) ? dis.readInt() : 0;
            dis.close();

            for( int i = 0; i < totalFiles; i++ ) {
                File textureFile = new File( this.infoFile.getAbsolutePath() + "." + i);

                if( textureFile.exists() && !textureFile.delete() ) {
                    Log.e("JGImageListCacheCreator","error deleting texture File: " + textureFile.getAbsolutePath() );
                }
            }

        }catch( IOException e ) {
            Log.e("JGImageListCacheCreator","error reading texture File " + infoFile.getAbsolutePath() );
        }

        // Runs even after a read error, so an unreadable info file is still removed.
        if( !this.infoFile.delete() ) {
            Log.e("JGImageListCacheCreator","Can´t delete info file" + this.infoFile.getAbsolutePath() );
        }
    }

    private Bitmap newBitmap(int w, int h) {
        return this.pool != null ? this.pool.obtain(w, h) : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Allocates the bitmap only once; every atlas reuses it and saves just its top-left atlasWidth
     * x atlasHeight part.
     */
    private void ensureBitmap() {
        if( this.bitmap != null )
            return;
    
        if( this.rotated )
            this.bitmap = newBitmap( this.maxHeight, this.maxWidth );
        else
            this.bitmap = newBitmap( this.maxWidth, this.maxHeight );

        this.canvas = new Canvas( this.bitmap );
        // Has to follow allocation, because resetLayout erases the bitmap.
        this.resetLayout();
    }

    private void resetLayout() {
        this.cursorX = 0;
        this.cursorY = 0;
        this.rowHeight = 0;
        this.atlasWidth = 2;
        this.atlasHeight = 2;
        // A transparent fill keeps the gaps and padding empty in each saved PNG.
        this.bitmap.eraseColor( 0 );
        this.entries.clear();
    }
    
    /**
     * @brief Escribe actual a disco el Bitmap de la textura acumulada hasta ese momento
     * Añade al archivo de info las entradas de esa textura
     */
    private void writeTexture() {
        // For an infoFile at /x/list and index 2, the texture file is /x/list.2.
        File textureFile = new File(this.infoFile.getAbsolutePath() + "." + this.textureIndex);

        // A leftover file at this index must be removed first. If it can't be, the atlas is
        // skipped, writeFailed is set and textureIndex does not advance.
        if (textureFile.exists()) {
            if (!textureFile.delete()) {
                Log.e("JGImageListCacheCreator","Can´t delete texture file" + textureFile.getAbsolutePath() );
                this.writeFailed = true;
                return;
            }
        }

        try (FileOutputStream stream = new FileOutputStream(textureFile.getAbsolutePath(), false)) {

            // Only reached when nothing was added, as with finishCache on an empty creator, which
            // saves a blank 2x2 atlas.
            if( this.bitmap == null )
                this.ensureBitmap();

            Bitmap packedBitmap = this.bitmap;

            // Crops to the used area. With 1024 maxima, a single row whose slots need 300 by 122
            // pixels is saved as 512x128.
            if( this.atlasHeight < this.bitmap.getHeight() || this.atlasWidth < this.bitmap.getWidth() ) {
                packedBitmap = Bitmap.createBitmap( this.bitmap, 0, 0, this.atlasWidth, this.atlasHeight );
            }

            // PNG is lossless, so the quality argument 0 has no effect on the pixels.
            packedBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            stream.flush();
            stream.close();
        } catch (IOException e) {
            Log.e("JGImageListCacheCreator","Can´t create texture file" + textureFile.getAbsolutePath() );
            this.writeFailed = true;
            return;
        }

        // The header exists only if an earlier atlas was written. The first write creates it with
        // flag 0; later writes keep the flag and overwrite only the count at offset 4.
        boolean createInfo = !this.infoFile.exists();
        try (RandomAccessFile info = new RandomAccessFile( this.infoFile, "rw")) {

            if (createInfo) {
                info.seek(0);
                info.writeInt(0);  // indicamos que la cache es temporal hasta que no esté completada
            } else {
                info.seek(4);
            }

            // textIndex
            info.writeInt(this.textureIndex + 1);

            // Each atlas record is appended in index order: entry count, atlasWidth, atlasHeight,
            // then the entries, after the 8-byte header.
            info.seek(info.length());
            info.writeInt( this.entries.size() );
            info.writeInt( this.atlasWidth);
            info.writeInt( this.atlasHeight);

            Iterator it = this.entries.iterator();
            while( it.hasNext() ) {
                ((TextureEntry) it.next()).writeTo(info);
            }

        } catch (IOException e) {
          Log.e("JGImageListCacheCreator","Can´t create info file" + textureFile.getAbsolutePath() );
          this.writeFailed = true;
        }

        // Advances even when the info update failed, because the PNG already exists; writeFailed
        // still stops finishCache from marking the cache valid.
        this.textureIndex++;
    }

    private void placeEntry(TextureEntry entry, int width, int height) {
        // The stored position is inside the padding: with padding 1 and the cursor at (10, 0), the
        // image lands at (11, 1).
        entry.setBounds( this.cursorX + this.padding, this.cursorY + this.padding, width, height);
        entry.setTextureIndex( this.textureIndex);
        this.entries.add(entry);
    }

    /**
     * The fit step must come before placeEntry because it may wrap the row, grow the atlas, or
     * write a full atlas and restart at (0, 0). Afterwards the cursor moves past the whole padded
     * slot.
     */
    private void addEntry(TextureEntry entry, int width, int height) {
        if( this.isRotated() ) {
            this.fitVertical(width, height);
            this.placeEntry( entry, width, height);
            this.cursorY += (height + (2 * this.padding));
        } else {
            this.fitHorizontal(width, height);
            this.placeEntry( entry, width, height);
            this.cursorX += (width + (2 * this.padding));
        }
    }

    // Hace crecer la textura a la siguiente potencia de 2 o salta de fila; si no cabe, escribe la textura y empieza otra
    private void fitHorizontal(int width, int height) {
        int needed;

        // Right edge of the slot on this row: cursorX 100, width 50 and padding 1 give 152.
        needed = this.cursorX + width + (2 * this.padding);

        // Grows the width to the power of two covering needed, so 152 becomes 256, capped at
        // maxWidth.
        if( this.atlasWidth < this.maxWidth && needed > this.atlasWidth ) {
            this.atlasWidth = 1 << (int) Math.ceil(Math.log(needed ) * MathConstants.LN_TO_LOG2);

            if( this.atlasWidth > this.maxWidth )
                this.atlasWidth = this.maxWidth;
        }

        // Still too wide once the width is at maxWidth, so the entry wraps to x 0 on a new row
        // below the tallest entry of the current one.
        if( needed > this.atlasWidth ) {
            this.cursorX = 0;
            this.cursorY += this.rowHeight + ( 2 * this.padding);
            this.rowHeight = 0;
        }

        // Height matters only when this entry makes the row taller. If that row would pass
        // maxHeight, the atlas is full: it is written, the layout restarts on the cleared bitmap,
        // and the same entry is fitted again at (0, 0).
        if( this.rowHeight < height ) {
            this.rowHeight = height;
            needed = this.cursorY + height + (2 * this.padding);

            if( needed > this.atlasHeight ) {
                if( needed > this.maxHeight ) {
                    this.writeTexture();
                    this.resetLayout();
                    this.fitHorizontal( width, height );
                    return;
                }

                // With cursorY 130, height 60 and padding 1, needed is 192 and atlasHeight becomes
                // 256.
                this.atlasHeight = 1 << (int) Math.ceil( Math.log( needed ) * MathConstants.LN_TO_LOG2);

                if( this.atlasHeight > this.maxHeight )
                    this.atlasHeight = this.maxHeight;
            }
        }
    }

    // Igual que fitHorizontal, pero colocando las entradas en columnas
    private void fitVertical(int width, int height) {
        int needed;

        needed = this.cursorY + height + ( 2 * this.padding);

        if( this.atlasHeight < this.maxWidth && needed > this.atlasHeight ) {
            this.atlasHeight = 1 << (int) Math.ceil(Math.log( needed ) * MathConstants.LN_TO_LOG2);

            if( this.atlasHeight > this.maxWidth )
                this.atlasHeight = this.maxWidth;
        }

        if( needed > this.atlasHeight ) {
            this.cursorY = 0;
            this.cursorX += this.rowHeight + ( 2 * this.padding);
            this.rowHeight = 0;
        }

        if( this.rowHeight < width ) {
            this.rowHeight = width;
            needed = this.cursorX + width + (2 * this.padding);

            if( needed > this.atlasWidth ) {
                if( needed > this.maxHeight ) {
                  this.writeTexture();
                  this.resetLayout();
                  this.fitVertical( width, height );
                  return;
                }

                this.atlasWidth = 1 << (int) Math.ceil( Math.log( needed ) * MathConstants.LN_TO_LOG2);

                if( this.atlasWidth > this.maxHeight )
                    this.atlasWidth = this.maxHeight;
            }
        }
    }

    /**
     * @brief Añade un Bitmap a esta caché de texturas
     * @param bitmap El bitmap a añadir
     */
    public void addBitmap( TextureEntry entry, Bitmap bitmap) {
        // ensureBitmap comes first so the layout starts from resetLayout's 2x2 atlas and the
        // canvas exists for drawing after placement.
        this.ensureBitmap();
        this.addEntry(entry, bitmap.getWidth(), bitmap.getHeight() );
        this.canvas.drawBitmap(bitmap, entry.getX(), entry.getY(), null);
    }

    public void addScaledBitmap( TextureEntry entry, Bitmap bitmap, float scale ) {
        this.ensureBitmap();

        // Slot sizes round up so the scaled image fits: width 101 at scale 0.5 gives 50.5 and
        // reserves 51, while the drawn rectangle keeps the exact 50.5.
        int scaledWidth = (int) Math.ceil(bitmap.getWidth() * scale);
        int scaledHeight = (int) Math.ceil(bitmap.getHeight() * scale);

        this.addEntry( entry, scaledWidth, scaledHeight);
        // Drawing through paint applies bitmap filtering and antialiasing to the scaled image;
        // addBitmap draws with no paint.
        this.canvas.drawBitmap(bitmap, null, new RectF(entry.getX(), entry.getY(), entry.getX() + (bitmap.getWidth() * scale), entry.getY() + (bitmap.getHeight() * scale)), this.paint );
    }

    public boolean isRotated() {
        return this.rotated;
    }

    /**
     * Entries placed but not yet written are cleared when the next add allocates a new bitmap and
     * resets the layout.
     */
    public void releaseBitmap() {
        if( this.pool != null )
            this.pool.release(this.bitmap);

        this.canvas = null;
        this.bitmap = null;
    }

    /**
     * @brief Escribe actual a disco el Bitmap de la textura acumulada hasta ese momento
     * Añade al final de info, una textura con el nombre de cache correspondiente
     */
    public boolean finishCache() {
        // Writes the last, partly filled atlas; without this step its entries would be missing
        // from the info file.
        this.writeTexture();
        this.releaseBitmap();

        // if everything ok, mark the cache as valid
        if( this.writeFailed )
            return false;

        // Until this write succeeds the header flag stays 0, which deleteOldFiles treats as a
        // cache with no texture files.
        try (RandomAccessFile info = new RandomAccessFile( this.infoFile, "rw")) {
            info.seek(0);
            info.writeInt(1);
        }catch( IOException e ) {
            Log.e("JGImageListCacheCreator","error update texture file " + infoFile.getAbsolutePath() );
            return false;
        }

        return true;
    }
}
