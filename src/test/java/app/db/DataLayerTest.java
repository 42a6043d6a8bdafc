/*
 * Tests the database layer against SQLite files built from the server's schema scripts in
 * stubs/content-server/data. makeDb runs a schema file plus extra statements into a fresh cache
 * file. The tests install project data into ServerProgramSet, follow a guide's state through the
 * download and guias tables, import news through NewsManager, and merge one guide database into
 * another with DbFile.merge. setUp initialises Preferences and AppConfig, plus ZalvoVexManager
 * when no instance exists yet. It then opens a DbHandle named "test" that every test uses as its
 * storage.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.meldetec.rutando.visitaTarazona.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.config.Preferences;
import app.content.ContentItem;
import app.group.GuideGroup;
import app.guides.GuideItem;
import app.intro.AppConfig;
import app.net.DetailInfo;
import app.program.ServerProgramSet;
import app.session.Filter;
import app.zalvovex.ZalvoVexManager;
import catalog.GuidePackage;
import news.NewsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private Context context;
    private DbHandle storage;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Preferences.init(context);
        AppConfig.init(3, context);
        if (ZalvoVexManager.getInstance() == null) {
            ZalvoVexManager.init(context, R.string.class, "en-US;es-ES");
        }
        storage = new DbHandle(context, "test");
    }

    /**
     * A SQLite file with the stand-in's schema and the given statements.
     */
    private File makeDb(String name, String schema, String... rows) throws Exception {
        File file = new File(context.getCacheDir(), name);
        // Any file left by an earlier test is deleted, so the schema runs on an empty database.
        file.delete();
        String sql = new String(Files.readAllBytes(new File("stubs/content-server/data/" + schema).toPath()));
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Comments from "--" to the end of a line are stripped, then the text is split on ";",
        // because execSQL runs one statement at a time. A schema must therefore have no ";" inside
        // a literal. Blank pieces, such as the one after the last ";", are skipped.
        for (String statement : sql.replaceAll("(?m)--.*$", "").split(";")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
        for (String row : rows) {
            db.execSQL(row);
        }
        db.close();
        return file;
    }

    private ServerProgramSet installProject() throws Exception {
        // Guide 100 carries dataVersion 3 and guide 101 carries access 0; the first test expects
        // states 3 and 2 for them.
        File data = makeDb("project.db", "project-schema.sql",
                "INSERT INTO info VALUES ('version', '7')",
                "INSERT INTO languages VALUES (0, 'en', 'English')",
                "INSERT INTO programs VALUES (1, 'en', 'Town', 0)",
                "INSERT INTO packages VALUES (10, 'en', 1, 'Walks', '', 0)",
                "INSERT INTO guides (id_guia, lang, id_package, name, dataVersion) VALUES (100, 'en', 10, 'Old town', 3)",
                "INSERT INTO guides (id_guia, lang, id_package, name, access) VALUES (101, 'en', 10, 'Castle', 0)");
        ServerProgramSet programs = new ServerProgramSet(storage);
        DbFile server = storage.getDatabase(0);
        // The handle's database 0 must open before exec, and it is closed again before install
        // runs.
        assertTrue(server.open());
        // what ServerManager.migrateDatabase adds to the version-1 tables read here
        server.exec("ALTER TABLE guias ADD COLUMN removed BOOL DEFAULT 0");
        server.close();
        assertTrue(programs.install(data));
        assertTrue(programs.load(false));
        return programs;
    }

    @Test
    public void installedProjectDataGivesProgramsPackagesAndGuides() throws Exception {
        ServerProgramSet programs = installProject();

        // 7 is the 'version' row of the info table.
        assertEquals(7, programs.getDataVersion());
        GuideGroup program = programs.getProgram(0);
        assertEquals("Town", program.getName());
        GuidePackage pack = program.getPackages().get(0);
        assertEquals("Walks", pack.getName());
        assertEquals(2, pack.getGuides().size());
        assertEquals("Old town", programs.getGuide(100).getName());
        // Guide 100's program id is the 1 of the program row its package points to.
        assertEquals(1, programs.getGuide(100).getProgramId());
        assertTrue(GuidePackage.exists(10));
        assertEquals(3, programs.getGuide(100).getState());
        assertEquals(2, programs.getGuide(101).getState());
        assertEquals(Arrays.asList("en"), new ArrayList<>(programs.getLanguages()));
    }

    @Test
    public void guideStateFollowsItsDownloadRow() throws Exception {
        ServerProgramSet programs = installProject();
        GuideItem guide = programs.getGuide(100);
        DbFile server = storage.getDatabase(0);

        assertTrue(server.open());
        ContentValues row = new ContentValues();
        row.put("idGuia", 100);
        row.put("idUser", 1);
        server.insert("download", row);
        // Rows are read back with canceled = 0, and each becomes a DetailInfo; fromDetails must
        // map them to a list equal to guide 100 alone.
        DbCursor cursor = server.query("SELECT * FROM download WHERE canceled = 0");
        ArrayList<DetailInfo> details = new ArrayList<>();
        while (cursor.moveToNext()) {
            details.add(new DetailInfo(cursor, storage));
        }
        cursor.close();
        assertEquals(Arrays.asList(guide), GuideItem.fromDetails(details.toArray(new DetailInfo[0])));
        // The item's state and the static getGuideState(100) are two different numbers, 6 and 1
        // here.
        assertEquals(6, guide.getState());
        assertEquals(1, GuideItem.getGuideState(100));

        // installed at version 2 while the project offers 3: an update is offered
        server.exec("INSERT INTO guias (id_guia, base, dataVersion) VALUES (100, '1.db', 2)");
        server.exec("DELETE FROM download");
        server.close();
        // markDownloaded reads the guias row inserted above: base "1.db" at version 2 against the
        // project's 3 gives state 5 on the item and 2 from the static lookup.
        guide.markDownloaded();
        assertEquals(5, guide.getState());
        assertEquals("1.db", guide.getBase());
        assertEquals(2, GuideItem.getGuideState(100));
    }

    private List<Object> ids(List items) {
        ArrayList<Object> ids = new ArrayList<>();
        for (Object item : items) {
            // Every item must be a ContentItem, or the cast throws ClassCastException.
            ids.add(((ContentItem) item).getId());
        }
        return ids;
    }

    @Test
    public void importedNewsGiveActiveItemsInPriorityOrderAndFollowTheFilter() throws Exception {
        // Items 1 to 5 have titles in both languages, and item 6 has only an endDate of 1000. The
        // paquetes rows put items 1 and 2 under 10 and items 3 and 4 under 11, with 0 in the last
        // column only for item 4.
        File news = makeDb("news.db", "news-schema.sql",
                "INSERT INTO info VALUES ('version', '2')",
                "INSERT INTO info VALUES ('languages', 'es;en')",
                "INSERT INTO fondo (id, titlees, titleen) VALUES (1, 'uno', 'one'), (2, 'dos', 'two'),"
                        + " (3, 'tres', 'three'), (4, 'cuatro', 'four'), (5, 'cinco', 'five')",
                "INSERT INTO fondo (id, endDate) VALUES (6, 1000)",
                "INSERT INTO paquetes_idx VALUES (10, 100, 2), (11, 101, 1)",
                "INSERT INTO paquetes VALUES (0, 10, 1, 1), (0, 10, 2, 1), (0, 11, 3, 1), (0, 11, 4, 0)");
        NewsManager manager = new NewsManager(storage);

        assertTrue(manager.isEmpty());
        assertTrue(manager.importFull(news));
        manager.reload(null);

        // packaged items show only in a selected package; item 6 has ended
        assertEquals(Arrays.asList(4, 5), ids(manager.getActiveItems()));
        assertEquals("five", ((ContentItem) manager.getActiveItems().get(1)).getTitle());

        assertTrue(manager.setFilter(new Filter("100:5,101:6")));
        // With the filter, the order is 3, 1, 2, 5: package 11's item first, then package 10's,
        // then the unpackaged 5. Item 4 no longer appears.
        assertEquals(Arrays.asList(3, 1, 2, 5), ids(manager.getActiveItems()));
        assertFalse(manager.isEmpty());
    }

    @Test
    public void newsWithoutPackageTablesTakeAFilter() throws Exception {
        File news = makeDb("news.db", "news-schema.sql",
                "INSERT INTO info VALUES ('version', '2')",
                "INSERT INTO fondo (id) VALUES (1)",
                "DROP TABLE paquetes");
        NewsManager manager = new NewsManager(storage);
        assertTrue(manager.importFull(news));
        manager.reload(null);

        assertTrue(manager.setFilter(new Filter("100:5")));
        assertEquals(Arrays.asList(1), ids(manager.getActiveItems()));
    }

    @Test
    public void mergeOfAnUpdateKeepsRowsItDoesNotTouch() throws Exception {
        File base = makeDb("base.db", "guide-schema.sql",
                "INSERT INTO cards (id_card, type, title) VALUES ('a', 0, 'A'), ('b', 0, 'B')",
                "INSERT INTO iconos (id_icono) VALUES ('x')");
        File update = makeDb("update.db", "guide-schema.sql",
                "INSERT INTO cards (id_card, type, title) VALUES ('b', 2, 'B2'), ('c', 1, 'C')");
        DbFile target = new DbFile(base);
        // merge fills this set with the names of the tables the update changed.
        HashSet<String> merged = new HashSet<>();

        assertTrue(target.merge(new DbFile(update), true, null, merged, false, false));
        // Only "cards" is named, because the update has no rows for iconos.
        assertEquals(new HashSet<>(Arrays.asList("cards")), merged);
        assertTrue(target.open());
        DbCursor cursor = target.query("SELECT id_card, type, title FROM cards ORDER BY id_card");
        ArrayList<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0) + cursor.getInt(1) + cursor.getString(2));
        }
        cursor.close();
        // Each row joins id, type and title: 'a' is kept, 'b' takes the update's values and 'c' is
        // added.
        assertEquals(Arrays.asList("a0A", "b2B2", "c1C"), rows);
        cursor = target.query("SELECT COUNT(*) FROM iconos");
        cursor.moveToNext();
        // The row in iconos that the update never touched is still there.
        assertEquals(1, cursor.getInt(0));
        cursor.close();
        target.close();
    }
}
