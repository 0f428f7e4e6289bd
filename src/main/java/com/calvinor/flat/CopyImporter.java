/*
 * Copies a game installation from an abstract Source into a staging folder next to the target,
 * then hands that folder to MoveImporter to install it. Marker files in the staging folder make
 * the work resumable: .copy-origin ties it to one source identity, .copy-files is an append-only
 * log of copied files, .copy-ready marks the copy finished, and .copy-published marks the move
 * finished. Before copying, copy() checks the required folders and core files using gameFolders,
 * scan and has. It refuses to mix sources or interfere with a pending move.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class CopyImporter {
    /**
     * The profile falls back to GameContentProfile.DEFAULT when null.
     */
    private final Source source; private final MoveImporter.Progress progress; private final GameContentProfile profile;
    /**
     * total sums the known sizes and completed counts the bytes copied or reused. unknown becomes
     * true once any entry reports a negative size, which turns the percentage off. lastUpdate
     * throttles progress reports.
     */
    private final ArrayList<Item> items = new ArrayList<>(); private long total, completed, lastUpdate; private boolean unknown;
    public interface Source { String identity(); String root(); List<Entry> list(String folder) throws IOException; InputStream open(String file) throws IOException; }
    public static final class Entry { final String id, name; final boolean directory; final long size, modified; public Entry(String id,String name,boolean directory,long size,long modified){this.id=id;this.name=name;this.directory=directory;this.size=size;this.modified=modified;} }
    /**
     * Path and id are Base64-encoded so that spaces in them cannot break the four space-separated
     * fields that copy() splits when it reads the log back.
     */
    public static final class Item { final Entry entry; final String path; public Item(Entry entry,String path){this.entry=entry;this.path=path;} public String stamp(){return encode(path)+" "+encode(entry.id)+" "+entry.size+" "+entry.modified;} }
    private static String encode(String s){ return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }
    /**
     * For example, a target /data/game stages into /data/.sourceandroid-copy-game.
     */
    public static File staging(File target){ return new File(target.getParentFile(), ".sourceandroid-copy-"+target.getName()); }
    /**
     * Refuses if the target's move plan names this staging folder as its first line, because
     * MoveImporter is already consuming it. Otherwise it deletes the staging folder and any
     * resumable progress with it.
     */
    public static void discard(File target) throws IOException { target=target.getCanonicalFile(); File staging=staging(target); if(!staging.exists()) return; File plan=new File(target,".sourceandroid-move/.plan"); if(plan.isFile()){ java.util.List<String> lines=Files.readAllLines(plan.toPath(), StandardCharsets.UTF_8); if(!lines.isEmpty()&&lines.get(0).equals(staging.getPath())) throw new IOException("This copy is already being installed. Select the same source folder to finish it."); } Storage.delete(staging); }
    public CopyImporter(Source source,MoveImporter.Progress progress){this(GameContentProfile.DEFAULT,source,progress);} public CopyImporter(GameContentProfile profile,Source source,MoveImporter.Progress progress){this.profile=profile==null?GameContentProfile.DEFAULT:profile;this.source=source;this.progress=progress;}
    /**
     * Forced reports always go through. Other reports are dropped unless more than 250 ms have
     * passed since the last one.
     */
    private void report(String text,int percent,boolean force) throws IOException { long now=System.nanoTime(); if(force||now-lastUpdate>250_000_000L){lastUpdate=now;progress.update(text,percent);} }
    /**
     * Rejects names that could escape or collide inside the staging path. These are empty names,
     * ".", "..", names containing a separator or a NUL character, and repeated names within one
     * folder.
     */
    private List<Entry> children(String folder) throws IOException { List<Entry> entries=source.list(folder); Set<String> names=new HashSet<>(); for(Entry entry:entries) if(entry.name==null||entry.name.isEmpty()||entry.name.equals(".")||entry.name.equals("..")||entry.name.contains("/")||entry.name.contains("\\")||entry.name.indexOf(0)>=0||!names.add(entry.name)) throw new IOException("Invalid or duplicate filename in selected folder."); return entries; }
    /**
     * Only root directories whose name has a destination are kept, and a repeated source name is
     * an error. The result is keyed by destination name in a TreeMap, so folders are scanned in
     * sorted order.
     */
    private Map<String,Entry> gameFolders() throws IOException { Map<String,Entry> raw=new HashMap<>(); for(Entry entry:source.list(source.root())) if(entry.directory&&entry.name!=null&&GameFolder.destination(entry.name)!=null&&raw.put(entry.name,entry)!=null) throw new IOException("Duplicate game folder in selected folder: "+entry.name); Map<String,Entry> out=new TreeMap<>(); for(String name:GameFolder.select(raw.keySet())) out.put(GameFolder.destination(name),raw.get(name)); return out; }
    /**
     * Depths 0 through 32 are allowed, and the number of files is capped at 200,000. Math.addExact
     * throws instead of wrapping if the summed sizes overflow. Item paths use the destination
     * folder as their first segment.
     */
    private void scan(String folder,String prefix,int depth) throws IOException { if(depth>32) throw new IOException("Selected folders are nested too deeply."); report("Scanning files · "+items.size()+" found…",-1,false); for(Entry entry:children(folder)){ String path=prefix+"/"+entry.name; if(entry.directory) scan(entry.id,path,depth+1); else { if(items.size()>=200_000) throw new IOException("Too many files in selected folder."); items.add(new Item(entry,path)); if(entry.size<0)unknown=true; else total=Math.addExact(total,entry.size);} } }
    /**
     * A file of unknown (negative) size counts as present. An empty file does not.
     */
    private boolean has(String path){ for(Item item:items) if(item.path.equals(path)&&item.entry.size!=0) return true; return false; }
    /**
     * For each HL2 pack, the check passes if the source has it under sourceengine/ or hl2/. It
     * also passes if the source has no hl2/ folder at all and the target already holds a non-empty
     * copy. File.length() returns 0 for a missing file.
     */
    private void checkGarrysMod(File target) throws IOException { if(!has("garrysmod/gameinfo.txt")) throw new IOException("Missing core game file: garrysmod/gameinfo.txt"); boolean hl2Folder=false; for(Item item:items) if(item.path.startsWith("hl2/")) hl2Folder=true; for(String name:GameFolder.GMOD_HL2_PACKS){ String file=name+"_dir.vpk"; File existing=new File(target,"hl2/"+file); if(!has("sourceengine/"+file)&&!has("hl2/"+file)&&(hl2Folder||existing.length()==0)) throw new IOException("Missing core game file: sourceengine/"+file); } }
    /**
     * A resume needs the same source identity. The whole scan and copy block is skipped once
     * .copy-ready or .copy-published exists. Log lines are keyed by encoded path, so a later line
     * replaces an earlier one. Files no longer in the source are deleted from the stage. A file is
     * reused only if its logged stamp matches, it exists, and its length equals the source size.
     * Each file goes through a .part file, is then moved over its final name, and is logged with
     * an fsync. The percentage is capped at 99, so 50 of 200 MB shows 25.
     */
    public void copy(File target) throws IOException { target=target.getCanonicalFile(); File stage=staging(target), origin=new File(stage,".copy-origin"), ready=new File(stage,".copy-ready"), records=new File(stage,".copy-files"), published=new File(stage,".copy-published"); if(stage.isDirectory()&&stage.list()!=null&&stage.list().length==0) Files.delete(stage.toPath()); File plan=new File(target,".sourceandroid-move/.plan"); if(plan.isFile()){java.util.List<String> lines=Files.readAllLines(plan.toPath(),StandardCharsets.UTF_8); if(lines.isEmpty()||!lines.get(0).equals(stage.getPath())) throw new IOException("Finish the interrupted move using its original folder before starting a copy.");} if(origin.isFile()&&!new String(Files.readAllBytes(origin.toPath()),StandardCharsets.UTF_8).equals(source.identity())) throw new IOException("A copy is paused. Select the same source folder to resume it."); if(published.isFile()&&!new String(Files.readAllBytes(published.toPath()),StandardCharsets.UTF_8).equals(source.identity())) throw new IOException("Finish the previous copy using its original source folder."); if(stage.exists()&&!origin.isFile()&&!published.isFile()) throw new IOException("Unrecognized copy staging folder; files preserved at "+stage); if(!ready.isFile()&&!published.isFile()){ report("Scanning game folders…",-1,true); Map<String,Entry> gameFolders=gameFolders(); Set<String> folders=gameFolders.keySet(); if(!GameFolder.complete(profile,folders)) throw new IOException("Missing required game folders for "+profile.displayName); for(Map.Entry<String,Entry> folder:gameFolders.entrySet()) scan(folder.getValue().id,folder.getKey(),0); if("portal2".equals(profile.id)) for(String required:java.util.Arrays.asList("portal2","portal2_dlc1","portal2_dlc2")){ boolean found=false; for(Item item:items) if(item.path.equals(required+"/pak01_dir.vpk")&&item.entry.size!=0){found=true;break;} if(!found) throw new IOException("Missing core game file: "+required+"/pak01_dir.vpk"); } else for(ContentComponent component:profile.depots) if(component.coreVpkRelPath!=null){ boolean found=false; for(Item item:items) if(item.path.equals(component.coreVpkRelPath)&&item.entry.size!=0){found=true;break;} if(!found) for(Item item:items) if(item.path.equals(component.dirName+"/gameinfo.txt")){found=true;break;} if(!found) throw new IOException("Missing core game file: "+component.coreVpkRelPath); } if("garrysmod".equals(profile.id)) checkGarrysMod(target); Storage.mkdir(stage); Storage.atomicText(origin,source.identity()); for(String folder:folders) GameMedia.hide(new File(stage,folder)); Map<String,String> stamps=new HashMap<>(); if(records.isFile()) for(String line:Files.readAllLines(records.toPath(),StandardCharsets.UTF_8)){ String[] parts=line.split(" "); if(parts.length!=4) continue; try{java.util.Base64.getDecoder().decode(parts[0]);java.util.Base64.getDecoder().decode(parts[1]);Long.parseLong(parts[2]);Long.parseLong(parts[3]);}catch(IllegalArgumentException ignored){continue;} stamps.put(parts[0],line); } Set<String> currentCopyPaths=new HashSet<>(); for(Item item:items) currentCopyPaths.add(encode(item.path)); for(String stale:stamps.values()){ String encodedPath=stale.split(" ",2)[0]; if(!currentCopyPaths.contains(encodedPath)){ File junk=Storage.child(stage,new String(java.util.Base64.getDecoder().decode(encodedPath),StandardCharsets.UTF_8)); if(junk.exists()) Storage.delete(junk);} } try(FileOutputStream log=new FileOutputStream(records,true)){ for(Item item:items){ String stamp=item.stamp(); File out=Storage.child(stage,item.path); if(stamps.containsKey(encode(item.path))&&stamps.get(encode(item.path)).equals(stamp)&&out.isFile()&&(item.entry.size<0||out.length()==item.entry.size)){completed+=out.length();continue;} Storage.mkdir(out.getParentFile()); File part=new File(out.getPath()+".part"); try(InputStream in=source.open(item.entry.id);FileOutputStream stream=new FileOutputStream(part)){ byte[] buffer=new byte[1<<18]; for(int length=in.read(buffer); length!=-1; length=in.read(buffer)){stream.write(buffer,0,length); completed+=length; report("Copying "+item.entry.name,unknown?-1:(int)Math.min(99,completed*100/Math.max(1,total)),false);} } Files.move(part.toPath(),out.toPath(),StandardCopyOption.REPLACE_EXISTING); log.write((stamp+"\n").getBytes(StandardCharsets.UTF_8)); log.getFD().sync(); } }
 // The move's percent is mapped into 90–100, so 40 becomes 94. Published is written before
 // cleanup, so a crash here resumes straight into cleanup. Any name that is not a marker aborts
 // cleanup and leaves the stage in place. The published marker is deleted last, just before the
 // folder itself.
 Storage.atomicText(ready,"ready\n"); } MoveImporter.move(stage,target,profile,(text,percent)->progress.update(text,90+percent/10)); Storage.atomicText(published,source.identity()); String[] allowed=stage.list(); if(allowed==null) throw new IOException("Cannot inspect completed copy records."); for(String name:allowed) if(!java.util.Arrays.asList(".copy-origin",".copy-files",".copy-ready",".copy-part",".copy-published").contains(name)) throw new IOException("Unexpected files in completed copy staging; preserved at "+stage); for(String name:allowed) if(!name.equals(".copy-published")) Files.deleteIfExists(new File(stage,name).toPath()); Files.deleteIfExists(published.toPath()); Files.delete(stage.toPath()); progress.update("Copy complete. Source files were kept.",100); }
}
