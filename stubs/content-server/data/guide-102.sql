-- Guide 102: a card guide (no map), opened as its card.
INSERT INTO info VALUES ('idGuia', '102'), ('defaultCard', 'welcome'), ('cardType', '0'), ('openType', '1'),
    ('tipo', '0'), ('area', '<xml></xml>'), ('perfil', ''), ('showPerfil', '0');
INSERT INTO cards (id_card, type, title, header, html, image, audio) VALUES
    ('welcome', 0, 'Welcome', '<h1>Welcome</h1>', '<p>A small town with a long history.</p>', 'welcome_1', 'welcome');
INSERT INTO card_images VALUES ('welcome', 0, 'welcome_1', 'The town', '', 0), ('welcome', 1, 'welcome_2', 'The river', '', 0);
INSERT INTO images (name, data, width, height) VALUES ('welcome_1', png('#4682b4', 320, 240), 320, 240),
    ('welcome_2', png('#5f9ea0', 320, 240), 320, 240);
INSERT INTO audio VALUES ('welcome', wav(300));
