package com.fennelor;

/** MainService's binder: another app hands it a path to walk to and download. */
interface DownloadRemote {
    int SetCallPath(String szPath);
}
