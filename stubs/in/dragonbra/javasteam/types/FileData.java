package in.dragonbra.javasteam.types;

import in.dragonbra.javasteam.enums.EDepotFileFlag;

import java.util.EnumSet;
import java.util.List;

/** Stand-in for JavaSteam's depot manifest file entry ('/'-separated name). */
public class FileData {
    private final String fileName;
    private final EnumSet<EDepotFileFlag> flags;
    private final long totalSize;
    private final byte[] fileHash;
    /**
     * Unlike JavaSteam's FileData, this class stores no symlink target.
     */
    private final List<ChunkData> chunks;

    public FileData(String fileName, EnumSet<EDepotFileFlag> flags, long totalSize, byte[] fileHash,
                    List<ChunkData> chunks) {
        this.fileName = fileName;
        this.flags = flags;
        this.totalSize = totalSize;
        this.fileHash = fileHash;
        this.chunks = chunks;
    }

    public String getFileName() {
        return fileName;
    }

    public EnumSet<EDepotFileFlag> getFlags() {
        return flags;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public byte[] getFileHash() {
        return fileHash;
    }

    public List<ChunkData> getChunks() {
        return chunks;
    }
}
