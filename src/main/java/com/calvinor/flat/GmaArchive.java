/*
 * Reads GMA addon archives stored raw or wrapped in one of two LZMA headers, and unpacks their
 * entries. Metadata is parsed either by random access on a raw file (parse) or as a stream through
 * IndexInput, which caps how many bytes the metadata may span. Compressed input is decoded by
 * openLzma, either to a temporary raw file or as a stream. Extraction parses the file table,
 * hashes the archive, then walks entries in table order over one shared file pointer. Each entry
 * goes as a bounded slice to a Writer, which writes it or drains it. A PathPolicy decides each
 * entry's fate: a mapped path keeps it, null skips it, and an exception aborts the whole archive.
 */
package com.calvinor.flat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongConsumer;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tukaani.xz.LZMAInputStream;

/**
 * Static-only holder; the limits below bound every length read from an archive, so a malformed
 * size field fails with IOException rather than exhausting memory or disk.
 */
final class GmaArchive {
 private GmaArchive(){}
 // "GMAD" and "LZMA" read as little-endian ints
 static final int MAGIC=0x44414D47, SOURCE_LZMA_MAGIC=0x414D5A4C, HEADER_READ_LIMIT=256*1024, MAX_FILES=200_000;
 /**
  * MAX_TOTAL is 100 GiB summed over all entries. RESERVE is 512 MiB of free space kept beyond what
  * a write needs. MAX_DICTIONARY_KIB is in KiB (131072 KiB = 128 MiB) because
  * LZMAInputStream.getMemoryUsage reports KiB.
  */
 static final long MAX_TOTAL=100L<<30; private static final long RESERVE=512L<<20; static final int MAX_DICTIONARY_KIB=128*1024;
 /**
  * Include globs plus "!"-prefixed exclusions; in whitelisted, any matching exclusion wins
  * regardless of where it sits in the array.
  */
 private static final String[] WHITELIST={"lua/*.lua","scenes/*.vcd","particles/*.pcf","resource/fonts/*.ttf","scripts/vehicles/*.txt","resource/localization/*/*.properties","maps/*.bsp","maps/*.lmp","maps/*.nav","maps/*.ain","maps/thumb/*.png","sound/*.wav","sound/*.mp3","sound/*.ogg","materials/*.vmt","materials/*.vtf","materials/*.png","materials/*.jpg","materials/*.jpeg","materials/colorcorrection/*.raw","models/*.mdl","models/*.phy","models/*.ani","models/*.vvd","models/*.vtx","!models/*.sw.vtx","!models/*.360.vtx","!models/*.xbox.vtx","gamemodes/*/*.txt","!gamemodes/*/*/*.txt","gamemodes/*/*.fgd","!gamemodes/*/*/*.fgd","gamemodes/*/logo.png","gamemodes/*/icon24.png","gamemodes/*/gamemode/*.lua","gamemodes/*/entities/effects/*.lua","gamemodes/*/entities/weapons/*.lua","gamemodes/*/entities/entities/*.lua","gamemodes/*/backgrounds/*.png","gamemodes/*/backgrounds/*.jpg","gamemodes/*/backgrounds/*.jpeg","gamemodes/*/content/models/*.mdl","gamemodes/*/content/models/*.phy","gamemodes/*/content/models/*.ani","gamemodes/*/content/models/*.vvd","gamemodes/*/content/models/*.vtx","!gamemodes/*/content/models/*.sw.vtx","!gamemodes/*/content/models/*.360.vtx","!gamemodes/*/content/models/*.xbox.vtx","gamemodes/*/content/materials/*.vmt","gamemodes/*/content/materials/*.vtf","gamemodes/*/content/materials/*.png","gamemodes/*/content/materials/*.jpg","gamemodes/*/content/materials/*.jpeg","gamemodes/*/content/materials/colorcorrection/*.raw","gamemodes/*/content/scenes/*.vcd","gamemodes/*/content/particles/*.pcf","gamemodes/*/content/resource/fonts/*.ttf","gamemodes/*/content/scripts/vehicles/*.txt","gamemodes/*/content/resource/localization/*/*.properties","gamemodes/*/content/maps/*.bsp","gamemodes/*/content/maps/*.nav","gamemodes/*/content/maps/*.ain","gamemodes/*/content/maps/thumb/*.png","gamemodes/*/content/sound/*.wav","gamemodes/*/content/sound/*.mp3","gamemodes/*/content/sound/*.ogg","data_static/*.txt","data_static/*.dat","data_static/*.json","data_static/*.xml","data_static/*.csv","shaders/fxc/*.vcs"};
 /**
  * RAW and SOURCE_LZMA are known by their four-byte magic; LZMA_ALONE is only inferred from the
  * first byte.
  */
 public enum Format{RAW,LZMA_ALONE,SOURCE_LZMA,UNKNOWN}
 /**
  * A null result skips the entry; a thrown IOException aborts the whole parse.
  */
 public interface PathPolicy{String map(String archivePath)throws IOException;}
 /**
  * offset is relative to Info.dataStart and equals the sum of all earlier entry sizes; a null path
  * means the policy skipped the entry.
  */
 public static final class Entry{final int index;final String archivePath,path;final long size,crc;long offset;public Entry(int index,String archivePath,String path,long size,long crc){this.index=index;this.archivePath=archivePath;this.path=path;this.size=size;this.crc=crc;}}
 /**
  * The three CRC fields use -1 for "not known". crc() prefers a positive stored trailer value,
  * else the computed one, clamped so an unverified archive reports 0. keptBytes and keptFiles
  * count only entries with a mapped path.
  */
 public static final class Info{int version,addonVersion;long steamId,timestamp,dataStart,dataLength,storedCrc=-1,computedCrc=-1,fileCrc=-1;boolean crcVerified;final List<String>required=new ArrayList<>();String title="",rawDescription="",author="",description="",type="";final List<String>tags=new ArrayList<>();final List<Entry>entries=new ArrayList<>();public long crc(){return storedCrc>0?storedCrc:Math.max(0,computedCrc);}public long keptBytes(){long s=0;for(Entry e:entries)if(e.path!=null)s+=e.size;return s;}public int keptFiles(){int c=0;for(Entry e:entries)if(e.path!=null)c++;return c;}}
 /**
  * write must consume the whole stream, because every entry slices one shared file pointer and the
  * next entry starts where this read stops; a null expectedCrc means no per-entry check.
  */
 public interface Writer{void write(String path,InputStream in,long size,Long expectedCrc)throws Exception;void skip(InputStream in,long size)throws Exception;}
 public static boolean isArchiveName(String name){String n=name.toLowerCase(Locale.ROOT);return n.endsWith(".gma")||n.endsWith(".gm")||n.endsWith(".bin");}
 /**
  * Removes only the last extension, and only for accepted names; for example "a.b.GMA" becomes
  * "a.b" while "a.zip" is returned unchanged.
  */
 public static String archiveStem(String name){if(!isArchiveName(name))return name;return name.substring(0,name.lastIndexOf('.'));}
 /**
  * Directories and files shorter than 4 bytes are UNKNOWN; otherwise the first four bytes are read
  * as a little-endian int.
  */
 public static Format format(File file)throws IOException{if(!file.isFile()||file.length()<4)return Format.UNKNOWN;try(RandomAccessFile raf=new RandomAccessFile(file,"r")){int raw=Integer.reverseBytes(raf.readInt());
  // Only the low byte is tested; 0x5d is the common LZMA properties value (pb=2, lp=0, lc=3 gives
  // (2*5+0)*9+3=93). A 17-byte minimum is required.
  if(raw==MAGIC)return Format.RAW;if(raw==SOURCE_LZMA_MAGIC)return Format.SOURCE_LZMA;if((raw&255)==0x5d&&file.length()>=17L)return Format.LZMA_ALONE;return Format.UNKNOWN;}}
 /**
  * Five bytes is the minimum for the magic plus the version byte; all fields after it are read in
  * fixed order from the current pointer.
  */
 public static Info parse(RandomAccessFile raf,PathPolicy policy)throws IOException{long size=raf.length();if(size<5||u32(raf)!=MAGIC)throw new IOException("Invalid GMA addon");Info info=new Info();
  info.version=raf.readUnsignedByte();if(info.version<1||info.version>3)throw new IOException("Unsupported GMA version");info.steamId=Long.reverseBytes(raf.readLong());info.timestamp=Long.reverseBytes(raf.readLong());
  // The required-content list exists only from version 2 and ends at an empty string; at most 1024
  // values are accepted, and the 1025th throws.
  if(info.version>1){for(int count=0;;){String value=string(raf,size,4096);if(value.isEmpty())break;info.required.add(value);if(++count>1024)throw new IOException("Invalid GMA required-content list");}}
  // parseDescription must run after rawDescription is set, since it derives description, type and
  // tags from it.
  info.title=string(raf,size,65536);info.rawDescription=string(raf,size,65536);info.author=string(raf,size,65536);info.addonVersion=Integer.reverseBytes(raf.readInt());parseDescription(info);
  // The table ends at an index of 0; the policy is applied here for each name, so a policy
  // exception aborts parsing before any data is read.
  long total=0;while(true){long one=u32(raf);if(one==0)break;if(info.entries.size()>=MAX_FILES||raf.getFilePointer()>64L<<20)throw new IOException("GMA file table is too large");String name=string(raf,size,4096);String mapped=policy.map(name);
   // The check is written as MAX_TOTAL-total so it cannot overflow the way total+length could; for
   // example, with total at 99 GiB, a 2 GiB entry is rejected.
   long length=Long.reverseBytes(raf.readLong());long crc=u32(raf);if(length<0||length>MAX_TOTAL-total)throw new IOException("Invalid GMA file size");Entry entry=new Entry((int)one,name,mapped,length,crc);entry.offset=total;total+=length;info.entries.add(entry);}
  // Data must fit in the file, and at most 4 bytes may follow it; any other trailing length is
  // rejected.
  info.dataStart=raf.getFilePointer();info.dataLength=total;if(total>size-info.dataStart)throw new IOException("GMA data is truncated");long tail=size-info.dataStart-total;if(tail!=0&&tail!=4)throw new IOException("Invalid GMA data boundary");
  // Four trailing bytes hold the stored CRC of everything before them.
  if(tail==4){raf.seek(info.dataStart+total);info.storedCrc=u32(raf);}return info;}
 /**
  * Only descriptions that trim to a leading "{" are treated as JSON; plain text stays as the
  * description, and malformed JSON falls back to the raw text.
  */
 private static void parseDescription(Info info){info.description=info.rawDescription;String value=info.rawDescription.trim();if(!value.startsWith("{"))return;try{JSONObject metadata=new JSONObject(value);info.description=metadata.optString("description","");
  // Only the first 32 array slots are examined; tags are trimmed and lowercased, with empty ones
  // and duplicates dropped, so fewer than 32 may remain.
  info.type=metadata.optString("type","").toLowerCase(Locale.ROOT);JSONArray tags=metadata.optJSONArray("tags");if(tags!=null)for(int i=0;i<tags.length()&&i<32;i++){String tag=tags.optString(i,"").trim().toLowerCase(Locale.ROOT);if(!tag.isEmpty()&&!info.tags.contains(tag))info.tags.add(tag);}}catch(JSONException e){info.description=info.rawDescription;}}
 public static void verifyArchiveCrc(RandomAccessFile raf,Info info)throws IOException,InterruptedException{verifyArchiveCrc(raf,info,null);}
 /**
  * computedCrc covers offset 0 through the end of the data; the trailer bytes are then added to
  * give fileCrc over the whole file. When storedCrc is not positive, nothing is compared. On a
  * mismatch, the method throws only if some nonempty entry has a zero CRC; otherwise it returns
  * with crcVerified false. It leaves the pointer at end of file, so callers must seek before
  * reading entries.
  */
 public static void verifyArchiveCrc(RandomAccessFile raf,Info info,LongConsumer progress)throws IOException,InterruptedException{CRC32 crc=new CRC32();raf.seek(0);InputStream in=slice(raf,info.dataStart+info.dataLength);byte[] buffer=new byte[65536];for(int n;(n=in.read(buffer))!=-1;){if(Thread.currentThread().isInterrupted())throw new InterruptedException();crc.update(buffer,0,n);if(progress!=null)progress.accept(n);}info.computedCrc=crc.getValue();byte[] tail=new byte[(int)(raf.length()-info.dataStart-info.dataLength)];raf.readFully(tail);crc.update(tail);info.fileCrc=crc.getValue();long expected=info.storedCrc;if(expected<=0)return;if(info.computedCrc==expected)info.crcVerified=true;else for(Entry entry:info.entries)if(entry.size>0&&entry.crc==0)throw new IOException("GMA archive integrity check failed");}
 /**
  * SteamFiles.relative maps every path, so entries are normalised but not filtered.
  */
 public static Info readInfo(File file)throws IOException{try(RandomAccessFile raf=new RandomAccessFile(file,"r")){return parse(raf,SteamFiles::relative);}}
 /**
  * Reads only the header, without the file table, and only from an uncompressed file.
  */
 public static Info readHeader(File file)throws IOException{try(IndexInput in=new IndexInput(new BufferedInputStream(new FileInputStream(file)))){return readHeader(in);}}
 /**
  * Decodes only as far as the header, so the rest of the LZMA stream is never decompressed.
  */
 public static Info readHeaderAny(File file)throws IOException{try(DecodedArchive archive=openArchive(file)){return readHeader(new IndexInput(archive.input));}}
 /**
  * The whole header must fit within the first 256 KiB of the stream.
  */
 private static Info readHeader(IndexInput input)throws IOException{input.limit=HEADER_READ_LIMIT;DataInputStream in=new DataInputStream(input);
  if(Integer.reverseBytes(in.readInt())!=MAGIC)throw new IOException("Not a GMA addon");Info info=new Info();info.version=in.readUnsignedByte();if(info.version<1||info.version>3)throw new IOException("Unsupported GMA version");
  info.steamId=Long.reverseBytes(in.readLong());info.timestamp=Long.reverseBytes(in.readLong());if(info.version>1)while(true){String required=indexString(in,4096);if(required.isEmpty())break;info.required.add(required);if(info.required.size()>1024)throw new IOException("Invalid GMA required-content list");}
  info.title=indexString(in,65536);info.rawDescription=indexString(in,65536);info.author=indexString(in,65536);info.addonVersion=Integer.reverseBytes(in.readInt());parseDescription(info);return info;}
 /**
  * Raw files use random-access parse; other formats are streamed, and the same IndexInput is
  * reused so position continues past the header before the limit rises to 64 MiB for the table.
  */
 public static Info readIndex(File file)throws IOException{if(format(file)==Format.RAW)return readInfo(file);try(DecodedArchive archive=openArchive(file)){IndexInput input=new IndexInput(archive.input);Info info=readHeader(input);input.limit=64L<<20;DataInputStream in=new DataInputStream(input);long total=0;
  while(true){int one=Integer.reverseBytes(in.readInt());if((one&0xffffffffL)==0)break;if(info.entries.size()>=MAX_FILES)throw new IOException("GMA file table is too large");String path=SteamFiles.relative(indexString(in,4096));long length=Long.reverseBytes(in.readLong());long crc=Integer.reverseBytes(in.readInt())&0xffffffffL;
   // Both path fields get the relative path; no policy filtering is applied here.
   if(length<0||length>MAX_TOTAL-total)throw new IOException("Invalid GMA file size");Entry entry=new Entry(one,path,path,length,crc);entry.offset=total;total+=length;info.entries.add(entry);}
  // dataStart is a position in the decoded stream; the boundary check runs only when the decoded
  // size is known, because an LZMA-alone header may give -1.
  info.dataStart=input.position;info.dataLength=total;if(archive.size>=0){long trailing=archive.size-info.dataStart-total;if(trailing<0)throw new IOException("GMA data is truncated");if(trailing!=0&&trailing!=4)throw new IOException("Invalid GMA data boundary");}return info;}}
 /**
  * Accepts up to max bytes before the terminator; a stream that ends first surfaces as
  * EOFException from readUnsignedByte.
  */
 private static String indexString(DataInputStream in,int max)throws IOException{ByteArrayOutputStream bytes=new ByteArrayOutputStream();for(int i=0;i<=max;i++){int value=in.readUnsignedByte();if(value==0)return bytes.toString("UTF-8");bytes.write(value);}throw new IOException("Invalid Workshop archive string");}
 public static Info readInfoAny(File file,File directory)throws Exception{Format format=format(file);if(format==Format.RAW)return readInfo(file);if(format==Format.UNKNOWN)throw new IOException("Not a GMA addon");
  // The temporary file has a random name inside directory and is deleted in finally, whether
  // parsing succeeds or fails.
  File raw=SteamFiles.inside(directory,".gma-info-"+UUID.randomUUID());try{decompress(file,format==Format.SOURCE_LZMA,raw);return readInfo(raw);}finally{Files.deleteQuietly(raw);}}
 public static Info extract(File file,PathPolicy policy,Writer writer)throws Exception{return extract(file,policy,writer,null);}public static Info extract(File file,PathPolicy policy,Writer writer,LongConsumer progress)throws Exception{try(RandomAccessFile raf=new RandomAccessFile(file,"r")){
  // Hashing reads the whole file first, so a corrupt archive fails before any entry is written;
  // then the pointer returns to dataStart and entries are served strictly in table order.
  Info info=parse(raf,policy);verifyArchiveCrc(raf,info,progress);raf.seek(info.dataStart);for(Entry entry:info.entries){InputStream input=slice(raf,entry.size);if(entry.path==null)writer.skip(input,entry.size);else writer.write(entry.path,input,entry.size,entry.crc==0?null:entry.crc);}
  return info;}}
 /**
  * The destination is created even when the archive later turns out to be invalid.
  */
 public static Info extract(File file,File destination,PathPolicy policy)throws Exception{Format format=format(file);if(format==Format.UNKNOWN)throw new IOException("Not a GMA addon");SteamFiles.mkdir(destination);
  // The decoded copy is placed beside the source, or in destination when the source path has no
  // parent.
  if(format==Format.RAW)return extract(file,policy,directoryWriter(destination));File raw=SteamFiles.inside(file.getParentFile()==null?destination:file.getParentFile(),".steam-gma-"+UUID.randomUUID());try{decompress(file,format==Format.SOURCE_LZMA,raw);return extract(raw,policy,directoryWriter(destination));}finally{Files.deleteQuietly(raw);}}
 public static boolean whitelisted(String path){boolean include=false;for(String pattern:WHITELIST)if(pattern.startsWith("!")){if(wildcard(pattern,1,path))return false;}else if(!include&&wildcard(pattern,0,path))include=true;return include;}
 // Glob match starting at pattern index pi; '*' may also span '/'
 private static boolean wildcard(String pattern,int pi,String text){int ti=0,star=-1,backtrack=0;while(ti<text.length()){if(pi<pattern.length()&&pattern.charAt(pi)=='*'){star=pi;backtrack=ti;pi++;}else if(pi<pattern.length()&&(pattern.charAt(pi)=='?'||pattern.charAt(pi)==text.charAt(ti))){pi++;ti++;}else if(star>=0){pi=star+1;ti=++backtrack;}else return false;}while(pi<pattern.length()&&pattern.charAt(pi)=='*')pi++;return pi==pattern.length();}
 /**
  * The check is case-sensitive; gmodPolicy lowercases the path before calling it.
  */
 public static boolean nativeBinary(String path){return path.endsWith(".dll")||path.endsWith(".exe")||path.endsWith(".so")||path.endsWith(".dylib");}
 /**
  * A native binary throws and aborts the whole extraction rather than being skipped; paths not on
  * the whitelist return null and are skipped.
  */
 public static String gmodPolicy(String path)throws IOException{path=SteamFiles.relative(path).toLowerCase(Locale.ROOT);if(nativeBinary(path))throw new IOException("Workshop item requires native code, which this headset cannot load");return!whitelisted(path)?null:path;}
 public static Info extractAddon(File file,File destination)throws Exception{return extract(file,destination,GmaArchive::gmodPolicy);}
 /**
  * Each writer keeps its own name set, so one instance should serve a single archive.
  */
 public static Writer directoryWriter(File destination){return new Writer(){private final Set<String>names=new HashSet<>();
  // Duplicates are detected case-insensitively, so "Lua/a.lua" and "lua/a.lua" conflict; the set
  // is also capped at MAX_FILES.
  public void write(String packagePath,InputStream input,long size,Long expectedCrc)throws Exception{if(names.size()>=MAX_FILES||!names.add(packagePath.toLowerCase(Locale.ROOT)))throw new IOException("GMA addon has too many or conflicting files");
   // At least RESERVE plus the entry size must be free on the target volume before writing.
   File output=SteamFiles.inside(destination,packagePath);SteamFiles.mkdir(output.getParentFile());if(size>0&&output.getParentFile().getUsableSpace()<RESERVE+size)throw new IOException("Not enough free space to unpack the addon");
   // Fewer bytes than size, or a CRC that differs when one was given, both fail the entry.
   CRC32 crc=new CRC32();if(copy(input,output,crc,size)!=size||(expectedCrc!=null&&crc.getValue()!=expectedCrc))throw new IOException("GMA entry integrity check failed: "+packagePath);}
  // Draining to the end of the slice moves the shared pointer past the skipped entry; an interrupt
  // is checked after each 64 KiB block.
  public void skip(InputStream input,long size)throws Exception{byte[]buffer=new byte[65536];while(input.read(buffer)!=-1)if(Thread.currentThread().isInterrupted())throw new InterruptedException();}};}
 /**
  * A negative expectedSize disables the cap; otherwise the block that would exceed it throws
  * before being written. Progress receives per-block byte counts, and the file is synced before
  * the total is returned.
  */
 private static long copy(InputStream input,File output,CRC32 crc,long expectedSize)throws Exception{return copy(input,output,crc,expectedSize,null);}private static long copy(InputStream input,File output,CRC32 crc,long expectedSize,LongConsumer progress)throws Exception{return copy(input,output,crc,expectedSize,progress,"GMA entry size mismatch");}private static long copy(InputStream input,File output,CRC32 crc,long expectedSize,LongConsumer progress,String overflowMessage)throws Exception{long total=0;try(FileOutputStream out=new FileOutputStream(output)){byte[]buffer=new byte[65536];for(int n;(n=input.read(buffer))!=-1;){if(Thread.currentThread().isInterrupted())throw new InterruptedException();total+=n;if(expectedSize>=0&&total>expectedSize)throw new IOException(overflowMessage);out.write(buffer,0,n);if(crc!=null)crc.update(buffer,0,n);if(progress!=null)progress.accept(n);}out.getFD().sync();return total;}}
 /**
  * For raw files, size is the file length, so readIndex can check the data boundary.
  */
 private static DecodedArchive openArchive(File file)throws IOException{Format format=format(file);if(format==Format.RAW)return new DecodedArchive(new BufferedInputStream(new FileInputStream(file)),file.length());if(format==Format.UNKNOWN)throw new IOException("Not a GMA addon");return openLzma(file,format==Format.SOURCE_LZMA);}
 /**
  * Source header: magic, unpacked size, packed size, properties byte and dictionary size, 17 bytes
  * in all, and the packed size must equal the rest of the file. LZMA-alone header: properties,
  * dictionary and a 64-bit size, 13 bytes in all, where -1 means unknown.
  */
 private static DecodedArchive openLzma(File file,boolean source)throws IOException{byte propertiesByte;long dictionarySize;long unpackedSize;try(RandomAccessFile raf=new RandomAccessFile(file,"r")){if(source){if(file.length()<17)throw new EOFException();raf.seek(4);unpackedSize=u32(raf);long packedSize=u32(raf);propertiesByte=raf.readByte();dictionarySize=u32(raf);if(packedSize!=file.length()-17)throw new IOException("Unsupported compressed GMA header");}else{if(file.length()<13)throw new EOFException();propertiesByte=raf.readByte();dictionarySize=u32(raf);unpackedSize=Long.reverseBytes(raf.readLong());if(unpackedSize<-1||unpackedSize>MAX_TOTAL)throw new IOException("Invalid compressed GMA size");}}
  // Properties must be below 225 (9*5*5 combinations of lc, lp and pb), and the decoder's memory
  // estimate must fit in MAX_DICTIONARY_KIB.
  if((propertiesByte&255)>=225||dictionarySize>Integer.MAX_VALUE||LZMAInputStream.getMemoryUsage((int)dictionarySize,propertiesByte)>MAX_DICTIONARY_KIB)throw new IOException("Unsupported compressed GMA header");
  // The dictionary buffer shrinks to the unpacked size, with a floor of 4096; for example, an 8
  // MiB dictionary with 10000 unpacked bytes uses 10000, and 100 unpacked bytes uses 4096. An
  // unknown size keeps the full dictionary.
  int bufferBytes=unpackedSize>=0?(int)Math.max(4096,Math.min(dictionarySize,unpackedSize)):(int)dictionarySize;
  // decoderOwnsInput marks when closing rawInput becomes the decoder's job through
  // DecodedArchive.close.
  long bytesToSkip=source?17:13;InputStream rawInput=new BufferedInputStream(new FileInputStream(file));boolean decoderOwnsInput=false;try{
   // skip may move fewer bytes than asked, hence the loop. Relaxed end handling lets a known-size
   // stream end with or without an end marker. If construction fails, rawInput is closed here.
   for(long skipped=0;skipped<bytesToSkip;){long step=rawInput.skip(bytesToSkip-skipped);if(step<=0)throw new EOFException();skipped+=step;}LZMAInputStream decoder=new LZMAInputStream(rawInput,unpackedSize,propertiesByte,bufferBytes);decoder.enableRelaxedEndCondition();decoderOwnsInput=true;return new DecodedArchive(new BufferedInputStream(decoder),unpackedSize);}catch(IOException|RuntimeException error){if(!decoderOwnsInput)rawInput.close();throw error;}}
 /**
  * limit is clamped to 0..MAX_TOTAL; a known size above it is rejected before anything is written,
  * while an unknown size (-1) passes this check.
  */
 public static long decompress(File file,boolean source,File output)throws Exception{return decompress(file,source,output,null);}public static long decompress(File file,boolean source,File output,LongConsumer progress)throws Exception{return decompress(file,source,output,progress,MAX_TOTAL);}public static long decompress(File file,boolean source,File output,LongConsumer progress,long maximumSize)throws Exception{long limit=Math.max(0,Math.min(maximumSize,MAX_TOTAL));try(DecodedArchive archive=openLzma(file,source)){if(archive.size>limit)throw new IOException("Workshop archive is too large");SteamFiles.mkdir(output.getParentFile());File outputDirectory=output.getParentFile();
  // An unknown size counts as 0 here, so only RESERVE is required up front.
  if(outputDirectory.getUsableSpace()<RESERVE+Math.max(0,archive.size))throw new IOException("Not enough free space to unpack the addon");
  // With an unknown size, progress is wrapped so free space is checked again after every 64 MiB; a
  // LongConsumer cannot throw checked exceptions, hence UncheckedIOException.
  long[]nextSpaceCheck={0};LongConsumer coalescedProgress=archive.size>=0?progress:bytes->{nextSpaceCheck[0]+=bytes;if(nextSpaceCheck[0]>=64L<<20){nextSpaceCheck[0]=0;if(outputDirectory.getUsableSpace()<RESERVE)throw new UncheckedIOException(new IOException("Not enough free space to unpack the addon"));}if(progress!=null)progress.accept(bytes);};
  // The copy is capped at the known size, or at limit when the size is unknown; the wrapped
  // exception is unwrapped, and output shorter than a known size fails.
  long written;try{written=copy(archive.input,output,null,archive.size>=0?archive.size:limit,coalescedProgress,archive.size>=0?"Compressed GMA is longer than its header":"Workshop archive is too large");}catch(UncheckedIOException error){throw error.getCause();}if(archive.size>=0&&written!=archive.size)throw new IOException("Compressed GMA is truncated");return written;}}
 /**
  * Little-endian unsigned 32-bit; bytes 01 00 00 00 give 1, and FF FF FF FF gives 4294967295
  * rather than -1.
  */
 public static long u32(RandomAccessFile raf)throws IOException{return Integer.toUnsignedLong(Integer.reverseBytes(raf.readInt()));}
 /**
  * Reading stops at the file end or after maximum bytes; only strings shorter than maximum with a
  * zero terminator are returned.
  */
 public static String string(RandomAccessFile raf,long size,int maximum)throws IOException{ByteArrayOutputStream bytes=new ByteArrayOutputStream();while(raf.getFilePointer()<size&&bytes.size()<maximum){int value=raf.readUnsignedByte();if(value==0)return bytes.toString("UTF-8");bytes.write(value);}throw new IOException("Invalid Workshop archive string");}
 /**
  * Reads from the current pointer without seeking, so slices must be read one after another; the
  * end of file before limit throws EOFException instead of returning -1.
  */
 public static InputStream slice(RandomAccessFile raf,long limit){return new InputStream(){long remaining=limit;public int read()throws IOException{if(remaining==0)return -1;int value=raf.read();if(value<0)throw new EOFException();remaining--;return value;}public int read(byte[]buffer,int offset,int length)throws IOException{if(length==0)return 0;if(remaining==0)return -1;int got=raf.read(buffer,offset,(int)Math.min(length,remaining));if(got<0)throw new EOFException();remaining-=got;return got;}};}
 /**
  * size is -1 when the decoded length is unknown.
  */
 public static final class DecodedArchive implements Closeable{final InputStream input;final long size;public DecodedArchive(InputStream input,long size){this.input=input;this.size=size;}public void close()throws IOException{input.close();}}
 /**
  * position counts bytes actually consumed. A read is clipped at limit, so the next read throws;
  * limit may be raised mid-stream, as readIndex does for the file table.
  */
 public static final class IndexInput extends FilterInputStream{long position;long limit=HEADER_READ_LIMIT;public IndexInput(InputStream input){super(input);}public int read()throws IOException{if(position>=limit)throw new IOException("GMA header or file table is too large");int value=in.read();if(value!=-1)position++;return value;}public int read(byte[]buffer,int offset,int length)throws IOException{if(length==0)return 0;if(position>=limit)throw new IOException("GMA header or file table is too large");int read=in.read(buffer,offset,(int)Math.min(length,limit-position));if(read>0)position+=read;return read;}}
 /**
  * Any IOException from the delete is ignored.
  */
 public static final class Files{private Files(){}public static void deleteQuietly(File file){try{java.nio.file.Files.deleteIfExists(file.toPath());}catch(IOException ignored){}}}
}
