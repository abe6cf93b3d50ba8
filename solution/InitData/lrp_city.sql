insert into LRP_City (OID, SOID, Code, Name, ProvinceId) values (1101, 1101, '110100', '北京市', 11);
insert into LRP_City (OID, SOID, Code, Name, ProvinceId) values (3101, 3101, '310100', '上海市', 31);
insert into LRP_City (OID, SOID, Code, Name, ProvinceId) values (4401, 4401, '440100', '广州市', 44);
insert into LRP_City (OID, SOID, Code, Name, ProvinceId) values (4403, 4403, '440300', '深圳市', 44);
