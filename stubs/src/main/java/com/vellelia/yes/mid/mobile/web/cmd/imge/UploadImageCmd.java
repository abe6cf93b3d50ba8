/*
 * Stand-in for the host's image upload command: keeps the image under the folder of the setting
 * image.dir as FORM/OID/FILE and gives that stored name. Not the host's code.
 */
package com.vellelia.yes.mid.mobile.web.cmd.imge;

import com.vellelia.yigo.host.Host;
import com.vellelia.yigo.mid.base.DefaultContext;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class UploadImageCmd {
	private final String formKey;
	private final String fileName;
	private final long oid;
	private final InputStream image;

	public UploadImageCmd(String formKey, String fileName, long oid, InputStream image) {
		this.formKey = formKey;
		this.fileName = fileName;
		this.oid = oid;
		this.image = image;
	}

	public Object doCmd(DefaultContext context) throws Throwable {
		String name = formKey + "/" + oid + "/" + fileName;
		Path file = Paths.get(Host.setting("image.dir", "target/images")).resolve(name);
		Files.createDirectories(file.getParent());
		try (InputStream in = image) {
			Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
		}
		return name;
	}
}
