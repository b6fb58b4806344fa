-- City 3: tables of <id>.db (design.md). Logo and MapPng blobs are filled by server.py.
CREATE TABLE LineInfo (ID TEXT, NameZhs TEXT, NameZht TEXT, NameEN TEXT, OriSta TEXT, DesSta TEXT, NumSta INTEGER, isHide INTEGER, LineType TEXT, OrderID INTEGER, Logo BLOB);
CREATE TABLE LineSet (ID TEXT, IsCircle INTEGER);
CREATE TABLE LineStation (ID TEXT, LineID TEXT, Direction INTEGER, StaID TEXT, PrevSta TEXT, NextSta TEXT, FTime TEXT, LTime TEXT, DoorOpen TEXT, OrderID INTEGER);
CREATE TABLE Station (ID TEXT, NameZhs TEXT, NameZht TEXT, NameEN TEXT, NamePY TEXT, Lat REAL, Lng REAL, Position INTEGER, MapX INTEGER, MapY INTEGER, InConstruction INTEGER);
CREATE TABLE MapPng (MapPic BLOB);

INSERT INTO LineInfo VALUES ('1', '1号线', '1號線', 'Line 1', '1', '4', 4, 0, '0', 1, NULL);
INSERT INTO LineInfo VALUES ('2', '2号线', '2號線', 'Line 2', '3', '3', 4, 0, '0', 2, NULL);
INSERT INTO LineInfo VALUES ('3', '机场线', '機場線', 'Airport Shuttle', '4', '9', 2, 1, '5', 3, NULL);

INSERT INTO LineSet VALUES ('1', 0);
INSERT INTO LineSet VALUES ('2', 1);
INSERT INTO LineSet VALUES ('3', 0);

INSERT INTO LineStation VALUES ('1', '1', 1, '1', '0', '2', '5:30', '22:30', 'R', 101);
INSERT INTO LineStation VALUES ('2', '1', 1, '2', '1', '3', '5:33', '22:33', 'R', 102);
INSERT INTO LineStation VALUES ('3', '1', 1, '3', '2', '4', '5:36', '22:36', 'R', 103);
INSERT INTO LineStation VALUES ('4', '1', 1, '4', '3', '0', '5:39', '22:39', 'R', 104);
INSERT INTO LineStation VALUES ('5', '1', 0, '4', '0', '3', '5:35', '22:45', 'L', 101);
INSERT INTO LineStation VALUES ('6', '1', 0, '3', '4', '2', '5:38', '22:48', 'L', 102);
INSERT INTO LineStation VALUES ('7', '1', 0, '2', '3', '1', '5:41', '22:51', 'L', 103);
INSERT INTO LineStation VALUES ('8', '2', 1, '3', '7', '5', '6:00', '23:50', 'R', 201);
INSERT INTO LineStation VALUES ('9', '2', 1, '5', '3', '6', '6:04', '23:54', 'R', 202);
INSERT INTO LineStation VALUES ('10', '2', 1, '6', '5', '7', '6:08', '23:58', 'R', 203);
INSERT INTO LineStation VALUES ('11', '2', 1, '7', '6', '3', '6:12', '24:02', 'R', 204);
INSERT INTO LineStation VALUES ('12', '2', 0, '3', '5', '7', '6:05', '24:05', 'L', 201);
INSERT INTO LineStation VALUES ('13', '2', 0, '7', '3', '6', '6:09', '24:09', 'L', 202);
INSERT INTO LineStation VALUES ('14', '2', 0, '6', '7', '5', '6:13', '24:13', 'L', 203);
INSERT INTO LineStation VALUES ('15', '2', 0, '5', '6', '3', '6:17', '24:17', 'L', 204);
INSERT INTO LineStation VALUES ('16', '3', 1, '4', '0', '9', '6:30', '23:30', 'R', 301);
INSERT INTO LineStation VALUES ('17', '3', 1, '9', '4', '0', '6:55', '23:55', 'R', 302);
INSERT INTO LineStation VALUES ('18', '3', 0, '9', '0', '4', '6:10', '24:15', 'L', 301);

INSERT INTO Station VALUES ('1', '徐家汇', '徐家匯', 'Xujiahui', 'XuJiaHui', 31.195, 121.437, 0, 150, 450, 0);
INSERT INTO Station VALUES ('2', '陕西南路', '陝西南路', 'South Shaanxi Road', 'ShanXiNanLu', 31.216, 121.459, 0, 250, 350, 0);
INSERT INTO Station VALUES ('3', '人民广场', '人民廣場', 'People''s Square', 'RenMinGuangChang', 31.2323, 121.4751, 0, 400, 300, 0);
INSERT INTO Station VALUES ('4', '上海火车站', '上海火車站', 'Shanghai Railway Station', 'ShangHaiHuoCheZhan', 31.249, 121.456, 0, 400, 120, 0);
INSERT INTO Station VALUES ('5', '南京东路', '南京東路', 'East Nanjing Road', 'NanJingDongLu', 31.2384, 121.4843, 0, 550, 250, 0);
INSERT INTO Station VALUES ('6', '陆家嘴', '陸家嘴', 'Lujiazui', 'LuJiaZui', 31.238, 121.502, 0, 650, 350, 0);
INSERT INTO Station VALUES ('7', '豫园', '豫園', 'Yuyuan Garden', 'YuYuan', 31.227, 121.492, 0, 500, 450, 0);
INSERT INTO Station VALUES ('8', '新天地', '新天地', 'Xintiandi', 'XinTianDi', -1, -1, 0, 300, 520, 1);
INSERT INTO Station VALUES ('9', '虹桥机场', '虹橋機場', 'Hongqiao Airport', 'HongQiaoJiChang', 31.1979, 121.3363, 0, 200, 60, 0);
