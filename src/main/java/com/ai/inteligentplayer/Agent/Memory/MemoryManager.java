/*
 * Stores the player's playlists, play and skip logs and a song-succession map as Java-serialized
 * files inside a single folder that is fixed when the one shared instance is first made. Each
 * public operation reads the whole file it needs through ReadFromDisk, changes the object in
 * memory and writes it all back through WriteToObject. That writer copies the existing file to a
 * ".BKUP" sibling before overwriting it, and the reader restores from that copy when the main file
 * can't be deserialized. Most reads return null when the file is missing or unreadable, so callers
 * check for null before use.
 */
package com.ai.inteligentplayer.Agent.Memory;

import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Enums;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.PlayList;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.SongPlayedLog;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;

public class MemoryManager {
	
	/**
	 * Shared instance, created by the first GetMemoryManager call given an existing folder.
	 */
	private static MemoryManager Instance = null;

	private ArrayList<Song> AllSong; 
	private ArrayList<Song> NewSong;
	private UserInfo userInfo;
	/**
	 * Folder every database file name is joined to with "/".
	 */
	private File DbFilePath;
	private DBFileNames FileName;
	
	/**
	 * The folder must be non-null and exist; otherwise null is returned. Later calls get the
	 * instance that the first call made.
	 */
	public static MemoryManager GetMemoryManager(File memoryFolderPath){
		if(memoryFolderPath!=null && memoryFolderPath.exists()){
			if(Instance == null)
				Instance = new MemoryManager(memoryFolderPath);
			return Instance;
		}
		else{
			return null;
		}		
	}
	
	/**
	 * A null map is replaced by a new one that only this call sees. An existing playlist with the
	 * same name is overwritten, and the whole map is saved, so the return value is the save
	 * result.
	 */
	public boolean CreatePlayList(HashMap<String, PlayList> allPlaylist, String playListName, boolean isCreatedByUser, boolean isShowToUser, Collection<Song> playListSongs){
		if(allPlaylist == null){
			allPlaylist = new HashMap<String, PlayList>();
		}
		
		PlayList playList = new PlayList();
		playList.Name = playListName;
		playList.CreationTime = System.currentTimeMillis();
		playList.IsCreatedByUser = isCreatedByUser;
		playList.ShowToUser = isShowToUser;
		
		
		playList.Songs = new ArrayList<String>();
		if(playListSongs!= null &&  playListSongs.size()>0){
			for(Song song : playListSongs){
				playList.Songs.add(song.Path);
			}
		}		
		allPlaylist.put(playList.Name, playList);
		
		return SaveAllPlayList(allPlaylist);
	}
	
	public boolean MarkedSongPlayed(HashMap<String, Song> songs , String song_path){
		// This read also empties the last-played file, so any logs written since are carried over
		// only because this method writes them back below.
		ArrayList<SongPlayedLog> lastPlayedLog = GetAllLastPlayedLog();
		
		if(lastPlayedLog == null){
			lastPlayedLog = new ArrayList<SongPlayedLog>();
		}
		
		SongPlayedLog log = new SongPlayedLog();
		log.SongPath = song_path;
		log.PlayListName = "";
		log.PlayedTime = System.currentTimeMillis();
		
		// Minutes since local midnight: for example 14:30 gives 14*60 + 30 = 870, and 00:05 gives
		// 0 + 5 = 5.
		Calendar c = Calendar.getInstance();
		int hoursInMinute = c.get(Calendar.HOUR_OF_DAY);
		if(hoursInMinute>0){
			hoursInMinute = hoursInMinute *60;
		}
		
		hoursInMinute = hoursInMinute + c.get(Calendar.MINUTE);
		
		log.PlayedDayOfMin = hoursInMinute;
		lastPlayedLog.add(log);
		
		return WriteLastPlayedLog(lastPlayedLog);
	}
	
	public boolean MarkedSongSkipped(String song_path){
		// Entries older than 36 hours are already pruned here, so the rewrite below drops them
		// from disk.
		ArrayList<SongPlayedLog> lastSkippedLog = GetLastSkippedSongs();	
		
		if(lastSkippedLog == null){
			lastSkippedLog = new ArrayList<SongPlayedLog>();
		}
		
		SongPlayedLog log = new SongPlayedLog();
		log.SongPath = song_path;
		log.PlayListName = "";
		log.PlayedTime = System.currentTimeMillis();
		
		Calendar c = Calendar.getInstance();
		int hoursInMinute = c.get(Calendar.HOUR_OF_DAY);
		if(hoursInMinute>0){
			hoursInMinute = hoursInMinute *60;
		}
		
		hoursInMinute = hoursInMinute + c.get(Calendar.MINUTE);
		
		log.PlayedDayOfMin = hoursInMinute;
		lastSkippedLog.add(log);
		
		String songSkippedFilePath = DbFilePath.getAbsolutePath() + "/" + FileName.SkippedLog;
		return WriteToObject(songSkippedFilePath, lastSkippedLog);
	}
	
	public ArrayList<SongPlayedLog> GetLastSkippedSongs(){
		String songSkippedFilePath = DbFilePath.getAbsolutePath() + "/" + FileName.SkippedLog;
		ArrayList<SongPlayedLog> lastSkippedLog = null;
		lastSkippedLog = (ArrayList<SongPlayedLog>)ReadFromDisk(songSkippedFilePath);
		
		if(lastSkippedLog == null){
			lastSkippedLog = new ArrayList<SongPlayedLog>();
		}
		else{
			// Remove before 36 hrs 
			long cutLimit = System.currentTimeMillis() - (36 * 60 * 60 * 1000);
			// Entries to drop are collected first and removed afterwards, because removing while
			// iterating the list would throw ConcurrentModificationException.
			ArrayList<SongPlayedLog> deletedSong = new ArrayList<SongPlayedLog>();
			for(SongPlayedLog log : lastSkippedLog){
				if(log.PlayedTime < cutLimit){
					deletedSong.add(log);
				}
			}
			
			lastSkippedLog.removeAll(deletedSong);
		}
		
		// Never null: a missing or unreadable file yields an empty list.
		return lastSkippedLog;
	}
	
	private MemoryManager (File memoryFolderPath){
		this.DbFilePath = memoryFolderPath;
		FileName = new DBFileNames();
	}
	
	/**
	 * A missing playlist file is what marks a first run.
	 */
	public boolean IsNewApp(){
		File playListFile = new File(DbFilePath.getAbsolutePath() + "/" + FileName.PlayList);
		return !(playListFile).exists();
	}
	
	
	/**
	 * Sorts newest CreationTime first by copying every field value between Song objects, which
	 * themselves stay in place.
	 */
	private void SortSong(ArrayList<Song> songs){
		Song temp = new Song();
		for(int i=0; i<songs.size(); i++){
			for(int j=i+1; j<songs.size(); j++){
				// Strictly greater times move forward; songs with equal CreationTime are never
				// exchanged.
				if(songs.get(i).CreationTime < songs.get(j).CreationTime){
					CopySong(songs.get(j), temp);
					CopySong(songs.get(i), songs.get(j));
					CopySong(temp, songs.get(i));
				}
			}
		}
		
	}
	
	/**
	 * Exactly these ten fields are copied; anything else on Song stays as it was on the
	 * destination.
	 */
	private void CopySong(Song sourceSong, Song desSong){
		desSong.Id = sourceSong.Id;
		desSong.Path = sourceSong.Path;
		desSong.Title = sourceSong.Title;
		desSong.Artist = sourceSong.Artist;
		desSong.Album = sourceSong.Album;
		desSong.Name = sourceSong.Name;
		desSong.CreationTime = sourceSong.CreationTime;

		desSong.TotalPlayedCount = sourceSong.TotalPlayedCount;
		desSong.TotalSkippedCount = sourceSong.TotalSkippedCount;
		desSong.Rating = sourceSong.Rating;
	}
	
	
	/**
	 * Returns true when the file is missing, leaving userInfo unchanged; returns false only when
	 * the read or the cast throws.
	 */
	private boolean ReadUserInfo(){
		File file = new File(DbFilePath.getAbsolutePath() + "/" + FileName.UserInfo);
		if(file.exists()){
			boolean isFileContextError = false;
			try {
				userInfo = (UserInfo)ReadFromDisk(file.getAbsolutePath());
				
			} catch (Exception e) {
				isFileContextError = true;
			}
			
			if(isFileContextError){
				return false;
			}
			else{
				return true;
			}
		}
		else {
			return true;
		}
	}
	
	public boolean SaveAllPlayList(HashMap<String, PlayList> allPlayList){
		boolean flag = false;
		try {
			// False when the write fails; any exception is swallowed.
			flag = WriteToObject(DbFilePath.getAbsolutePath() + "/" + FileName.PlayList, allPlayList);
		} catch (Exception e) {
			
		}
		
		return flag;
		
	}
	
	/**
	 * Returns null when the file is missing or can't be read.
	 */
	public HashMap<String, PlayList> GetAllPlayList(){
		File playListFile = new File(DbFilePath.getAbsolutePath() + "/" + FileName.PlayList);
		HashMap<String, PlayList> playList = null;

		if(playListFile.exists()){
			try {
				playList = (HashMap<String, PlayList> ) ReadFromDisk(playListFile.getAbsolutePath());	
				
			} catch (Exception e) {
				
			}			
		}
		
		return playList;
	}
	
	public ArrayList<SongPlayedLog> GetAllPlayedLog(){
		File playedLogFile = new File(DbFilePath.getAbsolutePath() + "/" + FileName.PlayedLog);
		ArrayList<SongPlayedLog> playedLog = null;

		if(playedLogFile.exists()){
			try {
				playedLog = (ArrayList<SongPlayedLog>) ReadFromDisk(playedLogFile.getAbsolutePath());				
			} catch (Exception e) {
				
			}			
		}
		
		return playedLog;
	}
	
	public boolean WritePlayedLog(ArrayList<SongPlayedLog> playedLog ){
		boolean flag = false;
		try {
			flag = WriteToObject(DbFilePath.getAbsolutePath() + "/" + FileName.PlayedLog, playedLog );
			
		} catch (Exception e) {
			
		}
		
		return flag;
	}
	
	
	/**
	 * Destructive read: after loading, the file is overwritten with an empty list, so a second
	 * call returns an empty list.
	 */
	public ArrayList<SongPlayedLog> GetAllLastPlayedLog(){
		File lastPlayedLogFile = new File(DbFilePath.getAbsolutePath() + "/" + FileName.LastPlayedLog);
		ArrayList<SongPlayedLog> logs = null;

		if(lastPlayedLogFile.exists()){
			try {
				logs = (ArrayList<SongPlayedLog>) ReadFromDisk(lastPlayedLogFile.getAbsolutePath());	
				WriteLastPlayedLog(new ArrayList<SongPlayedLog>());
			} catch (Exception e) {
			
			}			
		}
		
		return logs;
	}
	
	/**
	 * Maps a song path to the paths that followed it, most reinforced first; null if the file is
	 * missing or unreadable.
	 */
	public HashMap<String, ArrayList<String>> GetSongMemoryTree(){
		
		HashMap<String, ArrayList<String>> memoryTree = null;
		try{
			memoryTree = (HashMap<String, ArrayList<String>>)ReadFromDisk(DbFilePath.getAbsolutePath() + "/" + FileName.SongMemoryTree);		
		}
		catch (Exception e) {
			
		}		
		
		return memoryTree;
	}
	
	/**
	 * For each pair of consecutive paths, the second is recorded in the first's follower list, and
	 * every path gets a key. A follower not yet listed goes to the front; one already listed moves
	 * up one place. Exceptions are swallowed.
	 */
	public void AddSongsInSongMemoryTree(ArrayList<String> songList){
		
		try {
			if(songList != null && songList.size()>0){		
				HashMap<String, ArrayList<String>> smTree = GetSongMemoryTree();
				if(smTree == null){
					smTree = new HashMap<String, ArrayList<String>>();
				}		
				
				
				String preSong = null;
				// Example: [A, B, A, C] gives A -> [B], B -> [A]; then C is new in A's list, so A
				// -> [C, B].
				for(String song : songList){
					
					if(!smTree.containsKey(song)){
						smTree.put(song, new ArrayList<String>());
					}
					
					if(preSong != null){
						ArrayList<String> list = smTree.get(preSong);
						int index = list.indexOf(song);
						
						if(index == -1){
							list.add(0, song);
						}
						else if(index>0){
							list.remove(index);
							list.add(index-1, song);
						}						
					}				
					
					preSong = song;
				}		
				
				WriteToObject(DbFilePath.getAbsolutePath() + "/" + FileName.SongMemoryTree, smTree);
			}
			
		} catch (Exception e) {
		}		
			
	}
	
	/**
	 * Removes the path from every playlist, from the full played log and from the memory tree.
	 * Each store is rewritten only when it exists, and the result is always true whatever the
	 * writes return.
	 */
	public boolean DeleteSong(String songPath){
		
		HashMap<String, PlayList> playLists = GetAllPlayList();
		if(playLists != null){
			for(PlayList p : playLists.values()){
				if(p.Songs != null){
					p.Songs.remove(songPath);
				}
			}
			
			SaveAllPlayList(playLists);
		}
		
		
		ArrayList<SongPlayedLog> allPlayedLong = GetAllPlayedLog();
		if(allPlayedLong != null){
			ArrayList<SongPlayedLog> delLog = new ArrayList<SongPlayedLog>();
			for(SongPlayedLog log : allPlayedLong){
				if(log.SongPath.equals(songPath)){
					delLog.add(log);
				}
			}
			
			// The log is rewritten only when at least one entry matched.
			if(delLog.size()>0){
				allPlayedLong.removeAll(delLog);
				WritePlayedLog(allPlayedLong);
			}
		}
		
		// Clean Mem-Tree
		
		HashMap<String, ArrayList<String>> memoryTree = GetSongMemoryTree();
		// Follower lists are cleaned only when the path is itself a key; otherwise the tree is
		// left untouched.
		if(memoryTree!= null && memoryTree.containsKey(songPath)){
			memoryTree.remove(songPath);
			
			for(ArrayList<String> list : memoryTree.values()){
				if(list != null){
					list.remove(songPath);
				}
			}
			
			WriteToObject(DbFilePath.getAbsolutePath() + "/" + FileName.SongMemoryTree, memoryTree);
		}
		
		return true;
	}
	
	
	public boolean WriteLastPlayedLog(ArrayList<SongPlayedLog> logs){
		boolean flag = false;
		try {
			flag = WriteToObject(DbFilePath.getAbsolutePath() + "/" + FileName.LastPlayedLog, logs);
		} catch (Exception e) {
		
		}
		
		return flag;
	}
	
	
	/**
	 * Keyed by absolute path, so duplicate files collapse into one entry. Id, Title, Artist and
	 * Album are not set here, counts start at zero, and the rating starts as NotRated.
	 */
	public HashMap<String, Song> MakeSong(ArrayList<File> songFiles){
		HashMap<String, Song> songs = new HashMap<String, Song>();
		
		if(songFiles != null){
			for(File file: songFiles){
				Song song = new Song();
				song.Path = file.getAbsolutePath();
				song.Name = file.getName();
				song.CreationTime = file.lastModified();
				song.TotalPlayedCount = 0;
				song.TotalSkippedCount = 0;
				song.Rating = Enums.SongRating.NotRated;
				songs.put(song.Path, song);
			}
		}
		return songs;
	}
	
	/**
	 * Returns null when neither copy can be read. The backup is used only when reading the main
	 * file throws; a missing main file just gives null.
	 */
	private Object ReadFromDisk(String filePath){
		Object obj = null;
		Object oldObj = null;	
		
	
		File file = new File(filePath);
		// Reading Backup First
		try{
			File bkupFile = new File(filePath + ".BKUP");
			if(bkupFile.exists()){
				try (FileInputStream fileIn = new FileInputStream(filePath + ".BKUP");
						ObjectInputStream in = new ObjectInputStream(fileIn)) {
					oldObj = in.readObject();
				}
			}
		}
		catch (Exception e){
			
		}		
		
		// Read the main file; fall back to the backup if it is unreadable
		try {
			
			File metaDataFile = new File(filePath);
			if(metaDataFile.exists()){
				try (FileInputStream fileIn = new FileInputStream(filePath);
						ObjectInputStream in = new ObjectInputStream(fileIn)) {
					obj = in.readObject();
				}
			}
		} catch (Exception e) {
			
			// Restoring also deletes the backup, so the next WriteToObject can make a fresh copy.
			if(oldObj != null){
				// Restore the main file from the backup
				CopyFiles(new File(filePath + ".BKUP"), new File(filePath));
				new File(filePath + ".BKUP").delete();
				obj = oldObj;
			}
		}
		
		return obj;
	}
	
	private boolean WriteToObject(String filePath , Object obj){
		boolean flag = false;
		try {			
			File oldFile = new File(filePath);
			File backUpFile = null;
			
			boolean createBkup = false;
			// File Back-up
			if(oldFile.exists()){
				backUpFile = new File(filePath + ".BKUP");
				// An existing backup, such as one left by an earlier write that failed, is kept
				// and not refreshed.
				if(!backUpFile.exists()){
					
					// Copy File to back-up 
					createBkup = CopyFiles(oldFile, backUpFile);
				}
			}			
			
			try (FileOutputStream fileOut =new FileOutputStream(filePath);
					ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
				out.writeObject(obj);
			}
			
			// Delete back-up
			if(createBkup){			
				backUpFile.delete();
			}
				
			flag = true;
		} catch (FileNotFoundException e) {
			
		} catch (IOException e) {
			
		}		
		// False on any I/O failure; on success the main file holds only the new object.
		return flag;
	}

	/**
	 * Copies the file in 1024-byte chunks. Returns false when the source is missing or any stream
	 * step throws, in which case the destination may be partly written.
	 */
	private boolean CopyFiles(File sFile, File dFile){
		try {  
		if(sFile.exists()) { 
			try (FileInputStream in = new FileInputStream(sFile); 
					FileOutputStream out = new FileOutputStream(dFile)) { 
			byte[] buf = new byte[1024]; 
			int byteRead; 
			while((byteRead=in.read(buf)) > 0) { 
			out.write(buf, 0, byteRead); 
			} 
			}
			return true;
		} else{
			return false;
		}
				
		} catch (Exception ex) {
			return false;	
		}
	}
	
	/**
	 * Fixed file names inside DbFilePath; each ".BKUP" backup uses the same name with that suffix
	 * added.
	 */
	private class DBFileNames{
		public String UserInfo = "USER_INFO.DB";
		public String PlayList = "PLAY_LIST.DB";
		public String Songs = "SONG.DB";
		public String PlayedLog = "SONG_PLAYED.DB";
		public String LastPlayedLog = "SONG_LAST_PALYED.DB";
		public String SkippedLog = "LAST_SKIPPED_SONGS.DB";
		public String SongMemoryTree = "SONG_MEMORY_TREE.DB";
	}
	
	
}
