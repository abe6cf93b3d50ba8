insert into BK_Country (OID, SOID, Code, Name) values (1, 1, 'CN', '中国');
