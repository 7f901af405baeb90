-- Stand-in for the app's board server (local tests and runs): seed data. Post indexes: W 1-12, P 13-15, D 16-18.
INSERT INTO post (type, title, content, img, creation, like_count, re_count) VALUES
('W', '말씀 1', '첫 번째 말씀입니다.', 'img/w1.png', '2024-03-01 07:00', 40, 0),
('W', '말씀 2', '두 번째 말씀입니다.', 'img/w1.png', '2024-03-02 07:00', 3, 0),
('W', '말씀 3', '세 번째 말씀입니다.', 'img/w1.png', '2024-03-03 07:00', 25, 0),
('W', '말씀 4', '네 번째 말씀입니다.', 'img/w1.png', '2024-03-04 07:00', 7, 0),
('W', '말씀 5', '다섯 번째 말씀입니다.', 'img/w1.png', '2024-03-05 07:00', 31, 0),
('W', '말씀 6', '여섯 번째 말씀입니다.', 'img/w1.png', '2024-03-06 07:00', 0, 0),
('W', '말씀 7', '일곱 번째 말씀입니다.', 'img/w1.png', '2024-03-07 07:00', 18, 0),
('W', '말씀 8', '여덟 번째 말씀입니다.', 'img/w1.png', '2024-03-08 07:00', 12, 0),
('W', '말씀 9', '아홉 번째 말씀입니다.', 'img/w1.png', '2024-03-09 07:00', 5, 0),
('W', '말씀 10', '열 번째 말씀입니다.', 'img/w1.png', '2024-03-10 07:00', 22, 0),
('W', '말씀 11', '열한 번째 말씀입니다.', 'img/w1.png', '2024-03-11 07:00', 9, 0),
('W', '말씀 12', '열두 번째 말씀입니다.', 'img/w1.png', '2024-03-12 07:00', 2, 2),
('P', '기도 1', '첫 번째 기도입니다.', 'img/p1.png', '2024-03-01 08:00', 4, 0),
('P', '기도 2', '두 번째 기도입니다.', 'img/p1.png', '2024-03-02 08:00', 1, 0),
('P', '기도 3', '세 번째 기도입니다.', 'img/p1.png', '2024-03-03 08:00', 6, 0),
('D', '나눔 1', '첫 번째 나눔입니다.', 'img/d1.png', '2024-03-01 09:00', 2, 0),
('D', '나눔 2', '두 번째 나눔입니다.', 'img/d1.png', '2024-03-02 09:00', 8, 0),
('D', '나눔 3', '세 번째 나눔입니다.', 'img/d1.png', '2024-03-03 09:00', 3, 0);
INSERT INTO reply (post_idx, writer, content, img, creation) VALUES
(12, '요한', '은혜로운 말씀 감사합니다.', '', '2024-03-12 08:00'),
(12, '마리아', '아멘!', 'img/w1.png', '2024-03-12 09:00');
INSERT INTO re_reply (re_index, writer, content, img, creation) VALUES
(1, '베드로', '저도 그렇게 생각해요.', '', '2024-03-12 10:00');
INSERT INTO notice (title, content, creation) VALUES
('서비스 오픈', '앱을 오픈했습니다.', '2024-02-01 10:00'),
('업데이트 안내', '새 버전이 나왔습니다.', '2024-02-15 10:00'),
('점검 안내', '3월 20일 서버 점검이 있습니다.', '2024-03-10 10:00');
INSERT INTO recommend_app (icon, title, subtitle, url) VALUES
('img/app.png', 'Sample Bible', '매일 읽는 성경', 'com.example.samplebible'),
('img/app.png', 'Sample Hymns', '찬송가 모음', 'com.example.samplehymns');
INSERT INTO setting (name, value) VALUES ('ad_percent', '34');
