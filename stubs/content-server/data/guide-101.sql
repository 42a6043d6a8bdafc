-- Guide 101: map guide (map archive 1) with four POIs, an HTML card with images and audio, and a panorama card.
INSERT INTO info VALUES ('idGuia', '101'), ('map', '1'), ('defaultCard', ''), ('cardType', '0'), ('openType', '0'),
    ('zMin', '13'), ('zMax', '18'), ('zOrig', '16'), ('xOrig', '-1.7250'), ('yOrig', '41.9050'), ('tipo', '0'),
    ('area', '<xml></xml>'), ('perfil', ''), ('showPerfil', '0'), ('combo_list', 'p101_1');
INSERT INTO iconos VALUES ('monument', png('#cc3333', 32, 32)), ('monument_sel', png('#ff6666', 40, 40)),
    ('viewpoint', png('#3366cc', 32, 32)), ('viewpoint_sel', png('#6699ff', 40, 40)),
    ('church', png('#996633', 32, 32)), ('church_sel', png('#cc9966', 40, 40));
-- filter group t (type) and the combo of POI p101_1 (area)
INSERT INTO filtros VALUES ('t', 0, 'Type', 0), ('t', 1, 'Monuments', 1), ('t', 2, 'Churches', 2), ('t', 3, 'Viewpoints', 3),
    ('p101_1', 0, 'Area', 0), ('p101_1', 1, 'Centre', 1), ('p101_1', 2, 'River', 2);
INSERT INTO pois (id_poi, name, title, subtitle, x, y, category, icon, image, card, audio, range, position) VALUES
    ('p101_1', 'Main square', 'Main square', 'Town hall', -1.7251, 41.9047, 't1,p101_11', 'monument', 'plaza_1', 'c_square', 'square', 30, 0),
    ('p101_2', 'Cathedral', 'Cathedral', 'Gothic', -1.7262, 41.9061, 't2,p101_11', 'church', 'cathedral', 'c_cathedral', '', 40, 1),
    ('p101_3', 'Viewpoint', 'Viewpoint', 'Views of the valley', -1.7238, 41.9042, 't3,p101_12', 'viewpoint', 'view_1', 'c_view', '', 50, 2),
    ('p101_4', 'Old bridge', 'Old bridge', 'Over the river', -1.7229, 41.9055, 't1,p101_12', 'monument', 'bridge', '', '', 25, 3);
INSERT INTO cards (id_card, type, title, header, html, image, audio) VALUES
    ('c_square', 0, 'Main square', '<h1>Main square</h1>', '<p>The square has been the heart of the town for centuries.</p>', 'plaza_1', 'square'),
    ('c_cathedral', 0, 'Cathedral', '<h1>Cathedral</h1>', '<p>A gothic cathedral with a brick tower.</p>', 'cathedral', ''),
    ('c_view', 1, 'Viewpoint', '', '', 'view_1', '');
INSERT INTO card_images VALUES ('c_square', 0, 'plaza_1', 'The square', 'Seen from the town hall', 0),
    ('c_square', 1, 'plaza_2', 'Arcades', 'The arcades on the east side', 0),
    ('c_square', 2, 'plaza_3', 'Fountain', 'The fountain', 0),
    ('c_cathedral', 0, 'cathedral', 'Cathedral', '', 0);
INSERT INTO panoramas (id_card, position, title, image, offsetNorth, x, y, range) VALUES
    ('c_view', 0, 'Valley', 'pano_1', 0, -1.7238, 41.9042, 500),
    ('c_view', 1, 'Old town', 'pano_2', 180, -1.7238, 41.9042, 500);
INSERT INTO panorama_pois (id_card, position, id_poi, excluded) VALUES ('c_view', 0, 'p101_3', 1), ('c_view', 1, 'p101_3', 1);
INSERT INTO images (name, data, width, height) VALUES ('plaza_1', png('#e0b060', 320, 240), 320, 240),
    ('plaza_2', png('#c09040', 320, 240), 320, 240), ('plaza_3', png('#a07020', 320, 240), 320, 240),
    ('cathedral', png('#806050', 320, 240), 320, 240), ('view_1', png('#70a0d0', 320, 240), 320, 240),
    ('bridge', png('#607080', 320, 240), 320, 240),
    ('pano_1', png('#5f9ea0', 512, 256), 512, 256), ('pano_2', png('#bc8f8f', 512, 256), 512, 256);
UPDATE pois SET target_audio = 'cathedral_name' WHERE id_poi = 'p101_2';
INSERT INTO audio VALUES ('square', wav(500)), ('cathedral_name', wav(300));
