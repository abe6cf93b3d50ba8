package com.vellelia.yes.mid.cmd.data;

public class DBQueryCmd {
}
