/*
 * Keeps a named list of guide packages and a static registry of plain groups by id, which exists()
 * consults. Groups built from other groups start empty and copy their sources' packages when
 * init() runs. release() empties them again, so a later init() refills them.
 */
package app.group;

import android.util.SparseArray;

import catalog.GuidePackage;
import core.GuideBase;

import java.util.ArrayList;
import java.util.List;

/**
 * A program: a named list of packages. The default group (-2) and the group of all packages
 * (-3) take their packages from the project when init() runs.
 */
public class GuideGroup extends GuideBase {

    public static final int DEFAULT_GROUP = -2;
    public static final int ALL_GROUP = -3;

    /**
     * Registry of groups made with the two-argument constructor, guarded by its own monitor; a
     * later group with the same id replaces the earlier one.
     */
    private static final SparseArray<GuideGroup> loaded = new SparseArray<>();

    private final String name;
    private final ArrayList<GuidePackage> packages = new ArrayList<>();
    private final List<GuideGroup> sources;

    public GuideGroup(int id, String name) {
        // Only this constructor registers; groups made with sources are never put in the registry.
        this(id, name, null);
        synchronized (loaded) {
            loaded.put(id, this);
        }
    }

    /**
     * A group made of the packages of the given programs, filled by init().
     */
    public GuideGroup(int id, String name, List<GuideGroup> sources) {
        super(id);
        this.name = name;
        this.sources = sources;
    }

    /**
     * True when a loaded project has the program.
     */
    public static boolean exists(int id) {
        synchronized (loaded) {
            return loaded.get(id) != null;
        }
    }

    public void forget() {
        synchronized (loaded) {
            // Removes the entry only when it is still this object, so forgetting an old group
            // leaves a newer one with the same id registered.
            if (loaded.get(id) == this) {
                loaded.remove(id);
            }
        }
    }

    public synchronized void init() {
        // The empty check makes repeated calls copy only once. A source with no packages yet
        // contributes nothing, so the sources must be filled first.
        if (sources != null && packages.isEmpty()) {
            for (GuideGroup group : sources) {
                packages.addAll(group.packages);
            }
        }
    }

    public String getName() {
        return name;
    }

    public void add(GuidePackage pack) {
        packages.add(pack);
    }

    public boolean hasPackages() {
        return !packages.isEmpty();
    }

    public ArrayList<GuidePackage> getPackages() {
        return packages;
    }

    @Override
    public synchronized void release() {
        // Plain groups keep their packages, because init() would have nothing to refill them from.
        if (sources != null) {
            packages.clear();
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
