package in.dragonbra.javasteam.types;

import java.util.List;

/** Stand-in for JavaSteam's depot manifest: the files of one depot version. */
public class DepotManifest {
    private final int depotID;
    private final long manifestGID;
    /**
     * There is no decryptFilenames here, unlike JavaSteam's manifest, so this flag is only
     * reported.
     */
    private final boolean filenamesEncrypted;
    private final List<FileData> files;

    public DepotManifest(int depotID, long manifestGID, boolean filenamesEncrypted, List<FileData> files) {
        this.depotID = depotID;
        this.manifestGID = manifestGID;
        this.filenamesEncrypted = filenamesEncrypted;
        this.files = files;
    }

    public int getDepotID() {
        return depotID;
    }

    public long getManifestGID() {
        return manifestGID;
    }

    public boolean getFilenamesEncrypted() {
        return filenamesEncrypted;
    }

    public List<FileData> getFiles() {
        return files;
    }
}
