/*
 * AppAgent is a single shared controller that sits between the views (IMainView, IPlayer,
 * IViewMediaController) and persistent memory (MemoryManager). It loads the song library from the
 * Android MediaStore, indexes it by artist and album, keeps the stored playlists, and owns the
 * playing queue. CreateAppAgent builds the instance, which calls LoadSongs. On a fresh install it
 * saves every song into the Not Learned playlist. Otherwise it first files the last listening
 * session into a hidden playlist through OnSongListChange, then prunes stale playlists on a
 * thread. The Play-from methods fill playingQue and playingIndex under playingQueLock, and Play
 * hands the chosen song to the player and notifies the views. Background threads record played,
 * skipped and deleted songs.
 */
package com.ai.inteligentplayer.Agent;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.ai.inteligentplayer.Agent.Memory.MemoryManager;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Enums;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.PlayList;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.SongPlayedLog;
import com.ai.inteligentplayer.R;
import com.ai.inteligentplayer.UI.PersistanceAccess;
import com.ai.inteligentplayer.UI.Utility;
import com.ai.inteligentplayer.View.IMainView;
import com.ai.inteligentplayer.View.IPlayer;
import com.ai.inteligentplayer.View.IViewMediaController;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppAgent {

	/**
	 * Selects which navigation path PlayNext, PlayPrevious, SongComplete and DeleteSong take.
	 * IntelligentPlay routes those calls through ipManager, and every other value uses playingQue
	 * and shuffleQue directly.
	 */
	private enum PlayingType
	{
		Directory, Playlist, Song, IntelligentPlay 
	}
	
	/**
	 * Holds the playlist names. NotLearned is stored in allPlaylist and looked up again by
	 * OnSongCompletion. The other two names label playlists that are built in memory only.
	 */
	private class PlaylistNames
	{
		String NotLearned="Not Learned";
		String RecentlyAdded="Recently Added";
		String RecentlyPlayed="Recently Played";
	}
	
	private PlaylistNames playlistNames=new PlaylistNames();
	
	/**
	 *  Singleton Model instance
	 */
	private  static AppAgent instance=null;
	
	/**
	 * Instance of MemoryManager Persistance memory
	 * responsible for maintaining all database of 
	 * application specific files 
	 */
	private MemoryManager memoryManager=null;
	
	//Song memory, contains Detail of all songs
	/**
	 * Stores all songs detail, Key = Path of song(String)
	 */
	private HashMap<String, Song> allSongs=null;
	/** 
	 * Stores songs Albums, where key = album name
	 */
	public  HashMap<String, ArrayList<Song>> allAlbums=new HashMap<String, ArrayList<Song>>();
	/**
	 * Stores all artists songs, where key = artists name
	 */
	public  HashMap<String, ArrayList<Song>> allArtists=new HashMap<String, ArrayList<Song>>();
	
	
	
	//Playlist Memory
	/**
	 * Recently added songs Playlist
	 */
	private PlayList recentlyAddedPlaylist=null;
	/**
	 * Recently played songs Playlist
	 */
	private PlayList recentlyPlayedPlaylist=null;
	/**
	 * Stores all playlist details. 
	 * Stores All Playlists details (Except fake playlist). Here the 'fake' playlists will not be considered, 
	 * these playlists include 'RecentlyAdded', 'RecentlyPlayed'
	 * HasMap Key = Playlist Name, Value = PlaylistDetail
	 */
	private HashMap<String, PlayList> allPlaylist=null;
	/**
	 * Lock for allPlaylist memory
	 */
	private Lock allPlaylistLock=new ReentrantLock();
	/**
	 * Lock for playlist and playingque
	 */
	private Lock playingQueLock=new ReentrantLock();
	
	/**
	 * SongQue containing songs currently being used to play
	 */
	private ArrayList<Song> playingQue=null;
	/**
	 * Contains song list in which user wants to do shuffle
	 */
	private ArrayList<Song> shuffleQue=null;
	/**
	 * Is shuffle on
	 */
	private boolean isShuffleOn=false;
	/**
	 * Object to intellegent Play manager
	 */
	private IntelligentPlayerManager ipManager=null;
	
	/**
	 * SongComplete reads this: SONG replays the current index. _PlayNext also reads it: ALBUM
	 * wraps from the last entry back to index 0. Every Play-from entry point resets it to NONE.
	 */
	public Looping LoopingStatus=Looping.NONE;
	/**
	 * Current playing index
	 */
	private int playingIndex=0;
	/**
	 * Instance of IPlayer(View) 
	 */
	private IPlayer player=null;
	/** 
	 * Media controllerInterface
	 */
	private IViewMediaController mediaController=null;
	/**
	 * Current playing type
	 */
	private PlayingType playingType;
	/**
	 * View interface for main view functionality (Main Activity)
	 */
	IMainView mainView=null;

	/**
	 * Instance of AppAgent 
	 * @param DbPath
	 * @param view
	 */
	private AppAgent(File DbPath, IMainView view)
	{
		// mainView must be set before CategoriseSongs runs, because the unknown artist and album
		// keys come from its string resources. The two queues are created here so that
		// GetCurrentSong and the shuffle code never meet a null list.
		mainView=view;
		playingQue=new ArrayList<Song>();
		shuffleQue=new ArrayList<Song>();
		memoryManager= MemoryManager.GetMemoryManager(DbPath);
		
		// LoadSongs must run first: the new-app branch saves allSongs.values() as the Not Learned
		// playlist, and both branches categorise allSongs.
		LoadSongs();
		
		if(memoryManager.IsNewApp())
		{
			//Save only not learned playlist
			memoryManager.CreatePlayList(null, playlistNames.NotLearned, false, true, allSongs.values());
			//get all playlist from memory, including not graphed
			allPlaylist = memoryManager.GetAllPlayList();
			//get previous played playlist in case if any exist
			recentlyPlayedPlaylist=GetRecentlyPlayedPlayList();
			// GetAllPlayList may return null. It is replaced with an empty map so that later
			// containsKey and values() calls on allPlaylist do not throw.
			if(allPlaylist==null)
				allPlaylist=new HashMap<String, PlayList>();
			mainView.ShowNewAppInfo();
		}
		else
		{
			allPlaylist = memoryManager.GetAllPlayList();
			if(allSongs==null)
				allSongs=new HashMap<String,Song>();
			if(allPlaylist==null)
				allPlaylist=new HashMap<String,PlayList>();
			

			//Prepare proccessed playlist 'Last Played' to insert it in memories
			//As playing activity must be completed before creating a new activity instance 
			OnSongListChange onSongListChange= new OnSongListChange();
			// Calling run() directly keeps this on the constructor's thread.
			// AddLastPlayedToAllPlayed rewrites the played log that GetRecentlyPlayedPlayList
			// reads on the next line, so the order matters.
			onSongListChange.run();///should be called synchronously
			
			recentlyPlayedPlaylist=GetRecentlyPlayedPlayList();
			
			InitAppAgent initAppAgent=new InitAppAgent();
			// Runs on its own thread under allPlaylistLock. Readers of allPlaylist such as
			// GetAllPlayList and GetPlayListSongs take the same lock.
			initAppAgent.start();
		}
		CategoriseSongs(allSongs.values());
	}

	/**
	 * Only the first call that passes an existing DbPath and a non-null view constructs the
	 * instance. Later calls ignore their arguments and return the same object. Before a successful
	 * first call this returns null.
	 */
	public static AppAgent CreateAppAgent(File DbPath, IMainView view)
	{
		if(instance==null && DbPath!=null && DbPath.exists() && view!=null)
			instance=new AppAgent(DbPath, view);
		return instance;
	}
	
	public static AppAgent GetInstance()
	{
		return  instance;
	}
	
	/**
	 * Each song is filed under its artist and its album. An exception for one song is swallowed so
	 * the remaining songs are still categorised. Nothing is done while mainView is null, because
	 * the unknown keys need its resources.
	 */
	private void CategoriseSongs(Collection<Song> allSong) 
	{
		if (allSong != null && mainView != null) 
		{
			for (Song song : allSong) 
			{
				try 
				{
					AddSongInArtistsList(allArtists, song, song.Artist);
					AddSongInAlbumList(allAlbums, song, song.Album);
				} 
				catch (Exception ex) 
				{
				
				}
			}
		}
	}

	/**
	 * A null or empty artist goes under the unknown_artists resource key. Otherwise the song goes
	 * under the full artist string. When Utility.GetAllArtistName yields more than one name, it is
	 * also added under each of those names, so a two-name string puts the song in the combined
	 * list and in both single-name lists.
	 */
	private void AddSongInArtistsList(HashMap<String, ArrayList<Song>> artistsList, Song song,
			String artists) 
	{
		if (artists == null || artists.length() == 0) 
		{
			if (!artistsList.containsKey(mainView.GetStringResource(R.string.unknown_artists)))
				artistsList.put(mainView.GetStringResource(R.string.unknown_artists), new ArrayList<Song>());
			artistsList.get(mainView.GetStringResource(R.string.unknown_artists)).add(song);
		} 
		else 
		{
			if (!artistsList.containsKey(artists))
				artistsList.put(artists, new ArrayList<Song>());
			artistsList.get(artists).add(song);
			
			ArrayList<String> artistNames=Utility.GetAllArtistName(artists);
			if(artistNames.size()>1)//more then one song artist
			{
				for(String aname:artistNames)
				{
					if(!artistsList.containsKey(aname))
						artistsList.put(aname, new ArrayList<Song>());
					artistsList.get(aname).add(song);
				}
			}
		}
	}

	/**
	 * A null or empty album is filed under the unknown_album resource key, so every song lands in
	 * exactly one album list.
	 */
	private void AddSongInAlbumList(HashMap<String, ArrayList<Song>> allAlbumsList, Song song,
			String album) 
	{
		if (album == null || album.length() == 0) 
		{
			if (!allAlbumsList.containsKey(mainView.GetStringResource(R.string.unknown_album)))
				allAlbumsList.put(mainView.GetStringResource(R.string.unknown_album),new ArrayList<Song>());
			allAlbumsList.get(mainView.GetStringResource(R.string.unknown_album)).add(song);
		} 
		else 
		{
			if (!allAlbumsList.containsKey(album))
				allAlbumsList.put(album, new ArrayList<Song>());
			allAlbumsList.get(album).add(song);
		}
	}
	
	/**
	 * Returns the live list held in allAlbums, so changes by the caller alter the index. An
	 * unknown name gets a fresh empty list. GetArtistSongs below behaves the same way.
	 */
	public ArrayList<Song> GetAlbumSongs(String albumName)
	{
		if (allAlbums.containsKey(albumName))
			return allAlbums.get(albumName);
		return new ArrayList<Song>();
	}
	
	public ArrayList<Song> GetArtistSongs(String artistName) 
	{
		if (allArtists.containsKey(artistName))
			return allArtists.get(artistName);
		return new ArrayList<Song>();
	}
	
	/**
	 * Builds the Recently Played playlist from the whole played log without saving it. The log is
	 * walked from its last entry backwards, so the last logged path comes first. An empty or null
	 * log gives an empty playlist.
	 */
	private PlayList GetRecentlyPlayedPlayList()
	{
		ArrayList<SongPlayedLog> playedLogs=memoryManager.GetAllPlayedLog();
		PlayList result=new PlayList();
		result.Songs=new ArrayList<String>();
		result.Name=playlistNames.RecentlyPlayed;
		result.ShowToUser=true;
		result.IsCreatedByUser=false;
		if(playedLogs!=null && playedLogs.size()>0)
		{
			for(int i=playedLogs.size()-1;i>=0;i--)
				result.Songs.add(playedLogs.get(i).SongPath);
		}
		return result;
	}
	
	/**
	 * Returns the device files whose absolute path is not a key of songDb. Device paths are
	 * gathered into existedSongPath so the database keys can be checked against them.
	 */
	private ArrayList<File> FindNewSongs(ArrayList<File> allDeviceSongs, HashMap<String, Song> songDb, ArrayList<String> deletedSong )
	{
		ArrayList<File> newSongs=new ArrayList<File>();
		HashMap<String, String> existedSongPath=new HashMap<String, String>();
		ArrayList<String> deletedSong1=new ArrayList<String>();
		for(File file:allDeviceSongs)
		{
			existedSongPath.put(file.getAbsolutePath(), "");
			if(!songDb.containsKey(file.getAbsolutePath()))
					newSongs.add(file);
		}
		for(String keys:songDb.keySet())
		{
			if(!existedSongPath.containsKey(keys))
				deletedSong1.add(keys);
		}
		return newSongs;
	}
	
	

	/**
	 * Returns a copy of the values, so callers may change it freely. Its order follows HashMap
	 * iteration.
	 */
	public ArrayList<Song> GetAllSong()
	{
		if(allSongs!=null)
			return new ArrayList<Song>(allSongs.values());
		return new ArrayList<Song>();
	}
	
	/**
	 * Recently Added and Recently Played come first, then each stored playlist with ShowToUser
	 * set. Any playlist with no songs is left out. When allPlaylist is null, an empty list is
	 * returned and the two in-memory playlists are not included.
	 */
	public ArrayList<PlayList> GetAllPlayList()
	{
		ArrayList<PlayList> list=null;
		if(allPlaylist!=null)
		{
			list=new ArrayList<PlayList>();
			//add recently add
			if(recentlyAddedPlaylist!=null && recentlyAddedPlaylist.Songs!=null && recentlyAddedPlaylist.Songs.size()>0)
			list.add(recentlyAddedPlaylist);
			//add recently played
			if(recentlyPlayedPlaylist!=null && recentlyPlayedPlaylist.Songs!=null && recentlyPlayedPlaylist.Songs.size()>0)
			list.add(recentlyPlayedPlaylist);
			
			allPlaylistLock.lock();
			for(PlayList pl:allPlaylist.values())
			if(pl.ShowToUser && pl.Songs!=null && pl.Songs.size()>0)
				list.add(pl);
			allPlaylistLock.unlock();
		}
		else
		{
			list=new ArrayList<PlayList>();
		}
		return list;
	}
	
	/**
	 * Playlist paths are resolved through allSongs, and paths no longer in the library are
	 * skipped. An unknown playlist name gives an empty list.
	 */
	public ArrayList<Song> GetPlayListSongs(String playlistName)
	{
		ArrayList<Song> result=new ArrayList<Song>();
		allPlaylistLock.lock();
		if(allPlaylist.containsKey(playlistName) && allPlaylist.get(playlistName).Songs!=null)
		for(String spath:allPlaylist.get(playlistName).Songs)
		{
			if(allSongs.containsKey(spath))
				result.add(allSongs.get(spath));
		}
		allPlaylistLock.unlock();
		return result;
	}

	/**
	 * Attaching a player immediately plays playingQue at playingIndex. Play does nothing when the
	 * queue is empty.
	 */
	public void AddPlayer(IPlayer player)
	{
		this.player=player;
		Play();
	}

	/**
	 * Passing true switches to IntelligentPlay. ipManager is created only once. Its constructor
	 * reads the logs and may already start a song through SelectPlayList, ChoseNextSong and Play.
	 */
	public void AddMediaController(IViewMediaController mediaController, boolean isIntelligentPlay) 
	{
		this.mediaController=mediaController;
		
		if(isIntelligentPlay)
		{
			playingType=PlayingType.IntelligentPlay;
		}
		
		if(playingType==PlayingType.IntelligentPlay && ipManager==null)
		{
			ipManager=new IntelligentPlayerManager();
		}
		
		this.mediaController.ReloadView();
	}
	
	/**
	 * Has no effect outside IntelligentPlay. StartShuffle fills the queue with the whole library.
	 */
	public void PlayAnySongIntelligentPlay() 
	{
		if(playingType==PlayingType.IntelligentPlay)
		{
			if(ipManager==null)
			{
				ipManager=new IntelligentPlayerManager();
			}
			ipManager.StartShuffle();
		}
	}
	
	public boolean isIntelligentPlay()
	{
		return playingType==PlayingType.IntelligentPlay;
	}
	
	/**
	 * Meant to be called when playback actually starts, so both views can refresh their play
	 * state.
	 */
	public void StartPlayingSong()
	{
		if(mainView!=null)
			mainView.SongStateChange();
		if(mediaController!=null)
			mediaController.ReloadView();
	}

	public void RemoveMediaController() 
	{
		this.mediaController=null;
	}
	
	public void AddMainView(IMainView view)
	{
		this.mainView=view;
	}
	
	public void RemoveMainView()
	{
		this.mainView=null;
	}
	
	/**
	 * Builds shuffleQue with the current song first and the rest of playingQue in random order.
	 * playingQue itself is untouched, so playingIndex still indexes it. With an empty queue it
	 * returns false and leaves the shuffle state as it was.
	 */
	public boolean SetShufflingOn() 
	{
		boolean result=false;
		playingQueLock.lock();
		if(playingQue!=null && playingQue.size()>0)
		{
			ArrayList<Song> temp=new ArrayList<Song>(playingQue);

			shuffleQue.clear();
			shuffleQue.add(GetCurrentSong());
			temp.remove(GetCurrentSong());
			// Each pass moves one random song out of temp, so the loop ends after size-1 draws.
			// For example, with queue A,B,C on B, shuffleQue becomes B followed by A and C in
			// random order.
			while(temp.size()>0)
			{
				int randomIndex=Utility.GetCollectionRandomIndex(temp);
				shuffleQue.add(temp.get(randomIndex));
				temp.remove(randomIndex);
			}
			result=true;
			isShuffleOn=result;
		}
		playingQueLock.unlock();
		return result;
	}
	
	public void SetShufflingOff()
	{
		playingQueLock.lock();
		isShuffleOn=false;
		shuffleQue.clear();
		playingQueLock.unlock();
	}
	
	public boolean IsShufflingOn()
	{
		return isShuffleOn;
	}

	/*
	 * -------------------------------------Controlling Methods ------------------------------
	 */
	public boolean IsPlaying()
	{
		if(this.player!=null)
			return this.player.IsPlaying();
		return false;
	}
	
	/**
	 * Returns 0 while paused as well as with no player, because the value is read only while
	 * IsPlaying is true. GetSongCurrentPosition below does the same.
	 */
	public int GetSongLength() 
	{
		if(this.player!=null && this.player.IsPlaying())
			return this.player.GetDuration();
		return 0;
	}

	public int GetSongCurrentPosition() 
	{
		if(this.player!=null && this.player.IsPlaying())
			return this.player.GetCurrentPosition();
		return 0;
	}
	
	public void SeekTo(int position) 
	{
		if(player!=null)
			player.Seekto(position);
	}
	
	/**
	 * Plays playingQue[playingIndex] without moving the index and without logging a skip. It
	 * returns false with no player or an out-of-range index. The lock is held through the player
	 * and view callbacks; ReentrantLock lets a callback on the same thread take it again.
	 */
	private boolean Play()
	{
		boolean result=false;
		playingQueLock.lock();
		if(player!=null && playingQue.size()>0 &&  playingIndex<playingQue.size() && playingIndex>=0)
		{
			PersistanceAccess.ExtractSongPoster(playingQue.get(playingIndex).Path);
			player.PlaySong(playingQue.get(playingIndex));
			result=true;
			if(mediaController!=null)
				mediaController.SongChange();
			if(mainView!=null)
				mainView.SongChange();
		}
		playingQueLock.unlock();
		return result;
	}
	
	/**
	 * The current song is logged as skipped before switching, even when the new index turns out to
	 * be invalid. The log write runs on a MarkedSkippedSong thread so it does not block playback.
	 */
	public boolean Play(int index)
	{
		boolean result=false;
		playingQueLock.lock();
		Song currentSong=GetCurrentSong();
		if(currentSong!=null)
		{
			MarkedSkippedSong markedSkippedSong=new MarkedSkippedSong(GetCurrentSong().Path);
			markedSkippedSong.start();
		}
		if(playingQue.size()>0 && index<playingQue.size() && index>=0)
		{
			playingIndex=index;
		
			PersistanceAccess.ExtractSongPoster(playingQue.get(playingIndex).Path);
			player.PlaySong(playingQue.get(playingIndex));
			if(mediaController!=null)
				mediaController.SongChange();
			if(mainView!=null)
				mainView.SongChange();
			result=true;
		}
		playingQueLock.unlock();
		return result;
	}
	
	/**
	 * When the position is under 3000, it steps back one entry. Otherwise it calls Seekto(1000),
	 * which restarts near the start of the current song. No skip is logged on this path.
	 */
	public boolean PlayPrevious()
	{
		boolean result=false;
		if(player!=null)
		{
			if(player.GetCurrentPosition()<3000 )
			{
				if(playingType==PlayingType.IntelligentPlay && ipManager!=null)
				{
					ipManager.PreviousRequest();
					result=true;
				}
				else
				{
					ArrayList<Song> que;
					int playing_index;
					
					// In shuffle mode playingIndex points into playingQue, so the current position
					// inside shuffleQue has to be found by searching for the current song.
					if(isShuffleOn)
					{
						playing_index=shuffleQue.indexOf(GetCurrentSong());
						que=shuffleQue;
					}
					else
					{
						playing_index=playingIndex;
						que=playingQue;
					}
				
					// At the first entry there is no wrap backwards, even with ALBUM looping; the
					// method returns false and nothing changes.
					if( (playing_index-1)>=0 && que.size()>0)
					{
						playing_index--;
				
						PersistanceAccess.ExtractSongPoster(que.get(playing_index).Path);
						player.PlaySong(que.get(playing_index));
						result=true;
					}
					else
					{
						result=false;
					}
		
					if(result) 
					{
						if(isShuffleOn)
						{
							// The new song's index is translated back into playingQue so that
							// GetCurrentSong and GetPlayingIndex stay consistent with the shuffle
							// order.
							playingIndex=playingQue.indexOf(que.get(playing_index));
						}
						else
							playingIndex=playing_index;
						if(mediaController!=null)
							mediaController.SongChange();
						if(mainView!=null)
							mainView.SongChange();
					}
				}
			}
			else
				result=player.Seekto(1000);
		}
		return result;
	}

	/**
	 * The current song is logged as skipped before advancing, whichever mode is active.
	 */
	public boolean PlayNext()
	{
		boolean result;
		Song currentSong=GetCurrentSong();
		if(currentSong!=null)
		{
			MarkedSkippedSong markedSkippedSong= new MarkedSkippedSong(currentSong.Path);
			markedSkippedSong.start();
		}
		if(playingType==PlayingType.IntelligentPlay && ipManager!=null)
		{
			ipManager.SongSkipped();
			result=true;
		}
		else
			result= _PlayNext();
		return result;
	}
		
	/**
	 * Used by PlayNext, SongComplete and both intelligent-play fallbacks. For example, with three
	 * songs on index 2 it wraps to 0 only under ALBUM looping; otherwise it returns false and
	 * nothing changes.
	 */
	private boolean _PlayNext()
	{
		boolean result=false;
		ArrayList<Song> que;
		int playing_index;
		
		if(isShuffleOn)
		{
			que=shuffleQue;
			// If the current song is missing from shuffleQue, indexOf gives -1, so the next index
			// is 0, the head of shuffleQue.
			playing_index=shuffleQue.indexOf(GetCurrentSong());
		}
		else
		{
			playing_index=playingIndex;
			que=playingQue;
		}

		if((playing_index +1) <que.size() )
		{
			playing_index++;
			PersistanceAccess.ExtractSongPoster(que.get(playing_index).Path);
			player.PlaySong(que.get(playing_index));
			result=true;
		}
		//restart from the first song when looping the whole que
		else if(LoopingStatus==Looping.ALBUM && que.size()>0)
		{
			playing_index=0;
			PersistanceAccess.ExtractSongPoster(que.get(playing_index).Path);
			player.PlaySong(que.get(playing_index));
			result=true;
		}
		
		if(result)
		{
			if(isShuffleOn)
			{
				// Maps the song chosen from shuffleQue back to its playingQue index, as
				// PlayPrevious does.
				playingIndex=playingQue.indexOf(que.get(playing_index));
			}
			else
				playingIndex=playing_index;
			if(mediaController!=null)
				mediaController.SongChange();
			if(mainView!=null)
				mainView.SongChange();
		}
	
		return  result;
	}
	
	/**
	 * Acts only while playing. Stop below has the same guard. Continue acts only when the player
	 * is idle and a current song exists.
	 */
	public void Pause()
	{
		if(player!=null && player.IsPlaying())
		{
			player.Pause();
			if(mediaController!=null)
			{
				mediaController.ReloadView();
			}
			if(mainView!=null)
			{
				mainView.SongStateChange();
			}
		}
	}

	public void Stop() 
	{
		if(player!=null && player.IsPlaying())
		{
			player.Stop();
			if(mediaController!=null)
				mediaController.ReloadView();
			if(mainView!=null)
				mainView.SongStateChange();
		}
	}

	public void Continue() 
	{
		if(player!=null && !player.IsPlaying() && GetCurrentSong()!=null)
		{
			player.Continue();
			if(mediaController!=null)
			{
				mediaController.ReloadView();
			}
			if(mainView!=null)
				mainView.SongStateChange();
		}
	}
	
	/**
	 * The queue is adjusted first, then the MediaStore row is deleted, then the file, then the
	 * in-memory maps and playlists, and finally persistent memory on a thread. It returns false
	 * for an unknown path or on any exception.
	 */
	public boolean DeleteSong(String path)
	{
		try
		{
			if(allSongs.containsKey(path) )
			{
				Song delSong=allSongs.get(path);
				if(playingQue.contains(delSong))
				{
					// In IntelligentPlay the manager decides what plays next through SongDelete,
					// and playingQue is left to it.
					if(playingType==PlayingType.IntelligentPlay )
					{
						ipManager.SongDelete(delSong.Path);
					}
					else
					{
						Song currentSong=GetCurrentSong();
						if(currentSong==delSong)
						{
							Stop();
						}
						playingQue.remove(delSong);

						if(playingQue.size()==0)
						{
							if(mediaController!=null)
							{
								mediaController.QueBecomeEmpty();
							}
							if(mainView!=null)
							{
								mainView.QueBecomeEmpty();
							}
						}
						else
						{
							// Clamps the index after the removal. For example, deleting C from
							// A,B,C while on index 2 leaves two songs, so the index becomes 0 and
							// A plays.
							if(playingIndex>=playingQue.size())
								playingIndex=0;
	
							if(currentSong==delSong)
							{
								// Removing the current song shifts the following song into its
								// slot. Deleting B from A,B,C on index 1 therefore plays C.
								Play();
							}
							else
							{
								// Removing an earlier song shifts the current one left. Deleting A
								// while on C moves the index from 2 to 1.
								playingIndex=playingQue.indexOf(currentSong);
								if(mediaController!=null)
									mediaController.ReloadView();
							}
						}
					}
				}
				
				Uri uri= ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,delSong.Id);
			
				// delete returns the number of rows removed, and a count of 0 also passes this
				// check. In that case the file and memory cleanup still run.
				if (PersistanceAccess.contentResolver.delete(uri, null, null)>-1)
				{

					File file=new File(path);
					if(file.exists())
					{
						file.delete();
					}
					
					allSongs.remove(delSong.Path);
					
					RemoveSongFromLists(allAlbums, delSong);
					RemoveSongFromLists(allArtists, delSong);
					// Only stored playlists lose the path. recentlyAddedPlaylist and
					// recentlyPlayedPlaylist are not in allPlaylist and keep it.
					allPlaylistLock.lock();
					for(PlayList playList:allPlaylist.values())
					{
						if(playList.Songs!=null)
							playList.Songs.remove(delSong.Path);
					}
					allPlaylistLock.unlock();
					
					DeleteSongThread dST= new DeleteSongThread(delSong);
					dST.start();
				
					return true;
				}	
			}
		}
		catch(Exception e)
		{
			return false;
		}
		return false;
	}
	
	/**
	 * A song is filed under every name CategoriseSongs gave it: each artist of several, or the
	 * unknown key. Lists left empty are dropped.
	 */
	private void RemoveSongFromLists(HashMap<String, ArrayList<Song>> lists, Song song)
	{
		ArrayList<String> emptyKeys=new ArrayList<String>();
		for(String key:lists.keySet())
		{
			lists.get(key).remove(song);
			if(lists.get(key).size()==0)
				emptyKeys.add(key);
		}
		for(String key:emptyKeys)
			lists.remove(key);
	}
	
	/**
	 * The queue becomes the known .mp3 songs in the chosen song's folder, sorted by file name,
	 * starting at the chosen song. The queue is cleared before the lookup, so an unknown path
	 * leaves it empty and nothing plays.
	 */
	public void PlayFromSongDirectory(File songFile)
	{
		playingType=PlayingType.Directory;
		ipManager=null;
		playingQue.clear();
		if(allSongs.containsKey(songFile.getAbsolutePath()))
		{
			Song selectedSong=allSongs.get(songFile.getAbsolutePath());
			playingQue.addAll(GetSongDirectorySongs(selectedSong));
			playingIndex=playingQue.indexOf(selectedSong);
			LoopingStatus=Looping.NONE;
			SetShufflingOff();
			Play();
			ClearLastPlayedLog();
		}
	}

	/**
	 * Starts OnSongListChange on a thread, which files the previous session's last-played log
	 * before the new list builds up its own.
	 */
	private void ClearLastPlayedLog() 
	{
		OnSongListChange onSongListChange=new OnSongListChange();
		onSongListChange.start();
	}
	
	/**
	 * @param playlistName : playlist name to play
	 */
	public void PlayFromPlayList(String playlistName)
	{
		PlayList playingPlayList=null;
		
		playingType=PlayingType.Playlist;
		ipManager=null;
		allPlaylistLock.lock();
		
		if(allPlaylist.containsKey(playlistName))
			playingPlayList=allPlaylist.get(playlistName);
		else if(recentlyPlayedPlaylist!=null && recentlyPlayedPlaylist.Name.equals(playlistName))
			playingPlayList=recentlyPlayedPlaylist;
		else if(recentlyAddedPlaylist!=null && recentlyAddedPlaylist.Name.equals(playlistName))
			playingPlayList=recentlyAddedPlaylist;
		if(playingPlayList!=null)
		{
			if(playingPlayList.Songs!=null && playingPlayList.Songs.size()>0)
			{
				playingQueLock.lock();
				LoopingStatus=Looping.NONE;
				SetShufflingOff();
				playingQue.clear();
				playingIndex=0;
				for(String songPath:playingPlayList.Songs)
				{
					// The contains check drops repeated paths, so a playlist listing X,Y,X queues
					// X,Y.
					if(allSongs.containsKey(songPath) && !playingQue.contains(allSongs.get(songPath)))
						playingQue.add(allSongs.get(songPath));
				}
				playingQueLock.unlock();
			}
			
			if(player!=null)
			{
				LoopingStatus=Looping.NONE;
				SetShufflingOff();
				Play();
			}
		}
		allPlaylistLock.unlock();
		
		ClearLastPlayedLog();
	}

	/**
	 * The queue is the whole library in HashMap order. It starts at the given song, or at 0 when
	 * the song is not in the library.
	 */
	public void PlayFromAllSongs(Song song)
	{
		if(song!=null)
		{
			playingQueLock.lock();
			LoopingStatus=Looping.NONE;
			SetShufflingOff();
			playingType=PlayingType.Song;
			ipManager=null;
			playingQue.clear();
	
			playingQue.addAll(allSongs.values());
			if(playingQue.contains(song))
			{
				playingIndex=playingQue.indexOf(song);
			}
			else
				playingIndex=0;
			playingQueLock.unlock();
	
			if(player!=null )
			{
				Play();
			}
			ClearLastPlayedLog();
		}
	}
	
	/**
	 * The list's songs are copied into playingQue. An index outside 0..size-1 falls back to 0; for
	 * example, index 3 on a three-song list starts at 0.
	 */
	public void PlayFromSongList(ArrayList<Song> songList, int playingIndex)
	{
		
		if(songList!=null && songList.size()!=0)
		{
			playingQueLock.lock();
			LoopingStatus=Looping.NONE;

			SetShufflingOff();
			playingType=PlayingType.Song;
			ipManager=null;
			
			playingQue.clear();
			
			playingQue.addAll(songList);
			if(playingIndex<0 || !((playingQue.size()-1)>=playingIndex))
				this.playingIndex=0;
			else
				this.playingIndex=playingIndex;
			playingQueLock.unlock();
			if(player!=null )
			{
				Play();
			}
			ClearLastPlayedLog();
		}
	}
	
	/**
	 * Returns the live queue rather than a copy. Changes made through it bypass playingQueLock.
	 */
	public ArrayList<Song> GetPlayingQue()
	{
		return playingQue;
	}
	
	/**
	 * Accepts only a reordering of the same size. playingIndex follows the current song to its new
	 * position. If the current song is absent from newQue, the whole change is ignored. With no
	 * current song, the queue is replaced and the index left as it was.
	 */
	public void PlayingQueOrderChange(ArrayList<Song> newQue)
	{	
		playingQueLock.lock();
		if(newQue!=null && newQue.size()==playingQue.size())
		{
			int newIndex;
			Song s=GetCurrentSong();
			if(s!=null)
			{	
				newIndex=newQue.indexOf(s);
	                
                if(newIndex==-1)//if cannot find
                {
                	// The lock is not released in a finally block, so this early return has to
                	// unlock itself.
                	playingQueLock.unlock();
                	return;
                }
                playingIndex=newIndex;
			}

			playingQue.clear();
			playingQue.addAll(newQue);
		}
		playingQueLock.unlock();
	}
	
	public int GetPlayingIndex()
	{
		return playingIndex;
	}
	
	/**
	 * Returns null for an empty queue or an out-of-range index. Most navigation code relies on
	 * this instead of reading playingIndex directly.
	 */
	public Song GetCurrentSong()
	{
		Song result=null;
		if(playingQue!=null && playingQue.size()>0 && playingIndex<playingQue.size() && playingIndex>-1)
			result=playingQue.get(playingIndex);
		return result;
	}
	
	/**
	 * The completed song is recorded on an OnSongCompletion thread. Next comes intelligent play,
	 * then a SONG-loop replay of the same index, then _PlayNext. When _PlayNext fails at the end
	 * of a non-looping queue, only the controller view is refreshed.
	 */
	public void SongComplete()
	{
		Song currentSong=GetCurrentSong();
		if(currentSong!=null)
		{
			OnSongCompletion onSongCompletion=new OnSongCompletion(currentSong);
			onSongCompletion.start();
			// The finished song goes to the head of the in-memory Recently Played list, newest first.
			recentlyPlayedPlaylist.Songs.add(0, currentSong.Path);
		}
		if(playingType==PlayingType.IntelligentPlay && ipManager!=null)
		{
			ipManager.SongComplite();
		}
		else if(LoopingStatus==Looping.SONG)
		{
			Play();
		}
		else if(!_PlayNext())
		{
			if(mediaController!=null)
				mediaController.ReloadView();
		}
	}
	
	/**
	 * Returns an empty list when the song's file no longer exists. Folder files missing from
	 * allSongs are skipped, and the rest keep GetMp3Files order.
	 */
	public ArrayList<Song> GetSongDirectorySongs(Song song)
	{
		ArrayList<Song> result=new ArrayList<Song>();
		File directory;
		File folder;
		ArrayList<File> folderSong;
			
		directory = new File(song.Path);
		if(directory.exists())
		{
			//get parent directory of song path, share same directory parent so get parent directory will give parent  directory of that particular song directory
			folder=directory.getParentFile();
			folderSong=GetMp3Files(folder);
				
			if(folderSong!=null && folderSong.size()>0)
			{
				for(File f:folderSong)
				{
					if(allSongs.containsKey(f.getAbsolutePath()))
							result.add(allSongs.get(f.getAbsolutePath()));
				}
			}
		}
		return result;
	}
	
	/**
	 * Collects files ending in lower-case ".mp3" using an insertion sort on name that ignores
	 * case. For example, "b.mp3", "A.mp3", "c.mp3" come out as A, b, c. Equal names are placed
	 * after earlier ones, because the scan stops only on a strictly smaller comparison.
	 */
	private ArrayList<File> GetMp3Files(File folder)
	{
		ArrayList<File> result=new ArrayList<File>();
		int addIndex;
		if( folder!=null && folder.isDirectory())
		{
			File[] fileList=folder.listFiles();
			if(fileList!=null)
				for(File f:fileList)
				{
					if(f.getName().endsWith(".mp3"))
					{
						//insert sorted by file name, ignoring case
						addIndex=0;
						for(int i=0, size=result.size();i<size;i++,addIndex++)
							if(f.getName().compareToIgnoreCase(result.get(i).getName())<0)
								break;
						result.add(addIndex, f);
					}
				}
		}
		return result;
	}
	
	/**
	 * Drives intelligent play. Candidate playlists come from play logs around the current hour.
	 * Songs played or skipped in the last 36 hours, or already played this session, are excluded.
	 * iplayingQue holds the remaining songs of the chosen playlist. Each chosen song becomes the
	 * only entry of playingQue. playedSong records the session order for PreviousRequest.
	 * isShufflingOn switches to plain queue navigation after StartShuffle.
	 */
	private class IntelligentPlayerManager
	{
		ArrayList<String> playedSong=new ArrayList<String>();
		ArrayList<String> last36HourSongs=new ArrayList<String>();
		ArrayList<String> last36HourSkippedSong=new ArrayList<String>();
		ArrayList<Song> iplayingQue=new ArrayList<Song>();
		ArrayList<String> playedPlaylist=new ArrayList<String>();
		ArrayList<String> contentedPlayList =new ArrayList<String>();
		boolean lastSkipped=false;
		boolean isShufflingOn=false;
		
		public IntelligentPlayerManager()
		{
			//Constractor will find play list to be played with following conditions:
			// songs last skiped or played must be avoided
			// selected playlist must have playable songs
			
			//last skiped songs
			ArrayList<SongPlayedLog>last36HourSkippedLog=memoryManager.GetLastSkippedSongs();
			
			for(SongPlayedLog log:last36HourSkippedLog)
			{
				last36HourSkippedSong.add(log.SongPath);
			}
			last36HourSkippedLog.clear();
			
			//played songs
			
			//search all songs played atleast one time in last 3 hours and 36 hours in previos accordance to current time
			ArrayList<SongPlayedLog> playedLogs=memoryManager.GetAllPlayedLog();
				
			if(playedLogs!=null && playedLogs.size()>0)
			{
				contentedPlayList.clear();
				boolean startTimeDayOverlap=false;
				boolean endTimeOverlap=false;
				
				Calendar calendar=Calendar.getInstance();
				// The window spans three hours either side of the current hour and is compared
				// against each log's PlayedDayOfMin.
				int currentTime=calendar.get(Calendar.HOUR_OF_DAY);
				int startTime=currentTime-3;
				int endTime=currentTime+3;
				
				// A window that starts before midnight wraps to the previous evening and is then
				// checked as two ranges. For example, at 1h the start becomes 22, so the ranges
				// are 1320..1440 and 0..endTime minutes.
				if(startTime<0)
				{
					startTime=24+startTime;
					startTimeDayOverlap=true;
				}
				
				// At 22h the end is 25, so it becomes 1 and two ranges are checked: 1140..1440
				// minutes and 0..60 minutes.
				if(endTime>23)
				{
					endTime=endTime-24;
					endTimeOverlap=true;
				}	
					
				if(startTime!=0)
					startTime*=60;
				if(endTime!=0)
					endTime*=60;
				
				SongPlayedLog pLog;
				
				// 36 hours is 129,600,000 ms before now. Logs newer than that are excluded from
				// selection.
				long last36Hour=System.currentTimeMillis() - (36*60*60*1000);
			
				// Each log within the window contributes its playlist name once, and only while
				// that playlist is still stored in allPlaylist.
				for(int i=playedLogs.size()-1;i>=0;i--)
				{
					pLog=playedLogs.get(i);
					
					if(pLog.PlayedTime>last36Hour)
						last36HourSongs.add(pLog.SongPath);
					if(startTimeDayOverlap)
					{
						if( (yLiaBetween_x_and_z(startTime, pLog.PlayedDayOfMin, 24*60) ||
								yLiaBetween_x_and_z(0, pLog.PlayedDayOfMin, endTime)) && !contentedPlayList.contains(pLog.PlayListName) &&
								allPlaylist.containsKey(pLog.PlayListName))
							contentedPlayList.add(pLog.PlayListName);
					}
					else if(endTimeOverlap)
					{
						if((yLiaBetween_x_and_z(startTime, pLog.PlayedDayOfMin, 24*60) ||
								yLiaBetween_x_and_z(0, pLog.PlayedDayOfMin, endTime)) && !contentedPlayList.contains(pLog.PlayListName) &&
								allPlaylist.containsKey(pLog.PlayListName))
							contentedPlayList.add(pLog.PlayListName);
					}
					else if(yLiaBetween_x_and_z(startTime, pLog.PlayedDayOfMin, endTime) && !contentedPlayList.contains(pLog.PlayListName) &&
						allPlaylist.containsKey(pLog.PlayListName))
					{
						contentedPlayList.add(pLog.PlayListName);
					}
				}
			}
			
			// With no candidate playlist, or none holding a playable song, the view is told that
			// learning is not available.
			if(contentedPlayList.size()==0 || !SelectPlayList())
			{
				mainView.LearningNotAvailable();
			}
		}
		
		/**
		 * @return true if it starts shuffling, false otherwise
		 */
		public boolean StartShuffle()
		{
			boolean result=true;
			if(allSongs.size()>0)
			{
				playingIndex=Utility.GetRandomNumber(1, allSongs.size())-1;
				playingQue.clear();
				playingQue.addAll(allSongs.values());
				SetShufflingOn();
				isShufflingOn=true;
				_PlayNext();
			}
			else
				result=false;
			return result;
		}
		
		/**
		 * Both ends of the range are inclusive.
		 */
		private boolean yLiaBetween_x_and_z(int x, int y, int z)
		{
			return ( (y>=x) && (y<=z));
		}
		
		private boolean SelectPlayList()
		{
			boolean result;
			
			if(PreparePlayingQue() && iplayingQue.size()>0)
			{
				ChoseNextSong();
				result=true;
			}
			else
				result=false;
			return result;
		}
		
		/**
		 * Returns the stored playlist with the largest CreationTime among the names given. A
		 * CreationTime of 0 or less is never chosen, and names no longer stored are ignored.
		 */
		private PlayList GetLatestOrMostPlayedPlaylist(ArrayList<String> playLists)
		{
			PlayList result=null;
			long creationTime=0;
			if(playLists!=null)
			{
				for(String plName:playLists)
				{
					if(allPlaylist.containsKey(plName))
					{
						PlayList pl=allPlaylist.get(plName);
						if(pl.CreationTime>creationTime)
						{
							creationTime=pl.CreationTime;
							result=pl;
						}
					}
				}
			}
			return result;
		}
		
		/**
		 * @return true if contentedPlayList was find with atleast one song in one of the playlists
		 */
		private boolean PreparePlayingQue()
		{
			boolean result=false;
			if(contentedPlayList!=null )
			{
				PlayList pl=GetLatestOrMostPlayedPlaylist(contentedPlayList);
				if(pl!=null)//found the latest created candidate playlist
				{
					playedPlaylist.add(pl.Name);
					contentedPlayList.remove(pl.Name);
					iplayingQue.clear();
					if(pl.Songs!=null)
					{
						for(String s:pl.Songs)
						{
							if(	allSongs.containsKey(s) && 
								!iplayingQue.contains(allSongs.get(s)) && 
								!playedSong.contains(s) &&
								!last36HourSongs.contains(s) &&
								!last36HourSkippedSong.contains(s))
							{
									iplayingQue.add(allSongs.get(s));
							}
						}
						
						if(iplayingQue.size()==0)
							result=PreparePlayingQue();
						else
							result=true;
					}
					else
						result=PreparePlayingQue();
				}
			}
			return result;
		}
		
		/**
		 * One random candidate becomes the whole playingQue. It is removed from iplayingQue so it
		 * is not picked again, and appended to playedSong, which PreviousRequest walks back
		 * through.
		 */
		private void ChoseNextSong()
		{
			playingQue.clear();
			if(iplayingQue.size()>1)
			{
				playingQue.add(iplayingQue.get(Utility.GetCollectionRandomIndex(iplayingQue)));
			}
			else
				playingQue.add(iplayingQue.get(0));
			iplayingQue.remove(playingQue.get(0));
			playedSong.add(playingQue.get(0).Path);
			Play();
		}
		
		/**
		 * A first skip changes song within the same playlist and sets lastSkipped. A second
		 * consecutive skip, or running out of candidate songs, moves on to the next candidate
		 * playlist.
		 */
		public void SongSkipped()
		{	
			if(isShufflingOn)
				_PlayNext();
			else if(lastSkipped)
			{
				if(contentedPlayList.size()==0 || !SelectPlayList() )
				{
					mainView.LearningNotAvailable();
					
				}
				lastSkipped=false;
			}
			else if(iplayingQue.size()<1)
			{
				if(contentedPlayList.size()==0 || !SelectPlayList())
				{
					mainView.LearningNotAvailable();
				}
				lastSkipped=false;
			}
			else
			{
				ChangeSong();
				lastSkipped=true;
			}
		}
		
		/**
		 * Advances as if the song had completed, then removes the path from playedSong so
		 * PreviousRequest cannot return to it.
		 */
		public void SongDelete(String songPath)
		{
			SongComplite();
			playedSong.remove(songPath);
		}		

		public void SongComplite() 
		{
			if(isShufflingOn)
				_PlayNext();
			else
			{
				lastSkipped=false;
				ChangeSong();
			}
		
		}

		/**
		 * Prefers another song from the current playlist. It falls back to the next candidate
		 * playlist only when iplayingQue is empty.
		 */
		private void ChangeSong() {
			if(iplayingQue.size()>0)
				ChoseNextSong();
			else 
			{
				if(contentedPlayList.size()==0 || !SelectPlayList())
				{
					mainView.LearningNotAvailable();
				}
			
			}
		}		

		/**
		 * In shuffle mode playingType is briefly set to Song so that PlayPrevious takes the queue
		 * path instead of calling back here. Otherwise it plays the entry before the current one
		 * in playedSong. For example, with played x,y,z on z, it plays y.
		 */
		public boolean PreviousRequest() {
			boolean result=false;
		
			if(isShufflingOn)
			{
				playingType=PlayingType.Song;
				result=PlayPrevious();
				playingType=PlayingType.IntelligentPlay;
			}
			else if(playingQue.size()>0 && playedSong.size()>0)
			{
				int index=playedSong.indexOf(playingQue.get(0).Path);
				index--;
				if(index>=0)
				{
					playingQue.clear();
					playingQue.add(allSongs.get(playedSong.get(index)));
					Play();
					result=true;
				}
			}
			return result;
		}
	
	}
	
	//------------------------------------------------------Threads----------------------------------------------------

	private class InitAppAgent extends Thread
	{
		

		/**
		 * Removes from every stored playlist the paths missing from allSongs. It then drops
		 * playlists left with no songs, including Not Learned once it is empty, and saves the
		 * result.
		 */
		@Override
		public void run() 
		{
			//Before updating song memory, first update the playlist
			allPlaylistLock.lock();
			//Remove any deleted song in allplaylist memory
			ArrayList<String> removeSong=new ArrayList<String>();
			for(PlayList pl:allPlaylist.values())
			{
				removeSong.clear();
				if(pl.Songs!=null)
				{
					for(String sp:pl.Songs)
					{
						if(!allSongs.containsKey(sp))
						{
							removeSong.add(sp);
						}
					}
					pl.Songs.removeAll(removeSong);
				}
			}
			
			ArrayList<String> removeKeys=new ArrayList<String>();
			
			for(String plkey:allPlaylist.keySet())
			{
				PlayList playList= allPlaylist.get(plkey);
				if(playList.Songs==null || playList.Songs.size()==0)
					removeKeys.add(plkey);
			}

			if(removeKeys.size()>0)
			{
				for(String key:removeKeys)
					allPlaylist.remove(key);
			}
			
			memoryManager.SaveAllPlayList(allPlaylist);
			allPlaylistLock.unlock();
		}
	}

	/**
	 * Files the last listening session. Its songs are marked in the memory tree. The hidden
	 * playlist (not user-created, not shown) sharing the most paths is found. If it matches at
	 * least 70%, the logs are appended under its name; otherwise a new hidden playlist is created
	 * for them.
	 */
	private class OnSongListChange extends Thread
	{
		public OnSongListChange()
		{
			
		}

		@Override
		public void run()
		{
			ArrayList<SongPlayedLog> recentlyPlayed= memoryManager.GetAllLastPlayedLog();
			
			if(recentlyPlayed!=null && recentlyPlayed.size()>0)
			{
				HashMap<String, ArrayList<Song>> listAlbumSearchResult= new HashMap<String, ArrayList<Song>>();
			
				//Mark all song in memory tree
				ArrayList<String> song=new ArrayList<String>();
				for(SongPlayedLog spl: recentlyPlayed)
					song.add(spl.SongPath);
				memoryManager.AddSongsInSongMemoryTree(song);
				
				if(allPlaylist==null)
				{
					AddLogInNewPlaylist(recentlyPlayed);
				}
				else
				{
					allPlaylistLock.lock();
					HashMap<String, PlayList> plist= new HashMap<String, PlayList>();
					for(PlayList pl:allPlaylist.values())
						if(!pl.IsCreatedByUser && !pl.ShowToUser)
							plist.put(pl.Name, pl);
					allPlaylistLock.unlock();
					
					PlayList pl1;
					int foundCount=0;
					int highestMatchCount=0;
					String highestMatchPlaylist="";
					// Only a strictly higher count replaces the best, so ties keep whichever key
					// HashMap iteration met first.
					for(String key:plist.keySet())
					{
						pl1=plist.get(key);
						foundCount=MatchCount(recentlyPlayed, pl1.Songs);
						if(foundCount>highestMatchCount)
						{
							highestMatchCount=foundCount;
							highestMatchPlaylist=key;
						}
					}
					
					// For 10 logs the threshold is 7.0, so 7 matches pass. With a nonempty log, a
					// count of 0 always fails, so the empty name is never used.
					if(Xis70PrecetOrAboveOfY(highestMatchCount, recentlyPlayed.size()))
					{
						AddLastPlayedToAllPlayed(highestMatchPlaylist, recentlyPlayed);
					}
					else
					{
						AddLogInNewPlaylist(recentlyPlayed);
					}
				}
			}
		}
		
		/**
		 * Counts log entries, not distinct paths, so a song played twice counts twice.
		 */
		int MatchCount(ArrayList<SongPlayedLog> findThis, ArrayList<String> findTo)
		{
			int count=0;
			for(SongPlayedLog s: findThis)
				if(findTo.contains(s.SongPath))
					count++;
			return count;
		}
		
		/**
		 * Uses float arithmetic. For y=3 the threshold is 2.1, so x must be 3.
		 */
		boolean Xis70PrecetOrAboveOfY(int x, int y)
		{
			boolean result=false;
			float seventyP=((y*70)/100f);
			if(seventyP<=x)
				result=true;
			return result;
		}
		
		/**
		 * Each log entry is relabelled with the playlist name and appended, and the whole played
		 * log is rewritten. The constructor of IntelligentPlayerManager reads these names back as
		 * candidate playlists.
		 */
		void AddLastPlayedToAllPlayed(String newPlaylistName, ArrayList<SongPlayedLog> recentlyPlayed)
		{
			ArrayList<SongPlayedLog> allPlayedLog=memoryManager.GetAllPlayedLog();
			if(allPlayedLog==null)
				allPlayedLog=new ArrayList<SongPlayedLog>();
			for(SongPlayedLog spl:recentlyPlayed)
			{
				spl.PlayListName=newPlaylistName;
				allPlayedLog.add(spl);
			}
			memoryManager.WritePlayedLog(allPlayedLog);
		}
		
		/**
		 * The name is the current time in milliseconds, and paths no longer in the library are
		 * skipped. After a successful create, allPlaylist is replaced by a reload from memory
		 * while the lock is held, and the logs are then filed under the new name.
		 */
		void AddLogInNewPlaylist(ArrayList<SongPlayedLog> recentlyPlayed)
		{
			String playListName;
			ArrayList<Song> playedSongPath;
			playListName=String.valueOf(System.currentTimeMillis());
				
			playedSongPath=new ArrayList<Song>();
			for(SongPlayedLog spl: recentlyPlayed)
			{
				if(allSongs.containsKey(spl.SongPath))
					playedSongPath.add(allSongs.get(spl.SongPath));
			}
				
			allPlaylistLock.lock();	
			if(memoryManager.CreatePlayList(allPlaylist,playListName,false,false, playedSongPath))
			{
				allPlaylist=memoryManager.GetAllPlayList();
				AddLastPlayedToAllPlayed(playListName, recentlyPlayed);
			}
			allPlaylistLock.unlock();
		}
	}
	/**
	 * Records the play in memory and removes the song from Not Learned, saving only when it was
	 * there. The nested lock works because ReentrantLock counts holds, so the inner unlock leaves
	 * the outer hold in place.
	 */
	private class OnSongCompletion extends Thread
	{
		Song _played_song;
		public OnSongCompletion(Song playedSong)
		{
			_played_song=playedSong;
		}

		@Override
		public void run() 
		{
			memoryManager.MarkedSongPlayed(allSongs, _played_song.Path);

			allPlaylistLock.lock();
			PlayList playList=allPlaylist.get(playlistNames.NotLearned);
			
			if(playList!=null && playList.Songs!=null && _played_song!=null && playList.Songs.contains(_played_song.Path))
			{
				playList.Songs.remove(_played_song.Path);
				
				allPlaylistLock.lock();
				memoryManager.SaveAllPlayList(allPlaylist);
				allPlaylistLock.unlock();
			}
			allPlaylistLock.unlock();
		}
	}
	 
	private class MarkedSkippedSong extends Thread
	{
		private String _Path;
		public MarkedSkippedSong(String path)
		{
			_Path=path;
		}
		
		public void run() 
		{
			memoryManager.MarkedSongSkipped(_Path);
		}
	}

	/**
	 * Deletes from memory every song-tree entry whose path is no longer in allSongs.
	 */
	private class FindDeleteSongThread extends Thread
	{
		
		public void run() 
		{
			HashMap<String, ArrayList<String>> mTree=memoryManager.GetSongMemoryTree();
			
			if(mTree!=null && allSongs!=null)
			{
				for(String songPath:mTree.keySet())
				{
					if(!allSongs.containsKey(songPath))
						memoryManager.DeleteSong(songPath);
				}
			}
		}
	}
	
	private class DeleteSongThread extends Thread
	{
		Song delSong;
		public DeleteSongThread(Song song)
		{
			delSong=song;
		}
		
		public void run() 
		{
			memoryManager.DeleteSong(delSong.Path);
		}
	}
	
	/**
	 * Loads MediaStore music into allDeviceSongs keyed by path on its own thread. The
	 * GetAllMp3File helpers walk folders recursively for lower-case ".mp3" files.
	 */
	private class LoadDeviceSongThread extends Thread
	{
		public HashMap<String, Song> allDeviceSongs=new HashMap<String, Song>();
		
		public LoadDeviceSongThread()
		{
		}
		
		private ArrayList<File> GetAllMp3File(ArrayList<File> rootFolders)
		{
			ArrayList<File> result=new ArrayList<File>();
			if(rootFolders!=null)
				for(File folder: rootFolders)
					result.addAll(GetAllMp3File(folder));
			return result;
		}
		
		private ArrayList<File> GetAllMp3File(File folder)
		{
			ArrayList<File> resultList=new ArrayList<File>();
			if(folder!=null && folder.exists() && folder.isDirectory())
			{
				File[] fileList=folder.listFiles();
				if(fileList!=null)
					for(File f:fileList)
					{
						if(f.isDirectory())
							resultList.addAll(GetAllMp3File(f));
					else if(f.getName().endsWith(".mp3"))
						resultList.add(f);
					}
			}
			return resultList;
		}
		
		@Override
		public void run()
		{
			loadAudio();
		}
		
		private Song MakeSong(int id, String data, String fileName, String title, String album, String artist) 
		{
			Song song=new Song();
			song.Id=id;
			song.Path=data;
			song.Name=fileName;
			song.Title=title;
			song.Album=album;
			song.Artist=artist;
			song.TotalPlayedCount=0;
			song.TotalSkippedCount=0;
			song.Rating=Enums.SongRating.NotRated;	
			return song;
		}
		
		private void loadAudio() 
		{
			ContentResolver contentResolver = PersistanceAccess.contentResolver;

			Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// Limits the query to rows flagged as music and orders them newest added first.
			String selection = android.provider.MediaStore.Audio.Media.IS_MUSIC + "!= 0";
			String sortOrder = android.provider.MediaStore.Audio.Media.DATE_ADDED + " DESC";
			
			Cursor cursor = contentResolver.query(uri, null, selection, null,
					sortOrder);

			if (cursor != null && cursor.getCount() > 0) 
			{
				cursor.moveToFirst();
				do 
				{
					String data = cursor
							.getString(cursor
									.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));
					String title = cursor
							.getString(cursor
									.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
					int id = cursor
							.getInt(cursor
									.getColumnIndex(android.provider.MediaStore.Audio.Media._ID));
					String name = cursor
							.getString(cursor
									.getColumnIndex(android.provider.MediaStore.Audio.Media.DISPLAY_NAME));
					String album = cursor
							.getString(cursor
									.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM));

					String artist = cursor
							.getString(cursor
									.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));
					Song song=MakeSong(id, data, name, title, album, artist);
					allDeviceSongs.put(data, song);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	/**
	 * Rebuilds allSongs from MediaStore, keyed by the DATA path, and creates a new Recently Added
	 * playlist in memory.
	 */
	public void LoadSongs()
	{
		HashMap<String, Song> result=new HashMap<String, Song>();
		recentlyAddedPlaylist=new PlayList();
		recentlyAddedPlaylist.ShowToUser=true;
		recentlyAddedPlaylist.Songs=new ArrayList<String>();
		recentlyAddedPlaylist.IsCreatedByUser=false;
		recentlyAddedPlaylist.Name=playlistNames.RecentlyAdded;
				
		int i=0,count=50;
	
		ContentResolver contentResolver = PersistanceAccess.contentResolver;
		Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String selection = android.provider.MediaStore.Audio.Media.IS_MUSIC + "!= 0";
		String sortOrder = android.provider.MediaStore.Audio.Media.DATE_ADDED + " DESC";
			
		Cursor cursor = contentResolver.query(uri, null, selection, null,sortOrder);
			
		if (cursor != null && cursor.getCount() > 0) 
		{
			cursor.moveToFirst();
			do 
			{
				String data = cursor
					.getString(cursor
							.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));
				String title = cursor
						.getString(cursor
								.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
				int id = cursor
						.getInt(cursor
								.getColumnIndex(android.provider.MediaStore.Audio.Media._ID));
				String name = cursor
						.getString(cursor
								.getColumnIndex(android.provider.MediaStore.Audio.Media.DISPLAY_NAME));
				String album = cursor
						.getString(cursor
								.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM));
				String artist = cursor
						.getString(cursor
								.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));
				Song song=MakeSong(id, data, name, title, album, artist);
				result.put(data, song);
				// Because rows arrive newest first, the first 50 paths form Recently Added. With
				// 120 songs, only the 50 newest are listed.
				if(i<count)
				{
					recentlyAddedPlaylist.Songs.add(data);
					i++;
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		// The map is assigned only after the cursor is fully read, so allSongs is never a
		// half-filled map.
		allSongs=result;
	}
	/**
	 * New songs start with zero played and skipped counts and a NotRated rating.
	 */
	private Song MakeSong(int id, String data, String fileName, String title, String album, String artist) 
	{
		Song song= new Song();
		song.Id=id;
		song.Path=data;
		song.Name=fileName;
		song.Title=title;
		song.Album=album;
		song.Artist=artist;
		song.TotalPlayedCount=0;
		song.TotalSkippedCount=0;
		song.Rating=Enums.SongRating.NotRated;
		return song;
	}
}
