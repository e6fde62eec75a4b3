/*
 * Records, for one analysis, the remote and local storage choice for three files: the heap dump,
 * its JSON and the Eclipse file. The four dump and JSON positions are fixed in the constructor and
 * never change; the two Eclipse positions are set afterwards and stay null until then, which
 * toString prints as null.
 */
package com.renvalor.heaphero.entity;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;

/**
 * Where each file of a heap dump analysis goes: uploaded or not, kept on disk or deleted.
 */
public class HDFilesStorageStatus {
    private final RemoteStoragePosition storeHDFileRemotely;
    private final RemoteStoragePosition storeHDJSONRemotely;
    private final LocalStoragePosition storeHDFileLocally;
    private final LocalStoragePosition storeHDJSONLocally;
    /**
     * Not final and not taken by the constructor; null until setStoreEclipseFileRemotely or
     * setStoreEclipseFileLocally is called, so readers must allow null.
     */
    private RemoteStoragePosition storeEclipseFileRemotely;
    private LocalStoragePosition storeEclipseFileLocally;

    /**
     * Argument order is remote dump, remote JSON, local dump, local JSON; the two pairs share
     * types, so swapping the two remote or the two local arguments still compiles.
     */
    public HDFilesStorageStatus(RemoteStoragePosition hdFileRemote, RemoteStoragePosition jsonRemote,
                                LocalStoragePosition hdFileLocal, LocalStoragePosition jsonLocal) {
        this.storeHDFileRemotely = hdFileRemote;
        this.storeHDJSONRemotely = jsonRemote;
        this.storeHDFileLocally = hdFileLocal;
        this.storeHDJSONLocally = jsonLocal;
    }

    public RemoteStoragePosition getStoreHDFileRemotely() { return storeHDFileRemotely; }
    public RemoteStoragePosition getStoreHDJSONRemotely() { return storeHDJSONRemotely; }
    public LocalStoragePosition getStoreHDFileLocally() { return storeHDFileLocally; }
    public LocalStoragePosition getStoreHDJSONLocally() { return storeHDJSONLocally; }
    public RemoteStoragePosition getStoreEclipseFileRemotely() { return storeEclipseFileRemotely; }
    public void setStoreEclipseFileRemotely(RemoteStoragePosition p) { this.storeEclipseFileRemotely = p; }
    public LocalStoragePosition getStoreEclipseFileLocally() { return storeEclipseFileLocally; }
    public void setStoreEclipseFileLocally(LocalStoragePosition p) { this.storeEclipseFileLocally = p; }

    @Override
    public String toString() {
        return "HDFilesStorageStatus [hdFileRemote=" + storeHDFileRemotely + ", jsonRemote=" + storeHDJSONRemotely
                + ", hdFileLocal=" + storeHDFileLocally + ", jsonLocal=" + storeHDJSONLocally
                + ", eclipseRemote=" + storeEclipseFileRemotely + ", eclipseLocal=" + storeEclipseFileLocally + "]";
    }
}
