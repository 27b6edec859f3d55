package com.prisalix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Cargar, expandir y guardar listas de reproducción.
 *
 * Esta clase es un service que carga una lista de reproducción desde un archivo, la expande con
 * los arrays de recursos indicados o la guarda en un archivo.
 *
 * El service mantiene la lista de reproducción actual en un campo estático para reutilizarla.
 *
 * El resultado de cada acción se comunica mediante broadcasts locales, y el estado se guarda
 * además en SharedPreferences.
 */
public class Audio549016_PlaylistManager extends IntentService
{
	
	//  ***** CONSTANTES ***************************************************************************
	
	// Prefijo de las acciones de intents y de broadcast
	private static final String ACTION_PREFIX =
			"com.prisalix.Audio549016.PlaylistManager.";
	
	// Prefijo de los parámetros de intents
	private static final String EXTRA_PREFIX =
			"com.prisalix.PlaylistManager.";
	
	// Acciones de Intents -------------------------------------------------------------------------
	
	// Cargar listas de reproducción desde un archivo
	private static final String ACTION_LOAD_PLAYLIST =
			ACTION_PREFIX + "action.LOAD";
	
	// Expandir listas de reproducción
	private static final String ACTION_EXPAND_PLAYLIST =
			ACTION_PREFIX + "action.EXPAND";
	
	// Guardar listas de reproducción en un archivo
	private static final String ACTION_SAVE_PLAYLIST =
			ACTION_PREFIX + "action.SAVE";
	
	// Interrumpir el trabajo actual del manager
	private static final String ACTION_CANCEL_WORK =
			ACTION_PREFIX + "action.CANCEL";
	
	// Acciones de broadcast -----------------------------------------------------------------------
	
	// La lista de reproducción se ha cargado con éxito
	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	// No se ha cargado la lista de reproducción
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	// La lista de reproducción se ha expandido con éxito
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	// La lista de reproducción se ha guardado con éxito
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Error al cargar, expandir o guardar
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	
	// Parámetros de intents -----------------------------------------------------------------------
	
	// Antigüedad máxima aceptable de la lista de reproducción cargada
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	// Nombre del archivo a cargar o guardar
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	
	// IDs de recursos de los arrays de archivos, títulos, descripciones y tipos de pista
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	// ID de la lista de reproducción
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// Guardar la lista de reproducción después de expandirla
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	
	// Archivo con datos de PlaylistManager para SharedPreferences
	private static final String PREFS_FILE =
			"com.prisalix.Audio549016.PlaylistManager";
	
	// Clave preferences para el status.
	private static final String PREF_KEY_STATUS = "STATUS";
	
	//  ***** CAMPOS ***************************************************************************
	
	// Instancia del cargador de listas de reproducción
	private volatile Playlist.PlaylistLoader loader;
	
	// Instancia del expansor de listas de reproducción
	private volatile Playlist.PlaylistExpander expander;
	
	// Estado actual de PlaylistManager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Could be cancelled before loader created.
	private volatile boolean cancelRequested;
	
	/**
	 * Set in onCreate; the broadcast methods must not run before it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Lista de reproducción actual; se establece tras cargarla o expandirla con éxito.
	private static Playlist currentPlaylist;
	
	// Obtener la lista de reproducción actual.
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// Establecer la lista de reproducción actual.
	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}
	
	// ***** MÉTODOS DE CONSULTA ***************************************************************
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	// Crear un nuevo Intent para cargar una lista de reproducción. Este método no arranca el
	// service.
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio549016_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// Sin límite de antigüedad
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_KEY_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored text is not a
			// PlaylistStatus name; a missing key yields UNKNOWN instead.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	// Cargar una lista de reproducción desde un archivo; devuelve null si no se ha cargado.
	private Playlist loadPlaylist(String filename, long maxPlaylistAge)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		
		if (loader != null)
		{
			try
			{
				// The current time is taken before reading, so the age is measured against the
				// moment the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled or failed read leaves result null; a failed one sets ERROR_LOADING, so
				// the caller reports NOT_LOADED with that status.
				if (!loader.isCancelled() && !loader.hasFailed()) // No cancelada ni fallida durante la carga.
				{
					long age = now - loader.timestamp;
					
					// Zero or negative max age accepts any file. A timestamp in the future gives a
					// negative age and is treated as stale; e.g. max 86400000 with age 90000000 is
					// also stale.
					if (maxPlaylistAge <= 0 || (age >= 0 && age <= maxPlaylistAge))
					{
						result = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		} // if (loader != null)
		
		return result;
	}
	
	// Guardar una lista de reproducción en un archivo. Se usa tanto al guardar como al expandir
	// y guardar.
	private void savePlaylist(Playlist saving, String filename)
	{
		// Null or empty playlist or filename goes straight to ERROR_SAVING without touching the
		// file.
		if (saving != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(saving);
			
			if (loader == null)
				return;
			
			try
			{
				// Permite capturar IOException
				if (false) throw new IOException();
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		
		// Reached both on invalid arguments and on IOException; the success path returns earlier.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus from another component sees the new
				// value right after setStatus returns.
				editor.commit();
			}
		}
	}
	
	// Establecer el estado de PlaylistManager y escribir su valor en SharedPreferences.
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		writeStatus(PREF_KEY_STATUS, s);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	// Enviar el Broadcast de error con el estado actual.
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status is sent as its enum name so receivers can rebuild it with valueOf.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistID != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// No parar el cargador mientras se guarda la lista de reproducción.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			// Marking the loader CANCELLED lets a read in progress stop; a save in progress is
			// left to finish so the file is written completely.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) // Normalmente no es null.
		{
			String action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit, while createLoadIntent passes 0, which
				// means no age limit at all.
				long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist result = loadPlaylist(filename, maxPlaylistAge);
				
				// The cancel flag is checked after loading because onStartCommand can set it from
				// the main thread while this worker thread runs.
				if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
				{
					if (result != null)
					{
						if (result != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							setCurrentPlaylist(result);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist result = null;
				Playlist basePlaylist = Audio549016_PlaylistManager.getCurrentPlaylist();
				
				if (basePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String expandingID = basePlaylist.id;
				
				// A resource ID of 0 is not valid, so getStringArray throws
				// Resources.NotFoundException when an array extra is missing.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean testSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Checked before the expander exists, since a cancel sent earlier could not reach
				// an expander yet.
				if (cancelRequested)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				
				// Expandir la lista de reproducción base con los arrays de recursos indicados.
				if (basePlaylist != null)
				{
					Resources res = getResources();
					
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						
						if (expander != null)
						{
							String[] fileList = res.getStringArray(filesResID);
							String[] titleList = res.getStringArray(titlesResID);
							String[] descList = res.getStringArray(descriptionsResID);
							String[] typeList = res.getStringArray(trackTypesResID);
							
							expander.description = basePlaylist.description;
							expander.startIndex = basePlaylist.startIndex;
							expander.shuffleMode = basePlaylist.shuffleMode;
							expander.repeatMode = basePlaylist.repeatMode;
							
							result = expander
									.addTracks(fileList, titleList, descList, typeList)
									.build();
						}
					}
				}
				
				// The expander may be cancelled mid-expansion from onStartCommand or onDestroy;
				// the result is then discarded.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingID);
					return;
				}
				
				if (result != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(result);
					
					if (result != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded list becomes the current one, so a later SAVE or EXPAND
						// works on it.
						setCurrentPlaylist(result);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
						
						broadcastManager.sendBroadcast(broadcast);
					}
					
					if (testSave)
					{
						// Saving happens after the EXPANDED broadcast, so listeners see the
						// expansion before any SAVED or ERROR broadcast.
						savePlaylist(result, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandingID);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio549016_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL_WORK.equals(action)) {} // Se atiende en onStartCommand()
		}
	}
	
	// Cancelar el trabajo de carga o expansión en curso.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL_WORK.equals(intent.getAction()))
			{
				// onStartCommand runs on the main thread before the intent is queued, so
				// cancellation reaches work already running in onHandleIntent.
				cancelRequested = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// Once cancelled, the flag stays true for this service instance, so later load or
				// expand intents queued on it also end as cancelled.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	// ***** CONSTRUCTOR ***************************************************************************
	
	public Audio549016_PlaylistManager()
	{
		super("Audio549016_PlaylistManager");
	}

}
