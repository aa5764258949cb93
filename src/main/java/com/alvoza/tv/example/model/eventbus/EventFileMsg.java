/*
 * Carries a set of files and a start position, filled through one of three constructors. The first
 * two set the OSFile list, and the second also sets the local-picture flag and the file type. The
 * third sets a list of local File objects instead. Fields a constructor skips keep their defaults:
 * false, a null type and empty lists.
 */
package com.alvoza.tv.example.model.eventbus;

import com.alvoza.tv.example.model.OSFile;
import com.alvoza.tv.example.model.OneOSFileType;

import java.io.File;
import java.util.ArrayList;

public class EventFileMsg {
    private int startIndex;
    private boolean isLocalPicture;
    /**
     * Starts empty, so getOSFileList() returns a list rather than null after the third
     * constructor. The constructors store the caller's list reference, so the caller's later
     * changes show here.
     */
    private ArrayList<OSFile> oneOSFilesList = new ArrayList<OSFile>();
    private ArrayList<File> picList = new ArrayList<>();
    private OneOSFileType fileType;

    public EventFileMsg(int startIndex, ArrayList<OSFile> oneOSFilesList) {
        this.startIndex = startIndex;
        this.oneOSFilesList = oneOSFilesList;
    }

    public EventFileMsg(int startIndex, boolean isLocalPicture, ArrayList<OSFile> oneOSFilesList, OneOSFileType fileType) {
        this.startIndex = startIndex;
        this.isLocalPicture = isLocalPicture;
        this.oneOSFilesList = oneOSFilesList;
        this.fileType = fileType;
    }

    public EventFileMsg(int startIndex, boolean isLocalPicture, ArrayList<File> picList) {
        this.startIndex = startIndex;
        this.isLocalPicture = isLocalPicture;
        this.picList = picList;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public boolean isLocalPicture() {
        return isLocalPicture;
    }

    public void setLocalPicture(boolean localPicture) {
        isLocalPicture = localPicture;
    }

    public ArrayList<OSFile> getOSFileList() {
        return oneOSFilesList;
    }

    public void setOSFileList(ArrayList<OSFile> oneOSFilesList) {
        this.oneOSFilesList = oneOSFilesList;
    }

    public OneOSFileType getFileType() {
        return fileType;
    }

    public void setFileType(OneOSFileType fileType) {
        this.fileType = fileType;
    }

    public  ArrayList<File> getPicList() {
        return picList;
    }

    public void setPicList(ArrayList<File> picList) {
        this.picList = picList;
    }
}
