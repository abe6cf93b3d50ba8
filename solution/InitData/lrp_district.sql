insert into LRP_District (OID, SOID, Code, Name, CityId) values (110105, 110105, '110105', '朝阳区', 1101);
insert into LRP_District (OID, SOID, Code, Name, CityId) values (110108, 110108, '110108', '海淀区', 1101);
insert into LRP_District (OID, SOID, Code, Name, CityId) values (310101, 310101, '310101', '黄浦区', 3101);
insert into LRP_District (OID, SOID, Code, Name, CityId) values (310115, 310115, '310115', '浦东新区', 3101);
insert into LRP_District (OID, SOID, Code, Name, CityId) values (440106, 440106, '440106', '天河区', 4401);
insert into LRP_District (OID, SOID, Code, Name, CityId) values (440305, 440305, '440305', '南山区', 4403);
