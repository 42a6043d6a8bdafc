-- Project data of the stand-in's channel: two programs, three packages, four guides (201 is paid).
-- guides.size and guides.fileName are set by the server from the guide files it builds.
INSERT INTO info VALUES ('version', '3'), ('timestamp', '1700000000'), ('mode', '0'), ('compatible', '1');
INSERT INTO languages VALUES (0, 'en', 'English'), (1, 'es', 'Español');
INSERT INTO programs VALUES (1, 'en', 'City walks', 0), (1, 'es', 'Paseos por la ciudad', 0),
    (2, 'en', 'Surroundings', 1), (2, 'es', 'Alrededores', 1);
INSERT INTO packages VALUES (11, 'en', 1, 'Old town', 'pkg_old', 0), (11, 'es', 1, 'Casco antiguo', 'pkg_old', 0),
    (12, 'en', 1, 'Museums', 'pkg_museum', 1), (12, 'es', 1, 'Museos', 'pkg_museum', 1),
    (21, 'en', 2, 'Nature', 'pkg_nature', 0), (21, 'es', 2, 'Naturaleza', 'pkg_nature', 0);
INSERT INTO guides (id_guia, lang, id_package, name, description, card, cardType, type, openType, pendingText, access,
    dataVersion, timeStamp, icon, position) VALUES
    (101, 'en', 11, 'Old town walk', 'A walk through the old town', '', 0, 0, 0, 'Coming soon', 1, 1, 1700000000, 'guide_walk', 0),
    (101, 'es', 11, 'Paseo por el casco', 'Un paseo por el casco antiguo', '', 0, 0, 0, 'Próximamente', 1, 1, 1700000000, 'guide_walk', 0),
    (102, 'en', 11, 'Welcome', 'About the town', 'welcome', 0, 0, 1, 'Coming soon', 1, 1, 1700000000, 'guide_card', 1),
    (102, 'es', 11, 'Bienvenida', 'Sobre la ciudad', 'welcome', 0, 0, 1, 'Próximamente', 1, 1, 1700000000, 'guide_card', 1),
    (103, 'en', 12, 'Museum route', 'The town museums', '', 0, 0, 0, 'Coming soon', 1, 1, 1700000000, 'guide_museum', 0),
    (103, 'es', 12, 'Ruta de museos', 'Los museos de la ciudad', '', 0, 0, 0, 'Próximamente', 1, 1, 1700000000, 'guide_museum', 0),
    (201, 'en', 21, 'River trail', 'A trail along the river', '', 0, 0, 0, 'Needs a purchase', 2, 1, 1700000000, 'guide_nature', 0),
    (201, 'es', 21, 'Senda del río', 'Una senda junto al río', '', 0, 0, 0, 'Necesita una compra', 2, 1, 1700000000, 'guide_nature', 0);
INSERT INTO links VALUES (1, 'en', 'main', 'Tourist office', 'showPhone://976000000', 'link_phone', 0),
    (1, 'es', 'main', 'Oficina de turismo', 'showPhone://976000000', 'link_phone', 0),
    (2, 'en', 'main', 'Web site', 'https://www.example.org/', 'link_web', 1),
    (2, 'es', 'main', 'Sitio web', 'https://www.example.org/', 'link_web', 1),
    (3, 'en', 'main', 'Museum route', 'showGuide://103', 'guide_museum', 2),
    (3, 'es', 'main', 'Ruta de museos', 'showGuide://103', 'guide_museum', 2);
INSERT INTO images VALUES ('pkg_old', png('#b5651d', 96, 96)), ('pkg_museum', png('#6a5acd', 96, 96)),
    ('pkg_nature', png('#2e8b57', 96, 96)), ('guide_walk', png('#d2691e', 128, 128)),
    ('guide_card', png('#4682b4', 128, 128)), ('guide_museum', png('#8a2be2', 128, 128)),
    ('guide_nature', png('#228b22', 128, 128)), ('link_phone', png('#ff8c00', 64, 64)), ('link_web', png('#1e90ff', 64, 64));
