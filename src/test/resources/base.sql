insert into LRP_WarehouseCenter (OID, SOID, Code, Name, Enable) values (1, 1, 'WC1', '一号仓', 1), (2, 2, 'WC2', '二号仓', 0), (3, 3, 'WC3', '', 1);
