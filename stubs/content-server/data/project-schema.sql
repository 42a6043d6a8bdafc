-- Project data DB (downloadData; installed as datosProyectos.db): the channel's programs, packages, guides and links.
-- Text rows exist once per language: lang is the app language code ("en", "es"); the app reads the rows of its
-- language, else those of the first row of `languages`.
-- info keys: version (data version, int), timestamp (s), mode (1 = program mode: the intro opens a program),
--            compatible (int)
CREATE TABLE info (key TEXT PRIMARY KEY, value TEXT);
-- code: index handed to the intro (AppConfig.serverIndex); lang: app language code; name: shown in the language list
CREATE TABLE languages (code INTEGER PRIMARY KEY, lang TEXT NOT NULL, name TEXT NOT NULL);
-- programs (GuideGroup); position orders them
CREATE TABLE programs (id_program INTEGER NOT NULL, lang TEXT NOT NULL, name TEXT, position INTEGER DEFAULT 0,
    PRIMARY KEY (id_program, lang));
-- packages (GuidePackage) of a program
CREATE TABLE packages (id_package INTEGER NOT NULL, lang TEXT NOT NULL, id_program INTEGER NOT NULL, name TEXT,
    icon TEXT DEFAULT '', position INTEGER DEFAULT 0, PRIMARY KEY (id_package, lang));
-- guides (GuideItem) of a package.
-- name: short title; description: long title; card: card opened by openType 1 (cardType: see guide-schema cards.type);
-- type: guide type; openType 0 = map screen, 1 = card; defaultAction / infoLink: deep links ('' = none);
-- pendingText: shown while the guide is not yet available (access 0 = blocked, 1 = free, 2 = paid: needs a purchase);
-- size (bytes), dataVersion, timeStamp (s): the version the server offers; fileName: name of the download file.
CREATE TABLE guides (id_guia INTEGER NOT NULL, lang TEXT NOT NULL, id_package INTEGER NOT NULL, name TEXT,
    description TEXT DEFAULT '', card TEXT DEFAULT '', cardType INTEGER DEFAULT 0, type INTEGER DEFAULT 0,
    openType INTEGER DEFAULT 0, defaultAction TEXT DEFAULT '', infoLink TEXT DEFAULT '', pendingText TEXT DEFAULT '',
    access INTEGER DEFAULT 1, size INTEGER DEFAULT 0, dataVersion INTEGER DEFAULT 0, timeStamp INTEGER DEFAULT 0,
    fileName TEXT DEFAULT '', icon TEXT DEFAULT '', position INTEGER DEFAULT 0, PRIMARY KEY (id_guia, lang));
-- links (LinkGroup) shown under a package's guides; groupName as the app asks it (Preferences "mainLinkGroup")
CREATE TABLE links (id_link INTEGER NOT NULL, lang TEXT NOT NULL, groupName TEXT NOT NULL, title TEXT,
    target TEXT NOT NULL, image TEXT DEFAULT '', position INTEGER DEFAULT 0, PRIMARY KEY (id_link, lang));
-- images named by packages.icon, guides.icon, links.image (PNG/JPEG bytes)
CREATE TABLE images (name TEXT PRIMARY KEY, data BLOB);
