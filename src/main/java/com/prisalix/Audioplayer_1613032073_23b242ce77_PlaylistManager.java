package com.prisalix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Implémentation de IntentService permettant de charger, compléter et sauvegarder des instances de la 
 * classe Playlist. Le statut de chaque opération est conservé dans les préférences partagées et le 
 * résultat est diffusé par l'envoi d'un broadcast local.
 */

public class Audioplayer_1613032073_23b242ce77_PlaylistManager extends IntentService {
	
	public static final String ACTION_LOAD = "com.prisalix.Audioplayer_1613032073_23b242ce77.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.prisalix.Audioplayer_1613032073_23b242ce77.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.prisalix.Audioplayer_1613032073_23b242ce77.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.prisalix.Audioplayer_1613032073_23b242ce77.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.prisalix.Audioplayer_1613032073_23b242ce77.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prisalix.Audioplayer_1613032073_23b242ce77.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.prisalix.Audioplayer_1613032073_23b242ce77.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.prisalix.Audioplayer_1613032073_23b242ce77.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.prisalix.Audioplayer_1613032073_23b242ce77.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.prisalix.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.prisalix.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.prisalix.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.prisalix.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.prisalix.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_PLAYLIST_MANAGER = "com.prisalix.Audioplayer_1613032073_23b242ce77.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";	
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread; both read and write status, cancelRequested, loader and expander.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist survives between service instances; EXPAND and SAVE read it instead
	 * of receiving the playlist in the intent.
	 */
	private static Playlist loadedPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audioplayer_1613032073_23b242ce77_PlaylistManager() {
		super("Audioplayer_1613032073_23b242ce77_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, 0);
  		if (prefs != null) {
  			if (prefs.contains(PREFS_STATUS)) {
  				result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
  			}
  		}
  		return result;
	}

	/**
	 * @return the preferencesName
	 */
	public static String getPreferencesName() {
		// The returned name ends with a dot, so it is not the exact name used with
		// getSharedPreferences in this class.
		return (PREFS_PLAYLIST_MANAGER + '.');
	}
	
	static boolean isExpanding(android.content.ContextWrapper context) {
  		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * @param loadedPlaylist the loadedPlaylist to set
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audioplayer_1613032073_23b242ce77_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so the file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context packageContext, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1613032073_23b242ce77_PlaylistManager.class);
		intent.putExtra(Audioplayer_1613032073_23b242ce77_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audioplayer_1613032073_23b242ce77_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
  		PlaylistStatus thisStatus = readStatus(context);
  		return ((thisStatus == PlaylistStatus.SAVING) || (thisStatus == PlaylistStatus.EXPANDING));
    }

	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus thisStatus = readStatus(context);
		return ((thisStatus == PlaylistStatus.LOADING) || (thisStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// A running load is left alone during a save because save reuses the loader field;
		// cancelling it could interrupt the write.
		if (status != PlaylistStatus.SAVING) {

			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}

		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/*
	 * Demande l'arrêt du service. Si une instance de la classe PlaylistLoader ou de la classe PlaylistExpander a été créée pour une 
	 * opération en cours, elle est avisée que l'arrêt a été demandé.
	 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Cancel is handled here because onHandleIntent runs queued intents one at a time; a
		// CANCEL queued behind a long load would only be seen after that load finished.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still passed to super and queued; onHandleIntent then
				// ignores it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);

	}
	
	/*
	 * Traite les actions LOAD, EXPAND et SAVE sur le fil de travail du service. Le résultat obtenu est envoyé à l'activité par
	 * l'envoi d'un broadcast d'intention.
	 */

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// Enregistre le statut de chargement.
				setStatus(PlaylistStatus.LOADING);

				// Récupère le nom du fichier à charger dans les extras associés à l'intent, puis la durée maximum autorisée depuis la 
				// dernière mise à jour du fichier.
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default age limit is one day (86,400,000 ms);
				// createLoadIntent always sends 0, which turns the check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// Si le nom du fichier est invalide, signale une erreur.
				if ( (fileName == null) || ("".equals(fileName)) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Charge la playlist.
				Playlist playlist = loadPlaylist(fileName, maxAge);

				// Vérifie si les opérations en cours ont été annulées.
				if ( (!cancelRequested) && ( (loader == null) || (!loader.isCancelled()) ) && ( (expander == null) || (!expander.isCancelled()) )) {

					// Si la playlist n'est pas nulle, informe l'activité par l'envoi d'un broadcast d'intention qu'il ne s'est produit
					// aucune erreur.
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on success, so a failed or
							// cancelled load keeps the previous one.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}

					// Si la playlist est nulle, informe l'activité par l'envoi d'un broadcast d'intention qu'il s'est produit
					// une erreur de chargement.
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status holds the reason set by loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING) so receivers can tell the cases apart.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}

				// Si les opérations en cours ont été annulées, met à jour l'état sauvegardé et diffuse l'erreur.
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}

			}

			// Complète la playlist chargée à partir des tableaux de ressources indiqués dans l'intention.
			else if (ACTION_EXPAND.equals(action)) {

				// Enregistre le statut de complétion.
				setStatus(PlaylistStatus.EXPANDING);

				boolean saveAfterExpanding = false;
				Playlist playlist = null;
				Playlist expandedPlaylist = null;

				// Récupère une instance de la classe Playlist à partir du paramètre statique de la playlist actuellement
				// chargée si elle existe.
				playlist = loadedPlaylist;

				if (playlist != null) {

					// Lit les extras associés à l'intention.
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					if ( (!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ) ) {
						saveAfterExpanding = true;
					}

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							final Resources resources = this.getResources();
							if (resources == null) {
								expandedPlaylist = null;
							}
							else {

								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title); 

								if (expander != null) {

									// A resource id of 0 (extra missing) makes getStringArray
									// throw Resources.NotFoundException, which is not caught here.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.description = playlist.description;
									expander.startIndex = playlist.startIndex;
									expander.shuffleMode = playlist.shuffleMode;
									expander.repeatMode = playlist.repeatMode;

									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

								}
								else {
									expandedPlaylist = null;
								}

							}
						}
						
					}

					// Cancellation wins over a completed build: the expanded playlist is discarded
					// and not stored.
					if ( (expander != null) && (expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}

					else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving happens after the EXPANDED broadcast, so receivers see the new
						// playlist before the SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				}
				
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}

			// Sauvegarde la playlist actuellement chargée dans le fichier indiqué.
			else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is in memory now; null leads to ERROR_SAVING.
				Playlist thisPlaylist = loadedPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(thisPlaylist, fileName);

			}

			else if (ACTION_CANCEL.equals(action)) {
				// L'arrêt du service est traité dans onStartCommand(). Ne fait rien.
			}

		}
	}

	/*
	 * Charge la playlist à partir du fichier indiqué. Retourne null si le fichier est plus ancien que la durée maximum autorisée,
	 * introuvable ou illisible, ou si le chargement a échoué.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		
		Playlist returnPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timeNow = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if ( (!loader.isCancelled()) && (!loader.hasFailed()) ) {
					long age = timeNow - loader.timestamp;
					// A negative age means the file timestamp is in the future and is also treated
					// as stale. Example: maxAge 86,400,000 and age 90,000,000 gives STALE. maxAge
					// 0 or below skips the check.
					if ((maxAge > 0L) && ( (age < 0L) || (age > maxAge) )) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The playlist is built only when it is fresh, so a stale or cancelled
						// load returns null.
						returnPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(returnPlaylist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return returnPlaylist;
	}

	private void savePlaylist(Playlist thisPlaylist, String fileName) {

		/*
		 * Si des paramètres sont manquants, ne fait rien. Prend note du statut et le diffuse par l'envoi d'un broadcast d'intention.
		 */
		if ( (thisPlaylist == null) || (fileName == null) || ("".equals(fileName)) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Overwrites the loader field, so a later CANCEL or onDestroy acts on this save loader
		// instead of the earlier load.
		loader = new Playlist.PlaylistLoader(thisPlaylist);
		if (loader == null) {
			return;
		}

		/*
		 * Sauvegarde la playlist dans le fichier indiqué. Prend note du statut et le diffuse par envoi d'un broadcast d'intention.
		 */
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);

			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}

	}

	// Défini et conserve le statut actuel du gestionnaire de playlist.
	private void setStatus(PlaylistStatus s) {
		status = s;
		// status is kept in memory for the broadcasts and also persisted so readStatus works from
		// other components without this instance.
		putStatus(PREFS_STATUS, s);
	}

	// Enregistre le statut dans les préférences partagées du gestionnaire de playlist.
	private void putStatus(String preference, PlaylistStatus value) {

		SharedPreferences prefs = this.getSharedPreferences(PREFS_PLAYLIST_MANAGER, 0);
  		if (prefs != null) {
  			SharedPreferences.Editor editor = prefs.edit();
  			if (editor != null) {
  				editor.putString(preference, value.name());
  				// commit writes synchronously, so a readStatus call right after sees the new
  				// value.
  				editor.commit();
  			}
  		}
	}

	// Diffuse un message d'erreur par l'envoi d'un broadcast d'intention.
	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the most recent status, so setStatus must be called before this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);			
	}

	// Diffuse le statut par l'envoi d'un broadcast d'intention.
	private void broadcastPlaylistSaved(String fileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);			
	}

}
