package com.vellelia.yes.mid.mobile.web.cmd.imge;

public class UploadImageCmd {
}
