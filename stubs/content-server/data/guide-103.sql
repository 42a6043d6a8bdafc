-- Guide 103: a map guide without a map archive, two POIs searched by number.
INSERT INTO info VALUES ('idGuia', '103'), ('defaultCard', ''), ('cardType', '0'), ('openType', '0'),
    ('zMin', '13'), ('zMax', '18'), ('zOrig', '16'), ('xOrig', '-1.7255'), ('yOrig', '41.9052'), ('tipo', '0'),
    ('area', '<xml></xml>'), ('perfil', ''), ('showPerfil', '0'), ('numeric', '1');
INSERT INTO iconos VALUES ('museum', png('#8a2be2', 32, 32)), ('museum_sel', png('#b266ff', 40, 40));
INSERT INTO filtros VALUES ('t', 0, 'Type', 0), ('t', 4, 'Museums', 1);
INSERT INTO pois (id_poi, name, title, subtitle, x, y, category, icon, image, card, range, position) VALUES
    ('1', 'Town museum', 'Town museum', 'History', -1.7256, 41.9051, 't4', 'museum', 'museum_1', 'c_museum', 20, 0),
    ('2', 'Art centre', 'Art centre', 'Modern art', -1.7244, 41.9058, 't4', 'museum', 'museum_2', '', 20, 1);
INSERT INTO cards (id_card, type, title, header, html, image) VALUES
    ('c_museum', 0, 'Town museum', '<h1>Town museum</h1>', '<p>Finds from the old town.</p>', 'museum_1');
INSERT INTO card_images VALUES ('c_museum', 0, 'museum_1', 'Hall', '', 0);
INSERT INTO images (name, data, width, height) VALUES ('museum_1', png('#9370db', 320, 240), 320, 240),
    ('museum_2', png('#ba55d3', 320, 240), 320, 240);
