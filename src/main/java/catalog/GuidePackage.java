/*
 * Holds one package of guides for a program, with a fixed name and program id and a growing list
 * of guide items. A static table keyed by id records every package as it is built, so the static
 * exists check can tell whether a package with that id is currently known. forget takes the
 * package out of that table again.
 */
package catalog;

import android.util.SparseArray;

import app.guides.GuideItem;
import core.GuideBase;

import java.util.ArrayList;

/**
 * A package of guides inside a program.
 */
public class GuidePackage extends GuideBase {

    /**
     * Shared by all instances and guarded by locking on itself. For each id it keeps the most
     * recently constructed package.
     */
    private static final SparseArray<GuidePackage> loaded = new SparseArray<>();

    private final int programId;
    private final String name;
    final ArrayList<GuideItem> guides = new ArrayList<>();

    public GuidePackage(int id, int programId, String name) {
        super(id);
        this.programId = programId;
        this.name = name;
        synchronized (loaded) {
            // Registering here means a second package built with the same id replaces the first
            // one in the table.
            loaded.put(id, this);
        }
    }

    /**
     * True when a loaded project has the package.
     */
    public static boolean exists(int id) {
        synchronized (loaded) {
            return loaded.get(id) != null;
        }
    }

    /**
     * The package no longer belongs to a loaded project.
     */
    public void forget() {
        synchronized (loaded) {
            // A package that a newer one with the same id has replaced does not remove that newer
            // entry.
            if (loaded.get(id) == this) {
                loaded.remove(id);
            }
        }
    }

    public int getProgramId() {
        return programId;
    }

    public String getName() {
        return name;
    }

    public void add(GuideItem guide) {
        guides.add(guide);
    }

    /**
     * Returns the live list rather than a copy, so callers that change it change this package.
     */
    public ArrayList<GuideItem> getGuides() {
        return guides;
    }

    @Override
    public String toString() {
        return name;
    }
}
