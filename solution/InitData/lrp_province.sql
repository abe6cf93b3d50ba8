insert into LRP_Province (OID, SOID, Code, Name, CountryId) values (11, 11, '110000', '北京市', 1);
insert into LRP_Province (OID, SOID, Code, Name, CountryId) values (31, 31, '310000', '上海市', 1);
insert into LRP_Province (OID, SOID, Code, Name, CountryId) values (44, 44, '440000', '广东省', 1);
