insert ignore into SYS_Operator (OID, SOID, Code) values (1, 1, 'Admin');
