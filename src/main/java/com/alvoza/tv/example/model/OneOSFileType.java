/*
 * Lists the kinds of file views and maps each kind to the values other code needs: a server type
 * string, a display string resource, a root path and a search type. Each mapping is a static
 * method that compares by identity, so a null type falls through to the default branch.
 */
package com.alvoza.tv.example.model;

import com.alvoza.tv.example.R;

import java.io.Serializable;

public enum OneOSFileType implements Serializable {
    ALL,                //整个网盘
    PRIVATE,            //我的文件
    PUBLIC,
    RECYCLE,
    DOC,
    PICTURE,
    VIDEO,
    AUDIO,
    ARIADOWNLOAD,        //ARIA
    RECENT,
    USB,
    BT;

    /**
     * DOC, VIDEO and AUDIO get their own names. Every other type, including ALL, PRIVATE and null,
     * falls back to "pic", unlike getSearchType, which falls back to "all".
     */
    public static String getServerTypeName(OneOSFileType type) {
        if (type == DOC) {
            return "doc";
        } else if (type == VIDEO) {
            return "video";
        } else if (type == AUDIO) {
            return "audio";
        } else {
            return "pic";
        }
    }

    public static int getTypeName(OneOSFileType type) {
        // The nested ternaries are checked in order. ALL, PRIVATE, BT and null all reach the last
        // branch, item_type_myFile.
        return type == OneOSFileType.PUBLIC ? R.string.item_type_public : (type == OneOSFileType.RECYCLE ? R.string.item_type_recycle
                        : (type == OneOSFileType.DOC ? R.string.item_type_doc : (type == OneOSFileType.VIDEO ? R.string.item_type_video
                                : (type == OneOSFileType.AUDIO ? R.string.item_type_audio : (type == OneOSFileType.PICTURE ? R.string.item_type_pic
                                        : (type == OneOSFileType.ARIADOWNLOAD ? R.string.item_type_aria2 : (type == OneOSFileType.RECENT ? R.string.item_type_recent : (type == OneOSFileType.USB ? R.string.item_tool_usb : R.string.item_type_myFile))))))));
    }

    public static String getRootPath(OneOSFileType type) {
        // PRIVATE and the four media types share the root "/" and PUBLIC uses "public/". Every
        // other type, and null, returns null.
        String rootPath = null;
        if (type == OneOSFileType.PRIVATE || type == OneOSFileType.PICTURE || type == OneOSFileType.AUDIO
                || type == OneOSFileType.VIDEO || type == OneOSFileType.DOC) {
            rootPath = "/";
        } else if (type == OneOSFileType.PUBLIC) {
            rootPath = "public/";
        }
        return rootPath;
    }

    public static String getSearchType(OneOSFileType type) {
        String fileType = "all";
        if (type == OneOSFileType.PICTURE) {
            fileType = "pic";
        } else if (type == OneOSFileType.DOC) {
            fileType = "doc";
        } else if (type == OneOSFileType.VIDEO) {
            fileType = "video";
        } else if (type == OneOSFileType.AUDIO) {
            fileType = "audio";
        }
        return fileType;
    }

}
