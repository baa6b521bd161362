package com.st.microxplorer.stobjects;

import java.io.File;

import javax.swing.filechooser.FileView;

/**
 * File view of the patch chooser: zip files are described as patches.
 */
public class STFileView extends FileView {

    @Override
    public String getTypeDescription(File file) {
	return file.getName().toLowerCase().endsWith(".zip") ? "Patch file" : null;
    }
}
