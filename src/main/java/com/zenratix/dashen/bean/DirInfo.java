/*
 * Mutable holder that pairs a directory's absolute path with a separate name for showing it; both
 * are set in the constructor and can be replaced through setters.
 */
package com.zenratix.dashen.bean;

public class DirInfo {
    private String absolutePath;
    private String displayDirName;

    public DirInfo(String absolutePath, String displayDirName) {
        this.absolutePath = absolutePath;
        this.displayDirName = displayDirName;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getDisplayDirName() {
        return displayDirName;
    }

    public void setDisplayDirName(String displayDirName) {
        this.displayDirName = displayDirName;
    }
}
