/**
 * Holds the game's interface text as constant tables, one array per message. Every array is
 * indexed by language in the order English, German, French, Spanish, so a single language index
 * picks the matching column from each table. The class is abstract and has only static fields, so
 * it is never instantiated and callers read the arrays directly. CREDITS has two levels: the first
 * index is the language, and each row is a list of display lines of its own length, seven in the
 * first two rows and eight in the last two. LANGUAGE_NAMES puts an automatic choice ahead of the
 * four languages, which follow in the same order as the table columns.
 */
public abstract class LocalizedStrings
{
	public static final String[] START = { "Start", "Start", "Départ", "Empezar", };
	public static final String[] BEST_TRACKS = { "Best Tracks", "Beste Rennstrecken", "Meilleurs circuits", "Mejores pistas" };
	public static final String[] WEB_RACE = { "Web-Race", "Web-Rennen", "Course-Web", "Portal de la carrera", };
	public static final String[] HIGHSCORES = { "Highscores", "Höchstpunktestand", "Meilleurs scores", "Mayores puntajes", };
	public static final String[] OPTIONS = { "Options", "Optionen", "Options", "Opciones", };
	public static final String[] HELP = { "Help", "Hilfe", "Aide", "Ayuda", };
	public static final String[] ABOUT = { "About", "Über", "Outils", "Acerca", };
	public static final String[] EXIT = { "Exit", "Beenden", "Arrêt", "Salir", };
	public static final String[] REGISTER = { "Register", "Liste", "Registre", "Registrar", };
	public static final String[] RACE = { "Race", "Rennen", "Course", "Carrera", };
	public static final String[] LEVEL = { "Level", "Ebene", "Niveau", "Nivel", };
	public static final String[] SOUND = { "Sound", "Ton", "Son", "Sonido", };
	public static final String[] VIBRA = { "Vibra", "Vibration", "Vibration", "Vibrador", };
	public static final String[] CONTINUE = { "Continue", "Fahren Sie fort", "Continuer", "Continúe", };
	public static final String[] END_GAME = { "End Game", "Spiel beenden", "Arrêt du jeu", "Terminar", };
	public static final String[] EXIT_GAME =
		{ "Exit Game", "Spiel verlassen", "Sortie du jeu", "Salir", };
	public static final String[] GAME_OVER = { "GAME OVER", "SPIEL ZU ENDE", "FIN DE PARTIE", "Juego terminado", };
	public static final String[] LEVEL_COMPLETED = { "LEVEL COMPLETED", "EBENE BEENDET", "NIVEAU ACHEVÈ", "Nivel complete", };
	public static final String[] YOU_WIN = { "YOU WIN", "SIE GEWINNEN", "GAGNÈ", "Ganó" };
	public static final String[] YOU_LOST = { "YOU LOST", "SIE  HABEN VERLOREN", "PERDU", "Perdiste", };
	public static final String[] SELECT = { "Select", "Auswählen", "Sélection", "Seleccione", };
	public static final String[] LOAD = { "Load", "Laden", "Chargement", "Cargar" };
	public static final String[] UPDATE = { "Update", "Aktualisieren", "Mise à jour", "Poner al día", };
	public static final String[] CHANGE = { "Change", "Ändern", "Changer", "Cambiar", };
	public static final String[] NEXT = { "Next", "Nächstes Spiel", "Suite", "Siguiente", };
	public static final String[] SEND = { "Send", "Senden", "Envoi", "Enviar", };
	public static final String[] BACK = { "Back", "Zurück", "Retour", "Regresar", };
	public static final String[] CANCEL = { "Cancel", "Abbrechen", "Annuler", "Cancelar", };

	public static final String[] PLAYER_NAME_LABEL =
		{ "Player Name:", "Name des Spielers:", "Nom du joueur:", "Nombre de jugador:", };
	public static final String[] YOUR_NAME_LABEL = { "Your Name:", "Ihr Name:", "Votre nom:", "Tu usuario:", };
	public static final String[] PASSWORD_LABEL = { "Password:", "Passwort:", "Mot de passe:", "Código:", };

	public static final String[] LOADING = { "Loading...", "Lade...", "Chargement...", "Cargando...", };
	public static final String[] CONNECTING = { "Connecting...", "Verbinde...", "Connexion...", "Conectando...", };
	public static final String[] CONNECTION_ERROR =
		{ "Connection Error", "Anschluss-Fehler", "Erreur de connexion", "Errorr de conección", };
	public static final String[] SERVER_ERROR = { "Server Error", "Server-Fehler", "Erreur sur serveur", "Error de servidor", };
	public static final String[] TRY_TO_USE = { "Try to use", "Anderen Benutzernamen", "Choisir", "Trata de usar otro", };
	public static final String[] OTHER_USER_NAME = { "other user name", "verwenden", "un autre nom", "nombre de usuario", };
	public static final String[] TRACK_SUCCESSFUL =
		{ "Track Succesfully", "Strecke erfolgreich", "Circuit", "Pista registrada", };
	public static final String[] REGISTERED = { "Registered", "registriert", "enregistré", "satisfactoriamente", };

	public static final String[][] CREDITS =
		{
        	 {"Published by", "Brightfield Pocket", "Studio 2004", "Developed by", "CodeHarbor for BPS", "Copyright 2004 BPS", "www.brightfield.example", }, 
        	 {"Herausgegeben von", "Brightfield Pocket", "Studio 2004", "Für BPS von", "CodeHarbor entwickelt.", "Copyright 2004 BPS", "www.brightfield.example", }, 
        	 {"Publié par", "Brightfield Pocket", "Studio 2004", "Développé par", "CodeHarbor pour BPS", "Tous droits réservés", "2004 BPS", "www.brightfield.example", }, 
        	 {"Publicado por", "Brightfield Pocket", "Studio 2004", "Desarrollado por", "CodeHarbor for BPS", "Derechos reservados", "2004 a BPS", "www.brightfield.example", }, 
	};
	
	public static final String LANGUAGE = "Language";
	public static final String[] LANGUAGE_NAMES = { "Automatic", "English", "German", "French", "Spanish"};
}
