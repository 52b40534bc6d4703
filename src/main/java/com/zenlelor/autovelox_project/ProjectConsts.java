package com.zenlelor.autovelox_project;

import com.zenlelor.autovelox_project.fragments.Impostazioni;

import java.util.LinkedHashMap;

/**
 * Constants of this flavour: the asset database and, per type of speed camera, its name, its pin on
 * the map and its label in the insertion spinner. The three maps keep the same keys in the same
 * order, since the spinner position is turned back into a type through the key order.
 */
public class ProjectConsts {

	/**
	 * Name of the asset database this flavour ships.
	 */
	public static final String DATABASE_NAME = "autovelox_spagna.sqlite";

	public static final LinkedHashMap<Integer, Integer> postazioniTipiStringhe = new LinkedHashMap<Integer, Integer>();
	public static final LinkedHashMap<Integer, Integer> postazioniTipiMarkers = new LinkedHashMap<Integer, Integer>();
	public static final LinkedHashMap<Integer, Integer> postazioniTipiInserimentoStringhe = new LinkedHashMap<Integer, Integer>();

	static {
		// The order of these calls is the key order of all three maps, and so the order of the
		// insertion spinner. Several types share a pin.
		put(Impostazioni.AUTOVELOX_FISSI_ID, R.string.tipo_postazione_autovelox_fisso, R.drawable.pin_avfisso);
		put(Impostazioni.AUTOVELOX_FISSI_IN_TUNNEL_ID, R.string.tipo_postazione_autovelox_tunnel, R.drawable.pin_avfisso);
		put(Impostazioni.TUTOR_INIZIO_ID, R.string.tipo_postazione_inizio_tutor, R.drawable.pin_avtutor);
		put(Impostazioni.TUTOR_FINE_ID, R.string.tipo_postazione_fine_tutor, R.drawable.pin_avtutor);
		put(Impostazioni.TUTOR_ZONA_ID, R.string.tipo_postazione_zona_tutor, R.drawable.pin_avtutor);
		put(Impostazioni.SEMAFORI_CONTROLLATI_ID, R.string.tipo_postazione_semaforo, R.drawable.pin_semaforo);
		put(Impostazioni.AUTOVELOX_MOBILI_ID, R.string.tipo_postazione_autovelox_mobile, R.drawable.pin_avmobile);
		put(Impostazioni.BOX_SEMIPERMANENTI_ID, R.string.tipo_postazione_box_semipermanente, R.drawable.pin_avmobile);
		put(Impostazioni.ZONE_PERICOLOSE_ID, R.string.tipo_postazione_zona_pericolosa, R.drawable.pin_pericolo);
		put(Impostazioni.SORPASSOMETRI_ID, R.string.tipo_postazione_sorpassometro, R.drawable.pin_avtutor);
		put(Impostazioni.CODE_ID, R.string.tipo_postazione_coda, R.drawable.pin_coda);
		put(Impostazioni.CELERITAS_ID, R.string.tipo_postazione_celeritas, R.drawable.pin_avfisso);
		put(Impostazioni.VERGILIUS_ID, R.string.tipo_postazione_vergilius, R.drawable.pin_avfisso);
	}

	/**
	 * One call writes all three maps, keeping their keys and order equal. Putting an existing tipo
	 * again replaces its values but keeps its first position.
	 */
	private static void put(int tipo, int stringa, int marker) {
		postazioniTipiStringhe.put(tipo, stringa);
		postazioniTipiMarkers.put(tipo, marker);
		postazioniTipiInserimentoStringhe.put(tipo, stringa);
	}
}
