-- Guide 201: paid (package 21 must be purchased), one POI.
INSERT INTO info VALUES ('idGuia', '201'), ('defaultCard', ''), ('cardType', '0'), ('openType', '0'),
    ('zMin', '12'), ('zMax', '17'), ('zOrig', '14'), ('xOrig', '-1.7300'), ('yOrig', '41.9000'), ('tipo', '0'),
    ('area', '<xml></xml>'), ('perfil', ''), ('showPerfil', '0');
INSERT INTO iconos VALUES ('nature', png('#228b22', 32, 32)), ('nature_sel', png('#44cc44', 40, 40));
INSERT INTO pois (id_poi, name, title, x, y, icon, image, range, position) VALUES
    ('p201_1', 'River bend', 'River bend', -1.7310, 41.8990, 'nature', 'river', 50, 0);
INSERT INTO images (name, data, width, height) VALUES ('river', png('#2e8b57', 320, 240), 320, 240);
