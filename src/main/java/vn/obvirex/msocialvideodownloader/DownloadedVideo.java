/*
 * Serializable holder for one video file, passed between activities as an intent extra.
 */
package vn.obvirex.msocialvideodownloader;

import java.io.File;
import java.io.Serializable;

public class DownloadedVideo implements Serializable {
    private File file;

    public File getFile() {
        return this.file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
