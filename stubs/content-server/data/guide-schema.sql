-- Guide DB (one per guide; the guide chain downloads it and installs it as <downloadId>.db).
-- info keys: idGuia, map (map id; absent = the guide opens as a card), defaultCard, cardType, openType, zMin, zMax,
--            zOrig, xOrig, yOrig, tipo, area (<xml></xml>), perfil, showPerfil; the app writes dataversion.
CREATE TABLE info (key TEXT PRIMARY KEY, value TEXT);
-- map marker icons by name (PNG bytes)
CREATE TABLE iconos (id_icono TEXT PRIMARY KEY, image BLOB);
-- POIs: id_poi is the code deep links use (ItemData.hasPoi); card = code of the POI's card (cards.id_card; none = not
-- selectable). x/y = lon/lat. category = comma-separated filter keys <grupo><id> (table filtros).
-- icon = name in iconos (the selected icon is <icon>_sel). position orders the lists; < 0 = shown on the map only.
-- info keys read by the guide screens: numeric (1 = POIs searched by number), simulated (1 = no near-me),
-- qrreader, combo_list (comma-separated ids of POIs whose filter groups become the list's combos).
-- audio / target_audio: names in table audio; target_audio plays when a POI without audio becomes a panorama's target.
CREATE TABLE pois (id_poi TEXT PRIMARY KEY, name TEXT, title TEXT DEFAULT '', subtitle TEXT DEFAULT '',
    x REAL NOT NULL, y REAL NOT NULL, category TEXT DEFAULT '', icon TEXT DEFAULT '', image TEXT DEFAULT '',
    card TEXT DEFAULT '', audio TEXT DEFAULT '', range REAL DEFAULT 0, position INTEGER DEFAULT 0,
    target_audio TEXT DEFAULT '');
-- cards. type: 0 card (html), 1 panorama, 2 card2, 3 other card screen, 255 none.
-- header/html: HTML of the card's header and body (put into the provider's template when it has one);
-- audio: name in table audio ('' = none); image: unused by the card screen (its images are card_images).
CREATE TABLE cards (id_card TEXT PRIMARY KEY, type INTEGER NOT NULL DEFAULT 0, title TEXT DEFAULT '',
    html TEXT DEFAULT '', image TEXT DEFAULT '', audio TEXT DEFAULT '', header TEXT DEFAULT '');
-- the gallery of a card, in position order: image = name in table images; duration in ms (0 = gallery default)
CREATE TABLE card_images (id_card TEXT NOT NULL, position INTEGER NOT NULL, image TEXT NOT NULL,
    title TEXT DEFAULT '', description TEXT DEFAULT '', duration INTEGER DEFAULT 0, PRIMARY KEY (id_card, position));
-- images by lower-case name (ImageRules.hasImage)
CREATE TABLE images (name TEXT PRIMARY KEY, data BLOB, width INTEGER DEFAULT 0, height INTEGER DEFAULT 0);
-- audio files by name
CREATE TABLE audio (name TEXT PRIMARY KEY, data BLOB);
-- panoramas of a card of type 1 (id_card), shown in position order. image = name in table images (equirectangular,
-- 360 x 180 degrees). Angles in degrees: offsetNorth = heading of the image's left edge; horizontal/vertical limits,
-- initial angles; zoom limits; x/y = camera point (lon/lat; NULL = the user's location); range = metres of vision
-- (0 = any); filterType 1 = every POI except the excluded rows of panorama_pois, other = the listed rows only.
CREATE TABLE panoramas (id_card TEXT NOT NULL, position INTEGER NOT NULL DEFAULT 0, title TEXT DEFAULT '',
    image TEXT NOT NULL, offsetNorth REAL DEFAULT 0, fov REAL DEFAULT 60, minH REAL DEFAULT -180, maxH REAL DEFAULT 180,
    minV REAL DEFAULT -45, maxV REAL DEFAULT 45, minZoom REAL DEFAULT 1, maxZoom REAL DEFAULT 3, initH REAL DEFAULT 0,
    initV REAL DEFAULT 0, x REAL, y REAL, range REAL DEFAULT 0, filterType INTEGER DEFAULT 1,
    PRIMARY KEY (id_card, position));
-- POIs of a panorama: excluded 1 = left out (filterType 1); offsetX/offsetY shift the POI's location (lon/lat
-- degrees) for this panorama; grp orders the items in groups.
CREATE TABLE panorama_pois (id_card TEXT NOT NULL, position INTEGER NOT NULL, id_poi TEXT NOT NULL,
    excluded INTEGER DEFAULT 0, offsetX REAL DEFAULT 0, offsetY REAL DEFAULT 0, grp INTEGER DEFAULT 0, sort INTEGER DEFAULT 0);
-- filter groups of the POI lists: the row with id 0 names the group; a POI tagged <grupo><id> belongs to entry id.
-- A group whose grupo is a POI id is that POI's combo (info combo_list).
CREATE TABLE filtros (grupo TEXT NOT NULL, id INTEGER NOT NULL, name TEXT NOT NULL, position INTEGER DEFAULT 0,
    PRIMARY KEY (grupo, id));
