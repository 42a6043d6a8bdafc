-- News of the stand-in's channel: three background items (one with a link), two packages.
INSERT INTO info VALUES ('version', '1'), ('timestamp', '1700000000'), ('languages', 'es;en');
INSERT INTO fondo (id, style, link, linkImage, linkPressedImage, titlees, captiones, imagees, titleen, captionen, imageen) VALUES
    (1, 0, '', '', '', 'Bienvenidos', 'Descubre la ciudad', 'news_1', 'Welcome', 'Discover the town', 'news_1'),
    (2, 0, 'https://www.example.org/', 'news_link', 'news_link_pressed', 'Agenda', 'Actividades de la semana', 'news_2',
        'Events', 'This week''s events', 'news_2'),
    (3, 0, '', '', '', 'Museos', 'Abiertos todos los días', 'news_3', 'Museums', 'Open every day', 'news_3');
INSERT INTO paquetes_idx VALUES (1, 11, 0), (2, 12, 1);
INSERT INTO paquetes VALUES (1, 1, 1, 1), (1, 1, 2, 1), (1, 2, 3, 1);
INSERT INTO imagenes VALUES ('news_1', png('#87ceeb', 320, 480)), ('news_2', png('#f4a460', 320, 480)),
    ('news_3', png('#9370db', 320, 480)), ('news_link', png('#ffffff', 96, 32)), ('news_link_pressed', png('#c0c0c0', 96, 32));
