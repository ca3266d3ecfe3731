// Stand-in for Zendesk's Belvedere file picker: com.zendesk.belvedere.BelvedereResult.
package com.zendesk.belvedere;

import java.io.File;

public class BelvedereResult {

    private final File file;

    public BelvedereResult(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
