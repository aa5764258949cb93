package com.alvoza.tv.example.model;

import com.chad.library.adapter.base.entity.SectionEntity;

/**
 * A date header, or a file together with its index in the list of files only.
 */
public class TimelineSection extends SectionEntity<OSFile> {
    private int position;

    public TimelineSection(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public TimelineSection(OSFile file, int position) {
        super(file);
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
