-- News DB (downloadNews; full file). <l> stands for each news language code as the app normalises it: the part of
-- the info "languages" entry after the dash, lower case, so the data gives plain codes ("es;en" -> es, en); e.g. titlees, titleen.
-- info keys: version (int), timestamp (s), languages ("es;en"); the app writes utcNow / localNow (s).
CREATE TABLE info (key TEXT PRIMARY KEY, value TEXT);
-- the news items (intro background gallery). startDate / endDate: local time in s, NULL = open.
-- link: deep link ('' = none) with linkPosition ("left,top,width,height" when linkFlags has 0x1000) and linkFlags;
-- icon, image<l>, linkImage, linkPressedImage: names in `imagenes`. style orders the items.
CREATE TABLE fondo (id INTEGER PRIMARY KEY, style INTEGER DEFAULT 0, startDate REAL, endDate REAL, icon TEXT DEFAULT '',
    link TEXT DEFAULT '', linkPosition TEXT DEFAULT '', linkFlags INTEGER DEFAULT 0, linkImage TEXT DEFAULT '',
    linkPressedImage TEXT DEFAULT '',
    bannerTypees INTEGER DEFAULT 0, titlees TEXT DEFAULT '', captiones TEXT DEFAULT '', imagees TEXT DEFAULT '',
    bannerTypeen INTEGER DEFAULT 0, titleen TEXT DEFAULT '', captionen TEXT DEFAULT '', imageen TEXT DEFAULT '');
-- packages: cod_paquete is the key a session Filter entry names; prioridad orders selected packages (low first)
CREATE TABLE paquetes_idx (id_paquete INTEGER PRIMARY KEY, cod_paquete INTEGER NOT NULL, prioridad INTEGER DEFAULT 0);
-- package contents: type 0 (ordering groups) or 1; activo 0 hides the item in a selected package, 1 hides it in an
-- unselected one
CREATE TABLE paquetes (type INTEGER NOT NULL, id_paquete INTEGER NOT NULL, id_item INTEGER NOT NULL,
    activo INTEGER NOT NULL DEFAULT 1, PRIMARY KEY (type, id_paquete, id_item));
CREATE TABLE imagenes (name TEXT PRIMARY KEY, data BLOB);
