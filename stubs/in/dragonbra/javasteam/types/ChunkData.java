package in.dragonbra.javasteam.types;

/** Stand-in for JavaSteam's depot chunk entry: id (SHA-1), Adler-32 checksum, offset and lengths. */
public class ChunkData {
    private final byte[] chunkID;
    private final int checksum;
    private final long offset;
    private final int compressedLength;
    private final int uncompressedLength;

    public ChunkData(byte[] chunkID, int checksum, long offset, int compressedLength, int uncompressedLength) {
        this.chunkID = chunkID;
        this.checksum = checksum;
        this.offset = offset;
        this.compressedLength = compressedLength;
        this.uncompressedLength = uncompressedLength;
    }

    public byte[] getChunkID() {
        return chunkID;
    }

    public int getChecksum() {
        return checksum;
    }

    public long getOffset() {
        return offset;
    }

    public int getCompressedLength() {
        return compressedLength;
    }

    public int getUncompressedLength() {
        return uncompressedLength;
    }
}
