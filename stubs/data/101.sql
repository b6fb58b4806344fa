-- City 101: tables of <id>.db (design.md). Logo and MapPng blobs are filled by server.py.
CREATE TABLE LineInfo (ID TEXT, NameZhs TEXT, NameZht TEXT, NameEN TEXT, OriSta TEXT, DesSta TEXT, NumSta INTEGER, isHide INTEGER, LineType TEXT, OrderID INTEGER, Logo BLOB);
CREATE TABLE LineSet (ID TEXT, IsCircle INTEGER);
CREATE TABLE LineStation (ID TEXT, LineID TEXT, Direction INTEGER, StaID TEXT, PrevSta TEXT, NextSta TEXT, FTime TEXT, LTime TEXT, DoorOpen TEXT, OrderID INTEGER);
CREATE TABLE Station (ID TEXT, NameZhs TEXT, NameZht TEXT, NameEN TEXT, NamePY TEXT, Lat REAL, Lng REAL, Position INTEGER, MapX INTEGER, MapY INTEGER, InConstruction INTEGER);
CREATE TABLE MapPng (MapPic BLOB);

INSERT INTO LineInfo VALUES ('1', '板南线', '板南線', 'Bannan Line', '4', '3', 3, 0, '0', 1, NULL);
INSERT INTO LineInfo VALUES ('2', '淡水信义线', '淡水信義線', 'Tamsui-Xinyi Line', '2', '5', 3, 0, '0', 2, NULL);

INSERT INTO LineSet VALUES ('1', 0);
INSERT INTO LineSet VALUES ('2', 0);

INSERT INTO LineStation VALUES ('1', '1', 1, '4', '0', '1', '6:00', '24:00', 'R', 101);
INSERT INTO LineStation VALUES ('2', '1', 1, '1', '4', '3', '6:02', '24:02', 'R', 102);
INSERT INTO LineStation VALUES ('3', '1', 1, '3', '1', '0', '6:04', '24:04', 'R', 103);
INSERT INTO LineStation VALUES ('4', '1', 0, '3', '0', '1', '6:05', '24:10', 'L', 101);
INSERT INTO LineStation VALUES ('5', '1', 0, '1', '3', '4', '6:07', '24:12', 'L', 102);
INSERT INTO LineStation VALUES ('6', '2', 1, '2', '0', '1', '6:00', '23:40', 'R', 201);
INSERT INTO LineStation VALUES ('7', '2', 1, '1', '2', '5', '6:03', '23:43', 'R', 202);
INSERT INTO LineStation VALUES ('8', '2', 1, '5', '1', '0', '6:06', '23:46', 'R', 203);
INSERT INTO LineStation VALUES ('9', '2', 0, '5', '0', '1', '6:02', '23:50', 'L', 201);
INSERT INTO LineStation VALUES ('10', '2', 0, '1', '5', '2', '6:05', '23:53', 'L', 202);

INSERT INTO Station VALUES ('1', '台北车站', '台北車站', 'Taipei Main Station', 'TaiBeiCheZhan', 25.0478, 121.517, 0, 400, 300, 0);
INSERT INTO Station VALUES ('2', '中山', '中山', 'Zhongshan', 'ZhongShan', 25.0527, 121.5204, 0, 400, 120, 0);
INSERT INTO Station VALUES ('3', '善导寺', '善導寺', 'Shandao Temple', 'ShanDaoSi', 25.0448, 121.5232, 0, 600, 300, 0);
INSERT INTO Station VALUES ('4', '西门', '西門', 'Ximen', 'XiMen', 25.0421, 121.5081, 0, 200, 300, 0);
INSERT INTO Station VALUES ('5', '台大医院', '臺大醫院', 'NTU Hospital', 'TaiDaYiYuan', 25.0417, 121.5162, 0, 400, 480, 0);
