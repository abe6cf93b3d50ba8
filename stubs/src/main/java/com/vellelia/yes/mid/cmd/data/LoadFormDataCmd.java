package com.vellelia.yes.mid.cmd.data;

public class LoadFormDataCmd {
}
