/*
 * Holds the DFU file list handed to a task as a parameter. It starts as an empty list, and setList
 * replaces it with the caller's list.
 */
package com.ralmetro.ble.gr.libdfu.task.param;

import com.ralmetro.ble.gr.libdfu.dfu.entity.DfuFile;
import com.ralmetro.ble.libcomx.task.ITaskParameter;

import java.util.Collections;
import java.util.List;

public class DfuFileList implements ITaskParameter {
    private List<DfuFile> list;

    public DfuFileList() {
        // This empty list is immutable, so callers should use setList rather than adding to the
        // list returned by getList.
        this.list = Collections.emptyList();

    }

    public List<DfuFile> getList() {
        return list;
    }

    public void setList(List<DfuFile> list) {
        this.list = list;
    }
}
