-- Map archive 1 (guide 101): map tiles by zoom and x/y tile number, PNG bytes.
CREATE TABLE info (key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE tiles (zoom INTEGER NOT NULL, x INTEGER NOT NULL, y INTEGER NOT NULL, image BLOB,
    PRIMARY KEY (zoom, x, y));
INSERT INTO info VALUES ('idMap', '1'), ('minZoom', '16'), ('maxZoom', '16');
INSERT INTO tiles VALUES (16, 32453, 24211, png('#f0ead6', 256, 256)), (16, 32454, 24211, png('#eae4d0', 256, 256));
